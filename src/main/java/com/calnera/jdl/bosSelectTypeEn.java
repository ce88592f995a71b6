package com.calnera.jdl;

/**
 * Thin wrapper over an int select type code; the constructor does not check the value against the
 * constants below.
 */
public class bosSelectTypeEn {

	private int __value = 0;
	public bosSelectTypeEn(int value)
	{ 
		__value = value; 
	}
	public int value()
	{ 
		return __value; 
	}

	
	/**
	 * The constant static public int _SELUNDEFINED.  
	 */
	static public final int _SELUNDEFINED = 0;
	/**
	 * Each constant is a distinct object built with new, so compare types by value(), not by
	 * reference; new bosSelectTypeEn(1) is not == SELSTRING.
	 */
	public static bosSelectTypeEn SELUNDEFINED = new bosSelectTypeEn(_SELUNDEFINED);
	/**
	 * The constant static public int _SELSTRING.  
	 */
	static public final int _SELSTRING = 1;
	public static bosSelectTypeEn SELSTRING = new bosSelectTypeEn(_SELSTRING);
	/**
	 * The constant static public int _SELINTEGER.  
	 */
	static public final int _SELINTEGER = 2;
	public static bosSelectTypeEn SELINTEGER = new bosSelectTypeEn(_SELINTEGER);
	/**
	 * The constant static public int _SELREAL.  
	 */
	static public final int _SELREAL = 3;
	public static bosSelectTypeEn SELREAL = new bosSelectTypeEn(_SELREAL);
	/**
	 * The constant static public int _SELTIMESTAMP.  
	 */
	static public final int _SELTIMESTAMP = 4;
	public static bosSelectTypeEn SELTIMESTAMP = new bosSelectTypeEn(_SELTIMESTAMP);
	/**
	 * The constant static public int _SELBOOLEAN.  
	 */
	static public final int _SELBOOLEAN = 5;
	public static bosSelectTypeEn SELBOOLEAN = new bosSelectTypeEn(_SELBOOLEAN);


}
