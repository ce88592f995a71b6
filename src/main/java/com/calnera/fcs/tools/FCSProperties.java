/*
 * Appends asymmetric-key settings to a properties file by rewriting it with its old content
 * followed by new key define, keystore password and keystore path entries.
 */
package com.calnera.fcs.tools;

import com.calnera.fcs.common.FcsResources;

public class FCSProperties {

	/**
	 * Turns backslashes into slashes. A path starting with two backslashes gets four instead,
	 * which properties escaping reads back as the two of a network path; for example \\host\keys\k
	 * becomes \\\\host/keys/k.
	 */
	private static String standardizePath(String path) {
		String extendPath = "\\\\\\\\";
		String resultPath;
		if (path.startsWith("\\\\")) {
			resultPath = extendPath + path.substring(2).replace("\\", "/");
		} else {
			resultPath = path.replace("\\", "/");
		}
		return resultPath;
	}

	/**
	 * Old content is kept and a newline separates it from the new lines; when readFile returns
	 * null, the file holds only the new entries. The enable flag is written only when true.
	 */
	protected static void save(String propertyFile, boolean enableasymmetrickey, String keystorepassfile, String keydefinefile, String keystorefile) throws Exception {
		StringBuffer sb = new StringBuffer();
		byte[] buff = FcsResources.readFile(propertyFile);
		if (buff != null) {
			sb.append(new String(buff));
			sb.append("\n");
		}
		if (enableasymmetrickey) {
			sb.append("ematrix.fcs.enableasymmetrickey=true\n");
		}
		String keydefinefilestandard = standardizePath(keydefinefile);
		String keystorepassfilestandard = standardizePath(keystorepassfile);
		String keystorefilestandard = standardizePath(keystorefile);
		sb.append("ematrix.fcs.keydefinepath=" + keydefinefilestandard + "\n");
		sb.append("ematrix.fcs.keystorepass=" + keystorepassfilestandard + "\n");
		sb.append("ematrix.fcs.keystorepath=" + keystorefilestandard + "\n");
		FcsResources.writeFile(propertyFile, sb.toString().getBytes());
	}

}
