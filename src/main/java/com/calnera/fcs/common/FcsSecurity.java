/*
 * Encrypts and decrypts byte arrays in one of two modes chosen by the shared symetricEncryption
 * flag. In the symmetric mode it delegates to Security, optionally adding a short length header.
 * In the asymmetric mode it builds or parses a Base64 envelope holding key-version tags, an
 * AES-CBC ciphertext, and either an RSA-wrapped key with an RSA signature or a pre-shared AES key
 * with an HMAC-SHA256. Keys and URL-to-alias mappings live in static maps that loadKeyCache fills
 * from a JCEKS keystore and an XML file. The static initializer calls it when a keystore password
 * exists, and later add/del methods edit those maps at runtime.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.copy.Security;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.fcs.tools.FcsKeyStore;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;

/**
 * Every member is static, so the key cache and the flags are shared by all callers in the class
 * loader.
 */
public final class FcsSecurity {
	// new mixed key mode disabled by default
	final static String ENABLE_MIXEDKEYMODE = "ematrix.fcs.enablemixedkeymode";
	
	/**
	 * When this property is true, loadKeyCache sets symetricEncryption to false and switches
	 * encrypt2 and deCrypt2Base to the envelope format.
	 */
	private static final String ENABLEASYMMETRICKEY = "ematrix.fcs.enableasymmetrickey";
	
	private static final String KEYSTOREPATH = "ematrix.fcs.keystorepath";

	private static final String KEYDEFINEPATH = "ematrix.fcs.keydefinepath";
	
	/**
	 * Envelope prefix that deCrypt2Base maps to SHA1withRSA verification; it is 11 characters
	 * long, like ENVELOP2_TAG, and the parser relies on that shared length.
	 */
	final static String ENVELOP_TAG = "@@envelop@@";
	
	/**
	 * Envelope prefix written for peers at V17 or later, which selects SHA512withRSA when
	 * verifying.
	 */
	final static String ENVELOP2_TAG = "@@envelop2@";

	private static final String TARGET_KEY_VERSION_TAG = "@@target@@";

	private static final String SOURCE_KEY_VERSION_TAG = "@@source@@";

	private static final String TICKET_BODY_LENGTH_TAG = "@@ticketlen@@";

	/**
	 * Suffix on the target key version in the envelope header; it tells the decoder which
	 * pre-shared-key layout follows.
	 */
	private static final String NOPADDING_TAG = "@@nopad@@";
	
	private static final String MEDIA_TAG = "@@media@@";
	
	private static final String HMAC_TAG = "@@hmac@@";
	
	public static final String MYPRIVATEKEY = "myprivatekey";

	public static final String KEYSTORETYPE = "JCEKS";
	
	private static final String SIGN_ALGORITHM = "SHA1withRSA";// old signature algorithm
	
	private static final String SIGN_ALGORITHM2 = "SHA512withRSA";// new signature algorithm
	
	public static final String ALIAS = "alias";
	
	public static final String AESALIAS = "aesalias";
	
	public static final String URL = "url";
	
	public static final String SET = "set";
	
	public static final String CONFIG = "config";
	
	

	/**
	 * The public, private and AES key maps are keyed by the lowercased keystore alias, so every
	 * lookup must use the lowercased alias.
	 */
	private static HashMap<String, PublicKey> _pubKeyStore = null;

	private static HashMap<String, PrivateKey> _privKeyStore = null;
	
	/**
	 * Volatile because addAesKey publishes a whole new copy of this map instead of editing it in
	 * place.
	 */
	private static volatile HashMap<String, SecretKey> _aesKeyStore = null;

	/**
	 * Maps a lowercased base URL without a trailing slash to a public key alias; the MYPRIVATEKEY
	 * entry names this server's own key.
	 */
	private static HashMap<String, String> _keyMap = null;
	
	private static HashMap<String, String> _aesMap = null;	

	/**
	 * Keystore password; the synchronized blocks in the add/del methods also use it as their lock
	 * object.
	 */
	private static String keyStoreKey = null;
	
	private static Map<String,String> extras = new HashMap<String,String>();
	
	private static List<HashMap<String, String>> configs = new ArrayList<HashMap<String, String>>();

	/**
	 * Starts true and is changed only by loadKeyCache, which reads the asymmetric-key property.
	 */
	private static boolean symetricEncryption = true;
	/**
	 * Built once at class load; encrypt2 and deCrypt2Base both use it as the IV whenever a
	 * pre-shared AES key is used.
	 */
	private static byte[] AESIV = initAESIV();
	// fixed IV used together with pre-shared AES keys
	private static byte[] initAESIV () {
		// Each of the 16 slots is then overwritten from a running value, so changing any step
		// changes the IV and breaks decryption of data written with the old one.
		byte[] result = new byte[16];
		for(int i=0;i<16;i++) {
			result[i] = '$';
		}
		int seed = 60 - 24;
		result[0] = (byte) seed;
		seed += 15;
		result[1] = (byte) seed;
		seed += 17;
		result[2] = (byte) seed;
		seed += 33;
		result[3] = (byte) seed;
		seed += 19;
		result[4] = (byte) seed;
		seed -= 8;
		result[5] = (byte) seed;
		seed -= 11;
		result[6] = (byte) seed;
		seed += 13;
		result[7] = (byte) seed;
		seed -= 9;
		result[8] = (byte) seed;
		seed -= 4;
		result[9] = (byte) seed;
		seed += 9;
		result[10] = (byte) seed;
		seed -= 11;
		result[11] = (byte) seed;
		seed += 2;
		result[12] = (byte) seed;
		seed += 1;
		result[13] = (byte) seed;
		seed -= 3;
		result[14] = (byte) seed;
		result[15] = (byte) (seed + 16);
		return result;
	}

	/**
	 * Defaults to the legacy algorithm, which yields the bare Security output with no header.
	 */
	public static byte[] encrypt(final byte[] ticket) throws Exception {
		return encrypt(ticket, true);
	}
	
	/**
	 * Three-byte marker that deCrypt(byte[], FcsContext) checks for to detect the non-legacy
	 * algorithm.
	 */
	private static final byte[] R59 = "R59".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * For the non-legacy algorithm, the output is wrapped as R59, then the 4-byte big-endian
	 * ciphertext length, then the ciphertext. For example, 32 ciphertext bytes become 39 bytes:
	 * 'R','5','9',00,00,00,20, then the data.
	 */
	public static byte[] encrypt(final byte[] ticket, boolean legacyAlgorithm) throws Exception {
		byte[] result =  Security.ticketEncrypt(ticket, legacyAlgorithm);
		//add header to upgrade to new algorithm on mixed mode
		if (!legacyAlgorithm) {
			byte[] envelop = new byte[result.length + R59.length + 4];
			System.arraycopy(R59, 0, envelop, 0, R59.length);
			ByteBuffer b = ByteBuffer.allocate(4);
			b.putInt(result.length);
			System.arraycopy(b.array(), 0, envelop, R59.length, 4);
			System.arraycopy(result, 0, envelop, R59.length + 4 , result.length);
			result = envelop;
		} 
		return result;
	}
	
	static {
		// The custom key must be set in Security before any ticket is encrypted or decrypted, so
		// it is loaded first.
		byte[] customKey = FcsResources.getCustomKey();
		if (customKey != null) {
			Security.setCustomKey(customKey);
			Logger.log("FCS Custom Key Loaded");
		}
		
		// Keys are loaded at class initialization only when a keystore password is configured;
		// otherwise the maps stay null and symetricEncryption stays true.
		if ((keyStoreKey = FcsResources.getKeyStorePass()) != null)
			loadKeyCache(false);
	}

	/**
	 * Every map is built into a local first and published only after the keystore and the XML have
	 * both been read. A failure partway through therefore never leaves a half-filled cache. The
	 * mode flag is set before the path checks, so it reflects the property even when loading is
	 * skipped.
	 */
	public static void loadKeyCache(boolean refresh) {
		symetricEncryption = !FcsResources.getFCSVar(ENABLEASYMMETRICKEY, false);
		if(refresh) {
			keyStoreKey = FcsResources.getKeyStorePass();
		}
		String keyStorePath = FcsResources.getFCSVar(KEYSTOREPATH, null);
		String keyDefinePath = FcsResources.getFCSVar(KEYDEFINEPATH, null);
		// If the password or either path is missing, the method returns without touching the
		// current maps.
		if (FcsResources.isNull(keyStoreKey) || FcsResources.isNull(keyStorePath)
				|| FcsResources.isNull(keyDefinePath)) {
			return;
		}

		try {
			final HashMap<String, PublicKey> pubKeyStore = new HashMap<String, PublicKey>();
			final HashMap<String, PrivateKey> privKeyStore = new HashMap<String, PrivateKey>();
			final HashMap<String, SecretKey> aesKeyStore = new HashMap<String, SecretKey>();
			final HashMap<String, String> keyMap = new HashMap<String,String>();
			final HashMap<String, String> aesMap = new HashMap<String,String>();
			final List<HashMap<String, String>> configList = new ArrayList<HashMap<String, String>>();
			final Map<String,String> extraMap = new HashMap<String,String>();
			KeyStore ks = KeyStore.getInstance(FcsSecurity.KEYSTORETYPE);
			try (FileInputStream input = new FileInputStream(keyStorePath)){
				ks.load(input, keyStoreKey.toCharArray());
			}
			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();				
				// Aliases are lowercased here, and key lookups elsewhere assume lowercase names.
				String loweredAlias = alias.toLowerCase(); 
				Key k = ks.getKey(alias, keyStoreKey.toCharArray());
				// Secret-key entries feed only the AES map. Any other entry contributes its
				// certificate's public key, and private-key entries also add the private key under
				// the same alias.
				if(k instanceof SecretKey){
					aesKeyStore.put(loweredAlias, (SecretKey)k);
				}else{
					if(k instanceof PrivateKey) {
						PrivateKey key = (PrivateKey) k;
						privKeyStore.put(loweredAlias, key);
					}
					Certificate certificate = ks.getCertificate(alias);
					PublicKey key2 = certificate.getPublicKey();
					pubKeyStore.put(loweredAlias, key2);
				}
			}

			// The XML root's children are handled by element name. Each set element gives a url,
			// an alias and an optional aesalias. Each config element turns its children into one
			// name-to-text map. Any other element is stored in extras by name.
			Element keyDoc = FcsXMLUtils.newDocumentBuilder().parse(keyDefinePath).getDocumentElement();
			
			for (Element e : FcsXMLUtils.getChildren(keyDoc)) {
				if (e.getNodeName().equals(SET)) {
					String url = FcsXMLUtils.getElementValue(e, URL).toLowerCase();

					if (url.charAt(url.length() - 1) == '/')
						url = url.substring(0, url.length() - 1);

					keyMap.put(url, FcsXMLUtils.getElementValue(e, ALIAS).toLowerCase());
					String aesAlias = FcsXMLUtils.getElementValue(e, AESALIAS);
					if (!FcsResources.isNull(aesAlias))
						aesMap.put(url, aesAlias.toLowerCase());
				} else if (e.getNodeName().equals(CONFIG)) {
					HashMap<String, String> config = new HashMap<String, String>();					
					configList.add(config);
					for (Element el : FcsXMLUtils.getChildren(e)) {
						config.put(el.getNodeName(), el.getTextContent());
					}
				} else {
					extraMap.put(e.getNodeName(), e.getTextContent());
				}
			}

			// All maps are swapped in one after another only after every read has succeeded.
			_pubKeyStore = pubKeyStore;
			_privKeyStore = privKeyStore;
			_aesKeyStore = aesKeyStore;
			_keyMap = keyMap;
			_aesMap = aesMap;
			configs = configList;
			extras = extraMap;
			Logger.log("FCS public/private key Loaded");
		} catch (Exception e) {
			// A failed first load nulls the key maps, so asymmetric lookups see no cache. A failed
			// refresh keeps the previously loaded maps.
			if (!refresh) {
				_pubKeyStore = null;
				_privKeyStore = null;
				_keyMap = null;
				_aesMap = null;
			}

			Logger.log(e);
		}
	}

	/**
	 * Always uses the legacy algorithm and does not look for an R59 header.
	 */
	public static byte[] deCrypt(final byte[] ticket) throws Exception {
		return Security.ticketDecrypt(ticket, true);
	}
	
	/**
	 * Detects the header written by encrypt(ticket, false) and strips it. It records in the
	 * context which algorithm was used, so that encrypt2 can reply with the same algorithm. For
	 * example, 'R','5','9',00,00,00,20 followed by 32 bytes gives a length of 32 and copies bytes
	 * 7 through 38.
	 */
	public static byte[] deCrypt(byte[] ticket, FcsContext context) throws Exception {
		
		//on mixed decryption mode we can get the absence of header on older XL
		boolean legacyAlgorithm = true;
		
		if (ticket.length > 2 && ticket[0] == R59[0] && ticket[1] == R59[1] && ticket[2] == R59[2]) {
			//new algoritm and algo info in the header
			legacyAlgorithm = false;
			ByteBuffer b = ByteBuffer.allocate(4);
			// Copies header bytes 3 through 6 into the buffer, and getInt(0) reads them as a
			// big-endian int.
			b.put(ticket, 3, 4);
			final int length = b.getInt(0);
			final byte[] result = new byte[length];
			System.arraycopy(ticket, R59.length + 4, result, 0, length);
			ticket = result;
		}
		if (context !=null )
			context.setLegacyAlgorithm(legacyAlgorithm);
		
		return Security.ticketDecrypt(ticket, legacyAlgorithm);
	}

	/**
	 * In symmetric mode the result is the Base64 output of encrypt, using the legacy algorithm
	 * when the context says so or when the peer is older than R422. In asymmetric mode it builds
	 * the envelope that deCrypt2Base parses, with version checks deciding the key source, the
	 * signature type and the header markers.
	 */
	public static String encrypt2(final byte[] ticket, String targetKeyVersion, final String sourceKeyVersion, String aesKey, boolean noPadding, final FcsVersion fcsVersion, FcsContext context)
			throws Exception {
		boolean isOlderVersionThanR420 = fcsVersion.IsStrictlyOlderVersionThan(FcsVersion.R420);
		boolean isOlderVersionThanV16 = fcsVersion.IsStrictlyOlderVersionThan(FcsVersion.V16);
		if (symetricEncryption) {
			return Mime64.encode(encrypt(ticket, context != null && context.isLegacyAlgorithm() || fcsVersion.IsStrictlyOlderVersionThan(FcsVersion.R422)));
		} else {
			// using asymmetric key encryption
			SecretKey ticketKey = null;
			byte[] encodedAesKey = null;
			byte[] aesiv = null;

			// With noPadding, a pre-shared AES key and the fixed IV are used. Peers older than
			// R420 also receive the key wrapped with raw RSA. From R420 on, the key is not sent;
			// its alias replaces the target version so the receiver can look it up.
			if (noPadding) {
				ticketKey = _aesKeyStore.get(aesKey);
				aesiv = AESIV;
				if (isOlderVersionThanR420) {
					encodedAesKey = encryptRSA(ticketKey.getEncoded(), targetKeyVersion, noPadding);
				}
				if (!isOlderVersionThanR420) {
					// R420 and later always use mixed key mode
					targetKeyVersion = aesKey;
				}				
			} else {
				// Otherwise a fresh random AES-128 key and a random 16-byte IV are created, and
				// the key is wrapped with PKCS1 RSA under the target public key.
				final KeyGenerator kg = KeyGenerator.getInstance("AES");
				kg.init(128);
				ticketKey = kg.generateKey();
				aesiv = new byte[16];
				new SecureRandom().nextBytes(aesiv);
				byte[] rawKey = ticketKey.getEncoded();
				encodedAesKey = encryptRSA(rawKey, targetKeyVersion, noPadding);
			}
			
			final byte[] encryptedAES = encryptAES(ticket, ticketKey, aesiv);
			byte[] signature = null;
			// HMAC-SHA256 is used only for pre-shared keys with peers at V16 or later; every other
			// case uses an RSA signature.
			if (noPadding && !isOlderVersionThanV16) {
				signature = getHMAC(encryptedAES, sourceKeyVersion);
			} else {
				signature = getSignature(encryptedAES, sourceKeyVersion, fcsVersion);
			}
			
			String version = targetKeyVersion;
			// The suffix tells the decoder the layout: @@nopad@@ for pre-R420, @@media@@ for R420
			// up to V16, and @@hmac@@ for V16 or later.
			if (noPadding) {
				if ( isOlderVersionThanR420) {
					version += NOPADDING_TAG;
				} else if ( isOlderVersionThanV16) {
					version += MEDIA_TAG;	
				} else {
					version += HMAC_TAG;
				}
			}
			final String target = version + TARGET_KEY_VERSION_TAG;
			final String source = sourceKeyVersion + SOURCE_KEY_VERSION_TAG;
			final byte[] envelop = fcsVersion.IsStrictlyOlderVersionThan(FcsVersion.V17) ? ENVELOP_TAG.getBytes() : ENVELOP2_TAG.getBytes();
			final byte[] targetContentVersion = target.getBytes();
			final byte[] sourceContentVersion = source.getBytes();
			final String ticketlen = Integer.toString(encryptedAES.length);
			final byte[] ticketlenght = (ticketlen + TICKET_BODY_LENGTH_TAG).getBytes();
			// The layout is tag, target version with its tag, source version with its tag, decimal
			// length with its tag, optionally the IV and wrapped key, then the signature and the
			// ciphertext. For example, with targets "k1"/"k2", a random key, a 2048-bit RSA key
			// and 48 ciphertext bytes, the size is 11+12+12+15+16+256+256+48 = 626.
			int headerSize = envelop.length + targetContentVersion.length + sourceContentVersion.length
					+ ticketlenght.length + signature.length + encryptedAES.length;	
			
			
			// The IV and the wrapped key are written only when the receiver has to unwrap a key:
			// in random-key mode, or in pre-R420 noPadding mode.
			if (isOlderVersionThanR420 || !noPadding) {
				headerSize += aesiv.length + encodedAesKey.length;
			}
			
			final byte[] result = new byte[headerSize];
			Logger.log("FCS Encrypt envelop length = " + headerSize, 0);
			int offset = 0;
			System.arraycopy(envelop, 0, result, offset, envelop.length);
			offset += envelop.length;
			System.arraycopy(targetContentVersion, 0, result, offset, targetContentVersion.length);
			offset += targetContentVersion.length;
			System.arraycopy(sourceContentVersion, 0, result, offset, sourceContentVersion.length);
			offset += sourceContentVersion.length;
			System.arraycopy(ticketlenght, 0, result, offset, ticketlenght.length);
			offset += ticketlenght.length;
			if (isOlderVersionThanR420 || !noPadding) {
				System.arraycopy(aesiv, 0, result, offset, aesiv.length);
				offset += aesiv.length;
				System.arraycopy(encodedAesKey, 0, result, offset, encodedAesKey.length);
				offset += encodedAesKey.length;
				Logger.log("FCS Encrypt AES Key Encrypted = " + Mime64.encode(encodedAesKey), 0);
				Logger.log("FCS Encrypt AES IV = " + Mime64.encode(aesiv), 0);
			}			
			System.arraycopy(signature, 0, result, offset, signature.length);
			offset += signature.length;
			System.arraycopy(encryptedAES, 0, result, offset, encryptedAES.length);
			Logger.log("FCS Encrypt targetKey = " + targetKeyVersion, 0);
			Logger.log("FCS Encrypt sourceKey = " + sourceKeyVersion, 0);
			Logger.log("FCS Encrypt ticketLenth = " + ticketlen, 0);
			Logger.log("FCS Encrypt Signature = " + Mime64.encode(signature), 0);
			Logger.log("FCS Encrypt Ticket = " + Mime64.encode(encryptedAES), 0);
			Logger.log("FCS Encrypt noPadding = " + noPadding, 0);

			return Mime64.encode(result);
		}
	}

	/**
	 * Keys HMAC-SHA256 with the encoded bytes of the source public key and gives a 32-byte tag;
	 * deCrypt2Base recomputes it the same way to verify.
	 */
	private static byte[] getHMAC(byte[] encryptedAES, String sourceKeyVersion) throws InvalidKeyException, NoSuchAlgorithmException {
		PublicKey hmacKey = _pubKeyStore.get(sourceKeyVersion);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new javax.crypto.spec.SecretKeySpec(hmacKey.getEncoded(), "HmacSHA256"));
		return mac.doFinal(encryptedAES);
	}

	/**
	 * CBC with PKCS5 padding, so the output is the input length rounded up to the next multiple of
	 * 16, adding a full block when the input is already aligned.
	 */
	private static byte[] encryptAES(final byte[] ticket, final SecretKey ticketKey, final byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, ticketKey, new IvParameterSpec(iv));
		return cipher.doFinal(ticket);
	}

	/**
	 * Uses SHA1withRSA for peers older than V17 and SHA512withRSA otherwise, matching the envelope
	 * tag that deCrypt2Base uses to pick the verifier.
	 */
	private static byte[] getSignature(final byte[] encryptedAES, final String sourceKeyVersion, final FcsVersion fcsVersion)
			throws Exception {
		Signature signature = Signature.getInstance(fcsVersion.IsStrictlyOlderVersionThan(FcsVersion.V17) ? SIGN_ALGORITHM : SIGN_ALGORITHM2);
		signature.initSign(_privKeyStore.get(sourceKeyVersion));
		signature.update(encryptedAES);
		return signature.sign();
	}

	/**
	 * isAES selects raw RSA, used for the noPadding path; deCryptRSA then takes the key from the
	 * last 16 bytes of the decrypted block. Otherwise PKCS1 padding is used.
	 */
	private static byte[] encryptRSA(final byte[] rawAES, String targetKeyVersion, boolean isAES)
			throws Exception {
		Key pkey = null;
		pkey = _pubKeyStore.get(targetKeyVersion);
		if (pkey == null) {
			throw new Exception("RSA Key " + targetKeyVersion + " not found");
		} else {
			String transformer = "RSA/ECB/PKCS1Padding";
			if (isAES)
				transformer = "RSA/ECB/NoPadding";
			Cipher cipher = Cipher.getInstance(transformer);
			cipher.init(Cipher.ENCRYPT_MODE, pkey);
			return cipher.doFinal(rawAES);
		}
	}

	/**
	 * Returns an empty string in symmetric mode or before a cache is loaded; otherwise returns the
	 * alias mapped to MYPRIVATEKEY, or null if there is none.
	 */
	public static String getPrivateKeyAlias() {
		return (!symetricEncryption && _keyMap != null)? _keyMap.get(MYPRIVATEKEY):"";
	}

	public static String getPublicKeyAlias(final String url) throws Exception {
		return getPublicKeyAlias(url, null);
	}
	
	/**
	 * A blank url looks up this server's own entry. An unknown base URL falls back to the own
	 * alias only when it equals MCS, ignoring case; otherwise the method throws.
	 */
	public static String getPublicKeyAlias(final String url, final String MCS) throws Exception {
		if (!symetricEncryption && _keyMap != null){
			String baseUrl = FcsResources.isNull(url) ? MYPRIVATEKEY : FcsResources.getBaseURL(url);
			String key = _keyMap.get(baseUrl.toLowerCase());
			if(key == null) {
				if(MCS != null && baseUrl.compareToIgnoreCase(MCS) == 0) {
					key = _keyMap.get(MYPRIVATEKEY);
				} else {
					throw new Exception("url " + baseUrl + " is not defined in FCS Key Define");
				}
			}
			return key;
		} else {
			return "";
		}
	}

  /**
   * Same lookup rules as getPublicKeyAlias, but against the AES alias map. A null base URL is
   * looked up as a null key and then throws as undefined.
   */
  public static String getAESKeyAlias(final String url, final String MCS) throws Exception {
    if (!symetricEncryption && _aesMap != null) {
      String baseUrl = FcsResources.getBaseURL(url);
      if (baseUrl != null)
        baseUrl = baseUrl.toLowerCase();

      String key = _aesMap.get(baseUrl);
      if (key == null) {
        if (baseUrl != null && baseUrl.compareToIgnoreCase(MCS) == 0) {
          key = _aesMap.get(MYPRIVATEKEY);
        } else {
          throw new Exception("url " + baseUrl
              + " is not defined in FCS AES Define");
        }
      }
      return key;
    } else {
      return "";
    }
  }

	/**
	 * The decrypted bytes are decoded as UTF-8.
	 */
	public static String deCrypt2(final String encodedTK, FcsContext context)throws Exception {
		return new String(deCrypt2Base(encodedTK, context), StandardCharsets.UTF_8);
	}
	/**
	 * Any failure inside is logged and then replaced by a generic "Failed to decrypt" exception,
	 * so callers never see the specific cause.
	 */
	public static byte[] deCrypt2Base(final String encodedTK, FcsContext context) throws Exception {
		try{
			final byte[] decodedTK = Mime64.decode(encodedTK);
			if (symetricEncryption) {
				return FcsXMLUtils.inflateToByteArray(deCrypt(decodedTK, context));
			} else {
				// asymmetric encryption
				boolean isOldVersion = false;
				// The bytes are viewed as a String only to find the header tags; the positions
				// found there are then used as offsets into decodedTK.
				final String sTK = new String(decodedTK);
				boolean envelopTagFound = sTK.startsWith(ENVELOP_TAG);
				boolean envelop2TagFound = sTK.startsWith(ENVELOP2_TAG);
				if (envelopTagFound || envelop2TagFound ) {					
					if ( envelopTagFound) {
						//V1 version signature
						isOldVersion = true;
					}
					// Both envelope tags are 11 characters long, so one offset skips either of
					// them.
					int offset = ENVELOP_TAG.length();
					String targetKeyVersion = null;
					String sourceKeyVersion = null;
					String ticketLength = null;
					byte[] aesIV = new byte[16];
					byte[] signature = null;
					byte[] encryptedAES = null;
					boolean noPadding = false;
					boolean media = false;
					boolean hmac = false;
					
					int index = sTK.indexOf(TARGET_KEY_VERSION_TAG);
					targetKeyVersion = sTK.substring(offset, index);
					// Markers build on each other: @@nopad@@ sets only noPadding, @@media@@ adds
					// the pre-shared key, and @@hmac@@ adds the HMAC. For example, "aes1@@hmac@@"
					// gives target "aes1" with all three flags set.
					noPadding = targetKeyVersion.indexOf(NOPADDING_TAG) != -1;
					media = targetKeyVersion.indexOf(MEDIA_TAG) != -1;
					hmac = targetKeyVersion.indexOf(HMAC_TAG) != -1;
					
					if (noPadding) { 
						targetKeyVersion = targetKeyVersion.substring(0, targetKeyVersion.length()
							- NOPADDING_TAG.length());
					} else if (media) { 
						noPadding = true;
						targetKeyVersion = targetKeyVersion.substring(0, targetKeyVersion.length()
							- MEDIA_TAG.length());
					} else if (hmac) { 
						noPadding = true;
						media = true;
						targetKeyVersion = targetKeyVersion.substring(0, targetKeyVersion.length()
							- HMAC_TAG.length());
					} 
					
					Logger.log("FCS Decrypt targetKey = " + targetKeyVersion);
					offset = index + TARGET_KEY_VERSION_TAG.length();
					index = sTK.indexOf(SOURCE_KEY_VERSION_TAG);
					sourceKeyVersion = sTK.substring(offset, index);
					Logger.log("FCS Decrypt sourceKey = " + sourceKeyVersion);
					offset = index + SOURCE_KEY_VERSION_TAG.length();
					index = sTK.indexOf(TICKET_BODY_LENGTH_TAG);
					ticketLength = sTK.substring(offset, index);
					Logger.log("FCS Decrypt ticketlength = " + ticketLength);
					offset = index + TICKET_BODY_LENGTH_TAG.length();					
					byte[] dataBuffer = null;
					SecretKey ticketKey = null;
					
					// Without media, the decoder reads a 16-byte IV and a 256-byte RSA-wrapped
					// key, then unwraps it with the target private key. With media, the fixed IV
					// and the pre-shared AES key named by the target are used.
					if ( !media ) {					
						System.arraycopy(decodedTK, offset, aesIV, 0, aesIV.length);
						Logger.log("FCS Decrypt AES IV = " + Mime64.encode(aesIV));
						offset += aesIV.length;
						dataBuffer = new byte[256];
						System.arraycopy(decodedTK, offset, dataBuffer, 0, dataBuffer.length);
						Logger.log("FCS Decrypt AES Key Encrypted = " + Mime64.encode(dataBuffer));
						offset += dataBuffer.length;
						dataBuffer = deCryptRSA(dataBuffer, targetKeyVersion, noPadding);	
					} else {
						//media
						aesIV = AESIV;
						ticketKey = _aesKeyStore.get(targetKeyVersion);
						if (ticketKey == null) {
							throw new Exception("Unknonw aeskeyid: " + targetKeyVersion);
						}
						dataBuffer = ticketKey.getEncoded();
					}					
					// The signature field is 256 bytes for an RSA signature and 32 bytes for an
					// HMAC-SHA256 tag.
					int hmackeyLength = 256;
					if (hmac) {
						hmackeyLength = 32;
					}
					
					signature = new byte[hmackeyLength];
					System.arraycopy(decodedTK, offset, signature, 0, signature.length);
					Logger.log("FCS Decrypt Signature = " + Mime64.encode(signature));
					offset += signature.length;
					// The declared length decides how many ciphertext bytes are read; any bytes
					// after them are only logged, not rejected.
					int realLength = Integer.parseInt(ticketLength);
					if (realLength < decodedTK.length - offset) {
						Logger.log("FCS asymmetric decryption: extra pending character detected", 3);
					}
					
					encryptedAES = new byte[realLength];
					System.arraycopy(decodedTK, offset, encryptedAES, 0, encryptedAES.length);
					
					Logger.log("FCS Decrypt Ticket = " + Mime64.encode(encryptedAES));
					// Decryption runs before the check; if either step fails, the caller only
					// receives "Failed to decrypt".
					dataBuffer = deCryptAES(encryptedAES, dataBuffer, aesIV);
					// The verifier algorithm follows the envelope tag: SHA1withRSA for @@envelop@@
					// and SHA512withRSA for @@envelop2@.
					Signature verifier = Signature.getInstance(isOldVersion ? SIGN_ALGORITHM : SIGN_ALGORITHM2);				
					PublicKey pkey = _pubKeyStore.get(sourceKeyVersion);
					if (pkey == null) {
						throw new Exception("public key " + sourceKeyVersion + " is missing.");
					} else {
						if (hmac) {
							//hmac
							Mac mac = Mac.getInstance("HmacSHA256");
							mac.init(new javax.crypto.spec.SecretKeySpec(pkey.getEncoded(), "HmacSHA256"));
							byte[] calculatedMAC = mac.doFinal(encryptedAES);
							if (!java.util.Arrays.equals(signature, calculatedMAC)) {
								throw new Exception("encryption signature verify failed");
							}
						} else {
							verifier.initVerify(pkey);
							verifier.update(encryptedAES);
							
							if (!verifier.verify(signature)) {
								throw new Exception("encryption signature verify failed");
							}
						}
					}
					// Records which source and target keys were used, so that later calls can use
					// the same keys.
					if (context != null) {
						context.setMCSKeyName(sourceKeyVersion);
						context.setFCSKeyName(targetKeyVersion);
					}
					// inflate ticket
					return FcsXMLUtils.inflateToByteArray(dataBuffer);
				}
				// Without an envelope, the data is accepted only in mixed key mode. In that case
				// it goes through symmetric decryption, and the context is told to force the
				// symmetric key.
				if (!FcsResources.getFCSVar(ENABLE_MIXEDKEYMODE, false)) {
					throw new Exception("Envelop header not detected");
				} else {
					if (context != null) {
						context.setForceSymetricKey(true);
					}
					return FcsXMLUtils.inflateToByteArray(deCrypt(decodedTK, context));
				}
			}
		
		} catch (Exception e) {
			Logger.log(e);
			throw new Exception("Failed to decrypt");
		}
	}
	
	/**
	 * The raw key bytes, 16 on every path here, are wrapped as an AES key, and PKCS5 padding is
	 * removed on decrypt.
	 */
	private static byte[] deCryptAES(final byte[] encryptedTicket, final byte[] ticketKey,final byte[] aesIV) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec key = new SecretKeySpec(ticketKey, "AES");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(aesIV));
		return cipher.doFinal(encryptedTicket);
	}

	/**
	 * With raw RSA the output is as long as the modulus, and the AES key is its last 16 bytes; for
	 * a 256-byte block those are bytes 240 through 255.
	 */
	private static byte[] deCryptRSA(final byte[] rawAES, final String targetKeyVersion, boolean isAES) throws Exception {
		Key pkey = null;
		pkey = _privKeyStore.get(targetKeyVersion);
		if (pkey == null) {
			throw new Exception("expected private key " + targetKeyVersion + " not found");
		} else {
			String transformer = "RSA/ECB/PKCS1Padding";
			if (isAES)
				transformer = "RSA/ECB/NoPadding";
			Cipher cipher = Cipher.getInstance(transformer);
			cipher.init(Cipher.DECRYPT_MODE, pkey);
			byte[] result = cipher.doFinal(rawAES);
			if (isAES) {				
				// no padding AES key
				byte[] aesKey = new byte[16];
				System.arraycopy(result, result.length - 16, aesKey, 0, aesKey.length);
				return aesKey;
			} else {
				return result;
			}
		}
	}

	/**
	 * Returns an empty string for blank text or in symmetric mode. Otherwise it signs the text's
	 * default-charset bytes with SHA512withRSA and this server's private key, and returns the
	 * signature in Base64.
	 */
	public static String createSignature(String text) throws Exception {
		String result = "";
		if (!FcsResources.isNull(text) && !symetricEncryption) {
			Signature signature = Signature.getInstance(SIGN_ALGORITHM2);
			signature.initSign(_privKeyStore.get(getPrivateKeyAlias()));
			signature.update(text.getBytes());
			result = Mime64.encode(signature.sign());
		}
		return result;
	}

	/**
	 * Always true in symmetric mode. Otherwise it verifies against this server's own public key,
	 * which a blank url resolves to.
	 */
	public static boolean validateSignature(String signatureText, String text) throws Exception {
		return symetricEncryption ? true : validateSignature(signatureText, text, getPublicKeyAlias(""));
	}

	/**
	 * Two blank inputs count as valid, and exactly one blank input counts as invalid; only when
	 * both are present is the signature checked.
	 */
	private static boolean validateSignature(String signatureText, String text, String key) throws Exception {
		if (FcsResources.isNull(signatureText) && FcsResources.isNull(text)) {
			return true;
		} else if (FcsResources.isNull(signatureText) || FcsResources.isNull(text)) {
			return false;
		} else {
			Signature verifier = Signature.getInstance(SIGN_ALGORITHM2);
			PublicKey pkey = _pubKeyStore.get(key);
			if (pkey == null) {
				throw new Exception("public key " + key + " is missing.");
			} else {
				verifier.initVerify(pkey);
				verifier.update(text.getBytes());
				return verifier.verify(Mime64.decode(signatureText));
			}
		}

	}
	
	/**
	 * Builds a plain HTML page. In asymmetric mode it lists the key aliases and both URL mappings,
	 * and it reads all five maps, so they must be loaded.
	 */
	public static String printKeyCache() {
		StringBuffer buf = new StringBuffer();
		buf.append("<!DOCTYPE html>");
		buf.append("<html>");
		buf.append("<body>");
		buf.append("<pre>");
		if(symetricEncryption){
			buf.append("\n");
			buf.append("Asymetric encryption not enabled\n");
			buf.append("Keystore file path:" + FcsResources.getFCSVar(KEYSTOREPATH,"") + "\n");
			buf.append("Keydefine file path:" + FcsResources.getFCSVar(KEYDEFINEPATH,"") + "\n");
		}else{
			buf.append("\n");
			buf.append("Keystore file path:" + FcsResources.getFCSVar(KEYSTOREPATH,"") + "\n");
			buf.append("Keydefine file path:" + FcsResources.getFCSVar(KEYDEFINEPATH,"") + "\n");
			buf.append("\n");
			buf.append("Available public key:\n");
			for (Iterator iterator = _pubKeyStore.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				buf.append("   " + key +"\n");
			}
			buf.append("\n");
			buf.append("Available private key:\n");
			for (Iterator iterator = _privKeyStore.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				buf.append("   " + key +"\n");
				
			}
			buf.append("\n");
			buf.append("Key define:\n");
			for (String key: _keyMap.keySet()) {
				buf.append("   " + key +": "+_keyMap.get(key)+"\n");
				
			}
			buf.append("\n");
			buf.append("Available secret key:\n");
			for (Iterator iterator = _aesKeyStore.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				buf.append("   " + key +"\n");
				
			}
			buf.append("\n");
			buf.append("AES define:\n");
			for (String key: _aesMap.keySet()) {
				buf.append("   " + key +": "+_aesMap.get(key)+"\n");				
			}
		}
		buf.append("</pre>");
		buf.append("</body>");
		buf.append("</html>");
		return buf.toString();
	}

	/**
	 * Re-reads the keystore from disk and returns the Base64 of this server's certificate
	 * encoding, or an empty string when the path or password is not set.
	 */
	public static String getPublicKeyString() throws Exception {
		String keyId = FcsSecurity.getPrivateKeyAlias();
		String keyStorePath = FcsResources.getFCSVar(KEYSTOREPATH, null);
		if (keyStorePath != null && keyStoreKey != null) {
			KeyStore ks = KeyStore.getInstance(FcsSecurity.KEYSTORETYPE);

			try (FileInputStream input = new FileInputStream(keyStorePath)){
				ks.load(input, keyStoreKey.toCharArray());
			}
			Certificate cert = ks.getCertificate(keyId);
			byte[] certByte = cert.getEncoded();
			return Mime64.encode(certByte);
		}
		return "";
	}

	/**
	 * The key is put in memory first. If it replaces an identical key, the disk write is skipped;
	 * otherwise the keystore is reloaded, the certificate entry is added, and the file is saved.
	 */
	public static void addPublicKey(String keyid, String data) throws Exception {
		if (symetricEncryption)
			return;
		synchronized (keyStoreKey) {
			final ByteArrayInputStream inStream = new ByteArrayInputStream(Mime64.decode(data));
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate cert = cf.generateCertificate(inStream);
			PublicKey result = _pubKeyStore.put(keyid, cert.getPublicKey());
			if (result != null && Arrays.equals(cert.getPublicKey().getEncoded(), result.getEncoded()))
				return;
			String keyStorePath = FcsResources.getFCSVar(KEYSTOREPATH, null);
			KeyStore ks = KeyStore.getInstance(FcsSecurity.KEYSTORETYPE);
			try (FileInputStream input = new FileInputStream(keyStorePath)){
				ks.load(input, keyStoreKey.toCharArray());
			}
			ks.setCertificateEntry(keyid, cert);
			FcsKeyStore.savekeystore(keyStorePath, ks, keyStoreKey);
		}
	}

	/**
	 * Checked again under the lock, so two concurrent deletes remove the file entry only once.
	 */
	public static void delPublicKey(String keyid) throws Exception {
		if (!symetricEncryption && _pubKeyStore.get(keyid) != null) {
			synchronized (keyStoreKey) {
				if (_pubKeyStore.get(keyid) == null)
					return;
				FcsKeyStore.removeKey(FcsResources.getFCSVar(KEYSTOREPATH, null), keyid, keyStoreKey);
				_pubKeyStore.remove(keyid);
			}
		}
	}

	/**
	 * Changes only the in-memory map and leaves the keystore file as it is.
	 */
	public static void delInMemoryPublicKey(String keyid) throws Exception {
    if (!symetricEncryption && _pubKeyStore.get(keyid) != null) {
      synchronized (keyStoreKey) {
        _pubKeyStore.remove(keyid);
      }
    }
  }
	/**
	 * Adds or replaces the key in memory only, without the duplicate check or the file write that
	 * addPublicKey does.
	 */
	public static void addInMemoryPublicKey(String keyid, String data) throws Exception {
		if (symetricEncryption)
			return;
		synchronized (keyStoreKey) {
			final ByteArrayInputStream inStream = new ByteArrayInputStream(Mime64.decode(data));
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate cert = cf.generateCertificate(inStream);
			_pubKeyStore.put(keyid, cert.getPublicKey());
		}
	}

	/**
	 * Copies the map, adds the key and publishes the copy through the volatile field, so readers
	 * never see a map being changed. The keystore file is updated only when the key is new or
	 * different.
	 */
	public static void addAesKey(String keyid, String data) throws Exception {
		if (symetricEncryption)
			return;
		synchronized (keyStoreKey) {
			String keyStorePath = FcsResources.getFCSVar(KEYSTOREPATH, null);
			SecretKey sk = new SecretKeySpec(Mime64.decode(data), "AES");
			HashMap<String, SecretKey> copy = new HashMap<String, SecretKey>(_aesKeyStore);
			SecretKey result = copy.put(keyid, sk);
			_aesKeyStore = copy;
			if (result != null && Arrays.equals(sk.getEncoded(), result.getEncoded()))
				return;
			FcsKeyStore.importAESKey(keyStorePath, keyid, keyStoreKey, data);
		}
	}

	public static void delAesKey(String keyid) throws Exception {
		if (!symetricEncryption && _aesKeyStore.get(keyid) != null) {
			synchronized (keyStoreKey) {
				if (_aesKeyStore.get(keyid) == null)
					return;
				FcsKeyStore.removeKey(FcsResources.getFCSVar(KEYSTOREPATH, null), keyid, keyStoreKey);
				_aesKeyStore.remove(keyid);
			}
		}
	}

	/**
	 * Unlike addAesKey, this edits the current map in place and does not write to disk.
	 */
	public static void addInMemoryAesKey(String keyid, String data) throws Exception {
		if (symetricEncryption)
			return;
		synchronized (keyStoreKey) {
			SecretKey sk = new SecretKeySpec(Mime64.decode(data), "AES");
			_aesKeyStore.put(keyid, sk);
		}
	}
	
	public static void delInMemoryAesKey(String keyid) throws Exception {
		if (!symetricEncryption && _aesKeyStore.get(keyid) != null) {
			synchronized (keyStoreKey) {
				_aesKeyStore.remove(keyid);
			}
		}
	}
	/**
	 * Entries are stored as given, without the lowercasing or trailing-slash trimming that
	 * loadKeyCache applies to URLs and aliases.
	 */
	public static void addLocation(String url, String keyid, String aes) throws Exception {
		if (symetricEncryption)
			return;
		synchronized (keyStoreKey) {
			_keyMap.put(url, keyid);
			_aesMap.put(url, aes);
		}
	}

	public static void delLocation(String url) throws Exception {
		if (symetricEncryption)
			return;
		synchronized (keyStoreKey) {
			_keyMap.remove(url);
			_aesMap.remove(url);
		}
	}

	/**
	 * Returns this server's AES key in Base64; it needs a loaded asymmetric cache with a
	 * MYPRIVATEKEY AES entry.
	 */
	public static String getAESKey() {
		String key = _aesMap.get(FcsSecurity.MYPRIVATEKEY);
		return Mime64.encode(_aesKeyStore.get(key).getEncoded());
	}
	
	
	/**
	 * The alias is lowercased to match how the cache stores it. Returns null when no cache is
	 * loaded or the alias is unknown. The key bytes become a String through ISO-8859-1, one
	 * character per byte, so the bytes can be recovered exactly.
	 */
	public static String getSecretKey(String key) {		
		String loweredKey = key.toLowerCase();
		Logger.log("Requesting Secret Key " + loweredKey + " in map " + _aesKeyStore);
		if(_aesKeyStore == null) {
			return null;
		}
		SecretKey k = _aesKeyStore.get(loweredKey);
		if(k==null)
			return null;		
		return new String(k.getEncoded(), StandardCharsets.ISO_8859_1);
	}

	public static String getAESKeyAlias() {
		return _aesMap.get(FcsSecurity.MYPRIVATEKEY);
	}

	public static String getExtra(final String name) {
		return extras.get(name);
	}

	/**
	 * Writes to the current extras map; the next successful loadKeyCache replaces it with a new
	 * map.
	 */
	public static void setExtra(final String name, final String value) {
		extras.put(name, value);
	}

	public static String getKeyDefinePath() {
		return FcsResources.getFCSVar(KEYDEFINEPATH, null);
	}
	
	public static String getKeyStorePath() {
		return FcsResources.getFCSVar(KEYSTOREPATH, null);
	}
	/**
	 * Returns the live list from the last successful load, not a copy.
	 */
	public static List<HashMap<String, String>> getConfigs() {
		return configs;
	}

	/**
	 * Returns a live view of the URL-to-alias map's keys, so later addLocation and delLocation
	 * calls show through it.
	 */
	public static Set<String> getKnownURLs() {
		return _keyMap.keySet();
	}

}
