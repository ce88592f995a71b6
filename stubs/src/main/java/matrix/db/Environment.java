package matrix.db;

import matrix.util.MatrixException;

/**
 * Stand-in for the database kernel's environment values, which cannot be had here: a system
 * property of the name, else the env.NAME value of the kernel's settings.
 */
public class Environment {
	public static String getValue(Context context, String name) throws MatrixException {
		return System.getProperty(name, Kernel.setting("env." + name));
	}
}
