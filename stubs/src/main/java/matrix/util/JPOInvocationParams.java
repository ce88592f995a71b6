package matrix.util;

import java.io.Serializable;

/**
 * Stand-in for the database kernel's description of a program call, which cannot be had here: the
 * program, its class, and the arguments of its constructor and method.
 */
public class JPOInvocationParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String className;
	private final String progName;
	private final String[] constructArgs;
	private final String methodName;
	private final String[] methodArgs;

	public JPOInvocationParams(String className, String progName, String[] constructArgs, String methodName, String[] methodArgs) {
		this.className = className;
		this.progName = progName;
		this.constructArgs = constructArgs;
		this.methodName = methodName;
		this.methodArgs = methodArgs;
	}

	public String getClassName() {
		return className;
	}

	public String getProgName() {
		return progName;
	}

	public String[] getConstructArgs() {
		return constructArgs;
	}

	public String getMethodName() {
		return methodName;
	}

	public String[] getMethodArgs() {
		return methodArgs;
	}
}
