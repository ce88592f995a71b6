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
 * of each transaction, commit or abort.
 */
public class JPO {
	private static final String FILE_COMMANDS = "com.calnera.fcs.backend.KernelHandler";

	public static <T> T invoke(Context context, String program, String[] constructArgs, String method, String[] args, Class<T> type) throws MatrixException {
		Class<?> c = JPOSupport.newClass(context, JPOSupport.getClassName(context, program), 0);
		try {
			Method m = c.getMethod(method, Context.class, String[].class);
			Object target = Modifier.isStatic(m.getModifiers()) ? null : instance(context, c, constructArgs);
			return type.cast(m.invoke(target, context, args));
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
