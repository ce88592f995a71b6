package com.calnera.fcs.fcs;

/**
 * Holds the name of a class to execute, its constructor arguments, and the
 * name and arguments of the method to call on it.
 */
public class ExecParams{
	
	private String[] _constructArgs;
	private String _methodName;
	private String[] _methodArgs;
	private String _className;
	
	/**
	 * Constructor for this Exec params; null argument arrays become empty arrays
	 * 
	 * @param className
	 * @param constructArgs
	 * @param methodName
	 * @param methodArgs
	 */
	public ExecParams( String className, String[] constructArgs, String methodName, String[] methodArgs ) {
		// Null argument arrays become empty ones, so these getters never return null; the arrays
		// given are kept, not copied, and are returned as they are.
		_constructArgs = constructArgs != null ? constructArgs : new String[0];
		// Method and class names are stored as given and may be null.
		_methodName = methodName;
		_methodArgs = methodArgs != null ? methodArgs : new String[0];
		_className = className;
	}
	
	/**
	 * get constructor arguments
	 *
	 */
	public String[] getConstructArgs(){
		return _constructArgs;
	}

	/**
	 * get method arguments
	 *
	 */	
	public String[] getMethodArgs(){
		return _methodArgs;
	}
	
	
	/**
	 * get method name
	 *
	 */
	public String getMethodName(){
		return _methodName;
	}
	
	/**
	 * get class name
	 *
	 */
	public String getClassName(){
		return _className;
	}
}
