package matrix.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Utility class which finds the current version of the Matrix JAR file.
 */
public final class Version
{
	/**
	 * Matrix product/application name.
	 */
	public  static final String application = "Matrix Navigator";
	/**
	 * Matrix version number, used when no revision information is found.
	 */
	public  static final String number      = "3DEXPERIENCE R2015x";

	/**
	 * Version revision information resource path.  This is accessed via
	 * the class loader so that it can be found within a JAR file.
	 */
	private static final String revisionResourcePath =
		"/matrix/VersionString.txt";

	/**
	 * Read the version revision information from the package resources
	 * and return it as a string.
	 *
	 * @return the first line of the revision resource, or <CODE>number</CODE>
	 * if it can not be read or is empty.
	 */
	public  static String getVersionString()
	{
		String  reversion = null;
		try
		{
			Version		     myInst = new Version();
			// The leading "/" resolves the path from the classpath root. If the resource is
			// missing, the null stream makes the reader constructor throw, and the code falls back
			// to number.
			BufferedReader reader = new BufferedReader(new InputStreamReader(myInst.getClass().getResourceAsStream(revisionResourcePath)));
			reversion = reader.readLine();
			reader.close();
		} catch (Exception e) {
          // swallow
		}
		// An empty file or an empty first line also falls back to number.
		if (reversion == null || reversion.equals(""))
        {
			reversion = number;
		}
		return reversion;
	}
}
