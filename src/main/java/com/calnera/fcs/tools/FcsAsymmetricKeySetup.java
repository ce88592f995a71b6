package com.calnera.fcs.tools;

import java.io.File;

/**
 * Independent external tool to
 * <ul>
 * <li>initialize password file
 * <li>initialize keystore with certificate and secret key.
 * <li>create configuration file based on keystore and password.
 * </ul>
 */
public class FcsAsymmetricKeySetup {
    /**
     * default configuration file name for password<br>
     * fcs/keystorepass.key
     */

    final static String KEYPASSFILENAME = "keystorepass.key";
    /**
     * default keystore file name<br>
     * fcs/keystore.keystore
     */
    final static String KEYSTORESFILENAME = "keystore.keystore";
    /**
     * default keydefine file name<br>
     * fcs/keydefine.xml
     */
    final static String KEYDEFINEFILENAME = "keydefine.xml";
    /**
     * default main property file name<br>
     * fcs/framework.properties
     */
    final static String FCSPROPFILENAME = "framework.properties";
    /**
     * Generated key Alias prefix<br>
     * fcskey
     */
    final static String PRIVATEKEYALIASPREFIX = "fcskey";
    /**
     * Alias prefix for the symmetric key.
     */
    final static String PRIVATEKEYAESALIASPREFIX = "fcsaeskey";
    /**
     * binary keytool
     */
    final static String KEYTOOLBIN = "keytool";

    private static String printUsage() {
	StringBuffer sb = new StringBuffer();
	// main reads only the first three arguments; any further ones are ignored.
	sb.append("\njava com.calnera.fcs.tools.FcsAsymmetricKeySetup propertyDirectory keystorepassword keytoolpath");
	sb.append("\njava com.calnera.fcs.tools.FcsAsymmetricKeySetup propertyDirectory keystorepassword keytoolpath url geo path protocol MessagingService MessagingURL");
	return sb.toString();
    }

    /**
     * Simple usage: com.calnera.fcs.tools.FcsAsymmetricKeySetup arg1 arg2 arg3
     * <ul>
     * <li>arg1 path to property directory (example: pathto/fcs)
     * <li>arg2 new password
     * <li>arg3 path to keytool binary (example: pathtojava/jdk/bin)
     * </ul>
     *
     * @param args
     *            arg1 property directory, arg2 password, arg3 path to keytool
     * @throws Exception
     */
    public static void main(String args[]) throws Exception {
	// With fewer than three arguments it prints usage and returns normally.
	if (args.length < 3) {
	    System.out.println(FcsAsymmetricKeySetup.printUsage());
	    return;
	}

	String propertyDirectory = args[0];
	String password = args[1];
	String keytoolPath = args[2];
	run(propertyDirectory, password, keytoolPath);
    }

    /**
     * Bad input is reported on stderr with a normal return, not an exception. The properties file
     * is written last, so an exception in an earlier step leaves it unchanged.
     */
    public static void run(String propertyDirectory, String password, String keytoolPath) throws Exception {
	// Accepted length is 6 to 24 characters inclusive.
	if (password.length() < 6 || password.length() > 24) {
	    System.err.println("password should be between 6 to 24 characters long");
	    return;
	}

	File directory = new File(propertyDirectory);
	// The directory is not created here and must already exist.
	if (!directory.exists()) {
	    System.err.println("Invalid propertyDirectory. " + directory.getAbsolutePath() + " does not exist");
	    return;
	}

	// create files name
	String passwordFile = propertyDirectory + File.separator + FcsAsymmetricKeySetup.KEYPASSFILENAME;
	String keystoreFile = propertyDirectory + File.separator + FcsAsymmetricKeySetup.KEYSTORESFILENAME;
	String keydefineFile = propertyDirectory + File.separator + FcsAsymmetricKeySetup.KEYDEFINEFILENAME;
	String propertyFile = propertyDirectory + File.separator + FcsAsymmetricKeySetup.FCSPROPFILENAME;

	// save the keystore password in its own file; a refused password stops the setup
	if (!FcsKeyStorePass.run(password, passwordFile)) {
	    return;
	}

	// Add certificate to keystore
	FcsKeyStore.keytoolpath = keytoolPath + File.separator + FcsAsymmetricKeySetup.KEYTOOLBIN;

	// The alias suffix is the hex form of the random double's bits. For 0.5 that gives
	// fcskey_3fe0000000000000. The keytool path assigned just above is static, so it applies to
	// every later FcsKeyStore use in this JVM.
	String alias = String.format("%s_%s", FcsAsymmetricKeySetup.PRIVATEKEYALIASPREFIX, Long.toHexString(Double.doubleToLongBits(Math.random())));
	String aliaskeysym = String.format("%s_%s", FcsAsymmetricKeySetup.PRIVATEKEYAESALIASPREFIX, Long.toHexString(Double.doubleToLongBits(Math.random())));
	// Both keys go into the same keystore under the same password.
	FcsKeyStore.createPrivateKey(keystoreFile, alias, password);
	FcsKeyStore.createSymKey(keystoreFile, aliaskeysym, password);

	FcsKeyDefine keyDefine = new FcsKeyDefine(keydefineFile);
	// The entry ties the name myprivatekey to both generated aliases.
	keyDefine.addEntry("myprivatekey", alias, aliaskeysym);
	keyDefine.save(keydefineFile);

	// Now Save properties
	FCSProperties.save(propertyFile, true, passwordFile, keydefineFile, keystoreFile);

    }
}
