package matrix.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Base64;

import matrix.util.MatrixException;

/**
 * Stand-in for the database kernel's program calls, which cannot be had here: it calls the
 * method(Context, String[]) of the class that a program names, static or on a new instance. The
 * kernel's file commands all go to one instance per context, to which the context hands on the end
 * of each transaction, commit or abort; the replicas that they make are recorded.
 */
public class JPO {
	private static final String FILE_COMMANDS = "com.calnera.fcs.backend.KernelHandler";

	public static <T> T invoke(Context context, String program, String[] constructArgs, String method, String[] args, Class<T> type) throws MatrixException {
		Class<?> c = JPOSupport.newClass(context, JPOSupport.getClassName(context, program), 0);
		try {
			Method m = c.getMethod(method, Context.class, String[].class);
			Object target = Modifier.isStatic(m.getModifiers()) ? null : instance(context, c, constructArgs);
			Object result = m.invoke(target, context, args);
			if (c.getName().equals(FILE_COMMANDS)) {
				replicas(context, method, args, result);
			}
			return type.cast(result);
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		} catch (ReflectiveOperationException e) {
			throw new MatrixException(e);
		}
	}

	private static Object instance(Context context, Class<?> c, String[] constructArgs) throws MatrixException {
		if (!c.getName().equals(FILE_COMMANDS)) {
			return JPOSupport.construct(context, constructArgs, c);
		}
		if (context.fileCommands == null) {
			context.fileCommands = JPOSupport.construct(context, constructArgs, c);
		}
		return context.fileCommands;
	}

	/**
	 * The kernel's part in its replicate and mreplicate commands: it records each replica that the
	 * command answers with, under that hash name, in the target location, or the target store when
	 * none is named.
	 */
	private static void replicas(Context context, String method, String[] args, Object result) throws MatrixException {
		if (method.equals("replicate")) {
			Kernel.replica(context, args[1], args[2], args[3], args[7].isEmpty() ? args[6] : args[7], (String) result);
		} else if (method.equals("mreplicate")) {
			String[] hashNames = ((String) result).split("\\|", -1);
			for (int i = 0; i < hashNames.length; i++) {
				Kernel.replica(context, args[5 + 8 * i], args[6 + 8 * i], args[7 + 8 * i], args[1].isEmpty() ? args[0] : args[1], hashNames[i]);
			}
		}
	}

	/**
	 * Calls method(Context, String[]) of the instance that took the context's file commands, if
	 * any, with no arguments.
	 */
	static void end(Context context, String method) throws MatrixException {
		if (context.fileCommands == null) {
			return;
		}
		try {
			context.fileCommands.getClass().getMethod(method, Context.class, String[].class).invoke(context.fileCommands, context, new String[0]);
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		} catch (ReflectiveOperationException e) {
			throw new MatrixException(e);
		}
	}

	static MatrixException unwrap(InvocationTargetException e) {
		return e.getCause() instanceof MatrixException ? (MatrixException) e.getCause() : new MatrixException(e.getCause());
	}

	/**
	 * The object as the arguments of a program call.
	 */
	public static String[] packArgs(Object value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		}
		return new String[] { Base64.getEncoder().encodeToString(bytes.toByteArray()) };
	}

	public static Object unpackArgs(String[] args) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(args[0])))) {
			return in.readObject();
		}
	}
}
