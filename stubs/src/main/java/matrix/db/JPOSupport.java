package matrix.db;

import java.lang.reflect.InvocationTargetException;

import matrix.util.MatrixException;

/**
 * Stand-in for the database kernel's program loader, which cannot be had here: a program is the
 * class of its name, on the class path.
 */
public class JPOSupport {
	public static String getClassName(Context context, String program) {
		return program;
	}

	public static Class<?> newClass(Context context, String className, int mode) throws MatrixException {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new MatrixException("Error: no program '" + className + "'");
		}
	}

	/**
	 * An instance made with the (Context, String[]) constructor, else with none.
	 */
	public static Object construct(Context context, String[] args, Class<?> type) throws MatrixException {
		try {
			try {
				return type.getConstructor(Context.class, String[].class).newInstance(context, args);
			} catch (NoSuchMethodException e) {
				return type.getConstructor().newInstance();
			}
		} catch (InvocationTargetException e) {
			throw JPO.unwrap(e);
		} catch (ReflectiveOperationException e) {
			throw new MatrixException(e);
		}
	}
}
