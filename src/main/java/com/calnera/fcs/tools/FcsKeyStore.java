/*
 * Manages a JCEKS key store file. Some operations run the external keytool program through exec,
 * while others load the store with KeyStore, change entries in memory and write it back through
 * savekeystore. Every operation takes the store file path and one password, which unlocks both the
 * store and its key entries. keytoolpath names the binary that exec launches, and verbose makes
 * exec echo each command with password values masked. Key material moves in and out as Mime64 text
 * or as raw encoded bytes.
 */
package com.calnera.fcs.tools;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.FcsResources;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class FcsKeyStore {
  /**
   * Program launched as the first element of every keytool command; the static block sets it to
   * the bare name, so the operating system's search path finds it unless a caller assigns another
   * path.
   */
  public static String keytoolpath;
  /**
   * When true, exec prints each command before running it.
   */
  public static boolean verbose;
  public static final String KEYTOOLBIN = "keytool";

  static {
    FcsKeyStore.keytoolpath = "keytool";
    FcsKeyStore.verbose = false;
  }

  static void changePass(final String keyFile, final String oldpass, final String newpass) throws Exception {
    // Aliases are read with the old password before the store password changes, while oldpass
    // still unlocks the store. Each key password is then changed with the new store password, so
    // every key entry moves from oldpass to newpass.
    final List<String> aliases = getAlias(keyFile, oldpass);
    changeStorePass(keyFile, oldpass, newpass);
    for (final String alias : aliases) {
      changeKeyPass(keyFile, newpass, oldpass, alias, newpass);
    }
  }
  
  private static void changeStorePass(final String keyFile, final String oldpass, final String newpass)
      throws Exception {
    exec(new String[] { FcsKeyStore.keytoolpath, "-storepasswd", "-keystore", keyFile, "-storepass", oldpass,
        "-new", newpass, "-storetype", "JCEKS" });
  }

  private static void changeKeyPass(final String keyFile, final String storepass, final String oldpass, final String alias,
      final String newpass) throws Exception {
    exec(new String[] { FcsKeyStore.keytoolpath, "-keypasswd", "-keystore", keyFile, "-storepass", storepass,
        "-keypass", oldpass, "-alias", alias, "-new", newpass, "-storetype", "JCEKS" });
  }

  /**
   * Keeps aliases whose entries are secret or private keys, reading each key with the store
   * password; entries that give no key, such as certificate-only ones, are left out.
   */
  private static List<String> getAlias(final String keyFile, final String oldpass) throws Exception {
    final List<String> out = new ArrayList<String>();
    final FileInputStream fis = new FileInputStream(keyFile);
    final KeyStore keyStore = KeyStore.getInstance("JCEKS");
    keyStore.load(fis, oldpass.toCharArray());
    fis.close();
    final Enumeration<String> enumeration = keyStore.aliases();
    while (enumeration.hasMoreElements()) {
      final String alias = enumeration.nextElement();
      final Key key = keyStore.getKey(alias, oldpass.toCharArray());
      if (key instanceof SecretKey) {
        out.add(alias);
      } else if (key instanceof PrivateKey) {
        out.add(alias);
      }
    }
    return out;
  }

  static void printStore(final String keyFile, final String pass) throws Exception {
    exec(new String[] { FcsKeyStore.keytoolpath, "-list", "-keystore", keyFile, "-storepass", pass, "-storetype",
        "JCEKS" }, true);
  }
  
  protected static void createPrivateKey(final String keyFile, final String alias, final String pass) throws Exception {
    // Generates a 2048-bit RSA key pair with a certificate valid 18250 days (50 × 365) and a fixed
    // distinguished name; the key password equals the store password.
    exec(new String[] { FcsKeyStore.keytoolpath, "-genkey", "-alias", alias, "-keyalg", "RSA", "-keystore", keyFile, "-keysize", "2048", "-validity","18250", "-dname", "CN=Example Vendor,OU=Example Unit,O=FCS,L=Sampleton,S=MA,C=US", 
        "-storepass", pass, "-keypass", pass, "-storetype", "JCEKS" });
  }

  protected static void createSymKey(final String keyFile, final String alias, final String pass) throws Exception {
    final FileInputStream fis = new FileInputStream(keyFile);
    final KeyStore keyStore = KeyStore.getInstance("JCEKS");
    keyStore.load(fis, pass.toCharArray());
    fis.close();
    // A fresh 128-bit AES key, protected by the store password.
    final KeyGenerator generator = KeyGenerator.getInstance("AES");
    generator.init(128);
    final SecretKey secretKey = generator.generateKey();
    keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(secretKey), new KeyStore.PasswordProtection(pass.toCharArray()));
    savekeystore(keyFile, keyStore, pass);
  }
  
  public static void removeKey(final String keyFile, final String alias, final String pass) throws Exception {
    final FileInputStream fis = new FileInputStream(keyFile);
    final KeyStore keyStore = KeyStore.getInstance("JCEKS");
    keyStore.load(fis, pass.toCharArray());
    fis.close();
    keyStore.deleteEntry(alias);
    savekeystore(keyFile, keyStore, pass);
  }

  protected static void exportKey(final String keyFile, final String alias, final String pass, final String outputFile)
      throws Exception {
    final FileInputStream fis = new FileInputStream(keyFile);
    final KeyStore keyStore = KeyStore.getInstance("JCEKS");
    keyStore.load(fis, pass.toCharArray());
    fis.close();
    // Writes the key's encoded form as Mime64 text; the key must be readable with the store
    // password.
    FcsResources.writeFile(outputFile, Mime64.encode(keyStore.getKey(alias, pass.toCharArray()).getEncoded()).getBytes());
  }

  protected static void exportCert(final String keyFile, final String alias, final String pass, final String outputFile, final boolean base64) throws Exception {
    final FileInputStream fis = new FileInputStream(keyFile);
    final KeyStore keyStore = KeyStore.getInstance("JCEKS");
    keyStore.load(fis, pass.toCharArray());
    fis.close();
    Certificate cert = keyStore.getCertificate(alias);
    byte[] data = cert.getEncoded();
    // With base64 the encoded certificate bytes are replaced by their Mime64 text; otherwise the
    // raw encoded bytes are written.
    if (base64) {
      data = Mime64.encode(cert.getEncoded()).getBytes();        
    }
    FcsResources.writeFile(outputFile, data);
  }
  
  protected static void importKey(final String keyFile, final String alias, final String pass, final String inFile) throws Exception {
    // Imports the certificate in inFile under alias; -noprompt keeps keytool from waiting for a
    // confirmation that exec never sends.
    exec(new String[] { FcsKeyStore.keytoolpath , "-import", "-keystore", keyFile, "-alias", alias, "-storepass", pass, "-keypass", pass, "-storetype", "JCEKS", "-trustcacerts", "-noprompt", "-file", inFile });
  }

  public static void importSecretKey(final String keyFile, final String alias, final String pass, final String data) throws Exception {
    final FileInputStream fis = new FileInputStream(keyFile);
    final KeyStore keyStore = KeyStore.getInstance("JCEKS");
    keyStore.load(fis, pass.toCharArray());
    fis.close();
    // The characters of data become the key bytes directly, in the platform default charset, under
    // the algorithm name PBE; nothing is decoded.
    KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(new SecretKeySpec(data.getBytes(), "PBE"));
    final KeyStore.PasswordProtection keyPassword = new KeyStore.PasswordProtection(pass.toCharArray());
    keyStore.setEntry(alias, secretKeyEntry, keyPassword);
    savekeystore(keyFile, keyStore, pass);
  }
  
  public static void importAESKey(final String keyFile, final String alias, final String pass, final String data) throws Exception {
    final FileInputStream fis = new FileInputStream(keyFile);
    final KeyStore keyStore = KeyStore.getInstance("JCEKS");
    keyStore.load(fis, pass.toCharArray());
    fis.close();
    // Unlike importSecretKey, data is Mime64 text here and its decoded bytes become the AES key.
    SecretKey secretKeyEntry = new SecretKeySpec(Mime64.decode(data), "AES");
    final KeyStore.PasswordProtection keyPassword = new KeyStore.PasswordProtection(pass.toCharArray());
    
    keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(secretKeyEntry), keyPassword);
    savekeystore(keyFile, keyStore, pass);
  }
  
  public static void createKeyStore(final String keyFile, final String pass) throws Exception {
      final KeyStore keyStore = KeyStore.getInstance("JCEKS");
      // load(null) initialises an empty store, which is then written with pass as its password; an
      // existing file at keyFile is kept as the .old backup.
      keyStore.load(null);      
      savekeystore(keyFile, keyStore, pass);
  }
  
  public static void importPrivKey(final String keyFile, final String alias, final String pass, final byte[] key, final String cert) throws Exception {
    final FileInputStream fis = new FileInputStream(keyFile);
    final KeyStore keyStore = KeyStore.getInstance("JCEKS");
    keyStore.load(fis, pass.toCharArray());
    fis.close();

    // cert is the Mime64 text of one X.509 certificate, which becomes a single-element chain for
    // the private key.
    final ByteArrayInputStream fis2 = new ByteArrayInputStream(Mime64.decode(cert));
    final CertificateFactory cf = CertificateFactory.getInstance("X.509");    
    final Certificate c = cf.generateCertificate(fis2);
    final Certificate[] certChain = { c };
    // key must hold a PKCS#8 encoded RSA private key; its entry password is the store password.
    keyStore.setKeyEntry(alias, KeyFactory.getInstance("RSA").generatePrivate( new PKCS8EncodedKeySpec(key)), pass.toCharArray(), certChain);
    savekeystore(keyFile, keyStore, pass);
  }

  /**
   * Runs a command without printing its output.
   */
  protected static void exec(final String[] cmd) throws Exception {
    exec(cmd, false);
  }
  
  protected static void exec(final String[] cmd, final boolean out) throws Exception {
    if (FcsKeyStore.verbose) {
      // previous holds the preceding argument, so a value is masked when it follows -storepass,
      // -keypass or -new; in changeStorePass both oldpass and newpass print as ****.
      String previous = null;
      for (final String string : cmd) {
        // password values are not echoed
        final boolean secret = "-storepass".equals(previous) || "-keypass".equals(previous) || "-new".equals(previous);
        System.out.print((secret ? "****" : String.valueOf(string)) + " ");
        previous = string;
      }
      System.out.println();
    }
    // Arguments are passed as an array, so each value, even a password with spaces, stays one
    // argument.
    final Process process = Runtime.getRuntime().exec(cmd);
    // Both outputs are drained while keytool runs, so a full pipe cannot block it.
    final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    final Thread stderrDrain = new Thread(() -> {
      try {
        process.getErrorStream().transferTo(stderr);
      } catch (IOException e) {
      }
    });
    stderrDrain.start();
    // stdout is read on this thread until the process closes it; waitFor and join then make sure
    // both outputs are complete before the exit code is examined.
    final byte[] stdout = process.getInputStream().readAllBytes();
    final int ret = process.waitFor();
    stderrDrain.join();
    // A nonzero exit becomes an exception whose message is the stdout lines followed by the stderr
    // lines, joined with no separators.
    if (ret != 0) {    
      final BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(stdout)));
      final BufferedReader stderrReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(stderr.toByteArray())));
      String line = null;
      final StringBuilder cdata = new StringBuilder();
      while ((line = stdoutReader.readLine()) != null) {
        cdata.append(line);
      }
      while ((line = stderrReader.readLine()) != null) {
        cdata.append(line);
      }
      throw new Exception(cdata.toString());
    }
    // For printStore, stdout is printed as one line, since line breaks are dropped when the lines
    // are joined.
    if (out) {
      final BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(stdout)));
      String line = null;
      final StringBuilder cdata = new StringBuilder();
      while ((line = stdoutReader.readLine()) != null) {
        cdata.append(line);
      }
      System.out.println(cdata.toString());
    }
  }
  
  /**
   * Synchronized on the class, so two saves through this method cannot interleave their .new and
   * .old files.
   */
  public static synchronized void savekeystore(final String keyFile, KeyStore keyStore, final String pass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
    // For keyFile store.jceks the store is first written to store.jceks.new and the previous file
    // copied to store.jceks.old; if store throws, the original file is left as it was.
    final Path tmp = Paths.get(keyFile + ".new");
    final Path bk = Paths.get(keyFile + ".old");
    FileOutputStream o = null;
    try {
        o = new FileOutputStream(tmp.toFile());
        keyStore.store(o, pass.toCharArray());  
    } finally {
        if (o != null) {
            o.close();
        }
    }
    if ((new File(keyFile)).exists()) {
      Files.copy(Paths.get(keyFile), bk, StandardCopyOption.REPLACE_EXISTING);
    }
    // Only after the new file is complete and the backup exists does it replace keyFile.
    Files.move(tmp, Paths.get(keyFile), StandardCopyOption.REPLACE_EXISTING);
  }
}
