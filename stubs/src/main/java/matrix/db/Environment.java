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

	/**
	 * The value as a flag, the default when there is none; context may be null.
	 */
	public static boolean getValueBoolean(Context context, String name, boolean defaultValue) throws MatrixException {
		String value = getValue(context, name);
		return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * The class path of the programs that the kernel runs: this process's own.
	 */
	public static String getComputedClassPath(Context context) throws MatrixException {
		return System.getProperty("java.class.path");
	}
}
