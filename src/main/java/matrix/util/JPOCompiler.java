/*
 * Compiles one JPO source file by loading javac's Main class through a MatrixClassLoader and
 * calling its compile method reflectively, with System.err and System.out redirected into a
 * buffer. compile takes the debug flag, paths and source name from its argument array, builds the
 * javac arguments with getJavacCommandLine, and returns the captured output when javac reports a
 * nonzero status, or an empty string on success. The class loader is created on first use and kept
 * for the instance.
 */
package matrix.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.MatrixClassLoader;

final public class JPOCompiler 
{
	/**
	 * compile overwrites this from args[0] on every call, and findClass passes it on when it
	 * creates the loader.
	 */
	private boolean _debug = true;

	private MatrixClassLoader m_classLoader = null;

    private void debug(Context ctx, String debugString, String[] args) {
		String temp = debugString + " ";
		for (int i = 0; i < args.length; i++) {
			temp += args[i] + " ";
		}
		debug(ctx, temp);
	}

 	private void debug(Context ctx, String debugString) {

		if ("".equals(debugString))
			return;

		if (_debug)
			try {
				ctx.printTrace("JPO","JAVAC: " + debugString);
			}
			catch (Exception e) {
				// do nothing.
			}
    }

	private Context m_ctx;

	public JPOCompiler(Context ctx, String[] args) {
 		m_ctx = ctx;
	}

	private void listAdd(String line, java.util.List<String> l) {

		if (line == null || line.equals(""))
			return;

		// Runs of spaces yield no empty tokens, but a quoted flag that contains spaces is still
		// split apart.
		StringTokenizer tokenizer = new StringTokenizer(line, " ");
		while (tokenizer.hasMoreTokens()) {
			l.add(tokenizer.nextToken());
		}
	}

	private String[] getJavacCommandLine(Context ctx, String inMask, String outMask,
			String dir, String mxSrc) throws MatrixException {

        java.util.List<String> vetArgs = new ArrayList<String>();
		vetArgs.add("-target");
		vetArgs.add("1.7");

		vetArgs.add("-source");
		vetArgs.add("1.7");

		vetArgs.add("-classpath");
		vetArgs.add(Environment.getComputedClassPath(ctx));
		vetArgs.add("-sourcepath");
		vetArgs.add(inMask);
		vetArgs.add("-d");

		vetArgs.add(outMask);

		String MX_JPO_DEBUG = Environment.getValue(ctx, "MX_JPO_DEBUG");
		String MX_JAVA_DEBUG = Environment.getValue(ctx, "MX_JAVA_DEBUG");
		if ("true".equals(MX_JPO_DEBUG) || "true".equals(MX_JAVA_DEBUG)) {
			vetArgs.add("-g");
        }

		String MX_JAVAC_FLAGS = Environment.getValue(ctx, "MX_JAVAC_FLAGS");
		// A non-empty value replaces -nowarn. A null value also takes this branch, and listAdd
		// adds nothing for it.
		if (!"".equals(MX_JAVAC_FLAGS)) {
			listAdd(MX_JAVAC_FLAGS, vetArgs);
        } else {

			vetArgs.add("-nowarn");

		}

		// Only one trailing separator is removed, and only after -sourcepath was already added
		// untrimmed. For example, inMask "src/", dir "a/b" and mxSrc "Foo" give
		// "src/a/b/Foo.java".
		if (inMask.endsWith(File.separator)) {
			inMask = inMask.substring(0, inMask.length() - 1);
		}

		if (!dir.equals("")) {
			dir = dir.replace('/', File.separatorChar) + File.separator;
		}

 		vetArgs.add(inMask + File.separator + dir + mxSrc + ".java");

  		String[] args = (String[]) vetArgs.toArray(new String[0]);

   		debug(ctx, "Compiler Args:", args);

		return args;
	}

	public String compile(Context ctx, String[] args) throws Exception {

 		// args needs at least four elements. args[4] is an optional output directory that defaults
 		// to the input directory.
 		_debug = "true".equalsIgnoreCase(args[0]);

		String in = args[1];
		String dir = args[2];
		String mxSrc = args[3];
		String out = in;

		if (args.length > 4) {
			out = args[4];
        }

		debug(ctx, "Compiling " + in + "/" + mxSrc);

  		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Calls are serialized so that one call's redirection never overlaps another's.
		synchronized (JPOCompiler.class) {
		// The saved streams are restored in finally even when compilation throws. The lock stops
		// another thread from saving an already redirected stream as its original.
		PrintStream originalErrorStream = System.err;
  		PrintStream originalOutStream = System.out;
        // result starts nonzero, so an exception counts as failure. Its stack trace goes into the
        // buffer and becomes the returned text.
        int result = 1;

		try {

 			PrintStream errStream = new PrintStream(baos);

   			System.setErr(errStream);
			System.setOut(errStream);

    		String[] javacArgs = getJavacCommandLine(ctx, in, out, dir, mxSrc);

 			Class<?> clazz = findClass("com.sun.tools.javac.Main");

  			Object compiler = clazz.newInstance();
 			java.lang.reflect.Method compile = clazz.getMethod("compile", new Class[] {  String[].class   });
   			Object result2 = compile.invoke(compiler, new Object[] {  javacArgs  }   );
    		result = ((Integer) result2).intValue();

  		} catch (Exception e) {

 			e.printStackTrace();

		} finally {
			System.setErr(originalErrorStream);
 			System.setOut(originalOutStream);
		}

  		debug(ctx, baos.toString());

 		return (result != 0) ? baos.toString() : "";
		}
	}

	private Class<?> findClass(String className) throws Exception {

		// The loader is built from the constructor's context, not the ctx passed to compile.
		if (m_classLoader == null) {
			m_classLoader = MatrixClassLoader.getLoader(m_ctx, m_ctx.getVault().getServer(), _debug);
        }

 		return m_classLoader.loadClass(className);
	}

}
