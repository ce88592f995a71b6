/*
 * Writes an encrypted copy of a key string to a file, after checking its characters.
 */
package com.calnera.fcs.tools;

import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.copy.Security;

public class FcsKeyStorePass {
    /**
     * Returns false, and writes nothing, when the key is refused.
     */
    public static boolean run(final String key, final String output) throws Exception {
        if (checkKey(key)) {
            System.out.println("key should be alphanumeric only.");
            return false;
        }
        FcsResources.writeFile(output, Security.encrypt(key.getBytes()));
        return true;
    }
    
    /**
     * Returns true, meaning refused, when key has any character besides letters, digits, '/' and
     * '+'; an empty key passes.
     */
    protected static boolean checkKey(final String key) {
        if (key.matches("[a-zA-Z0-9/+]*")) {
            return false;
        }
        return true;
    }
}
