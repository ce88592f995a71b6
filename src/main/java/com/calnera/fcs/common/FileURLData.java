/*
 * Builds and reads the payload of encrypted media URLs. On the issuing side, the value constructor
 * and setVersion feed getExportString. It serialises the fields as compact XML, or as a
 * Java-serialised list for peers older than R420, then deflates and encrypts them and builds a
 * media or mediaCAS URL under the destination. On the serving side, the (ctx, urlData) constructor
 * decrypts the argument and tries XML first, falling back to the serialised form. It then copies
 * the values into the context and its probe and enforces the security policy, plus tenant and user
 * checks for CAS URLs.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.copy.Security;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.fcs.fcs.Location;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.jasig.cas.client.validation.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The data carried by an encrypted FCS media URL.
 */
public final class FileURLData implements XMLTags {
    /**
     * Name of the query parameter that carries the encrypted payload in the generated URL.
     */
    public static final String IMAGE_ACTION_ARG = "arg";

    private String _fileName;
    private String _hashName;
    private long _size;
    private String _contextConnect;
    private boolean _debug;
    private Location _loc;
    /**
     * Set by setVersion, or to R417 by the legacy parser; getExportString reads it, so setVersion
     * must be called before exporting.
     */
    private FcsVersion version;
    private FileURLPolicy _securityPolicy;
    private String _destination;
    /**
     * Starts empty; getExportString uses it with the destination to pick key aliases for R418 and
     * later.
     */
    private String _mcsurl = "";
    private String _user;
    private String _tenant;
    private String _admtenant;
    private Map<String, String> _additionalInfo;
    private String _fileNameOverride;

    public FileURLData(FcsContext ctx, String urlData) throws Exception {
        // Reverses the URL-safe substitution getExportString applies to the XML format: "ab_c-d."
        // becomes "ab+c/d=".
        urlData = urlData.replace('_', '+').replace('-', '/').replace('.', '=');
        String xmlData = FcsSecurity.deCrypt2(urlData, ctx);
        DocumentBuilder xmlBuilder = FcsXMLUtils.newDocumentBuilder();
        try {
            Element xmlRoot = xmlBuilder.parse(new InputSource(new StringReader(xmlData))).getDocumentElement();
            Logger.log(ctx, FcsXMLUtils.toString(xmlRoot, false));
            initXML(xmlRoot);
        } catch (Exception e) {
            try {
                byte[] decrypted = FcsSecurity.deCrypt2Base(urlData, ctx);
                initLegacy(ctx, decrypted);
            } catch (Exception exc) {
                Logger.log(exc);
                Logger.log(xmlData, 4);
                throw new FcsException("FCS Invalid XML media", e);
            }
        }

        // These context and probe settings run after whichever parse path succeeded, and each URL
        // counts as one file.
        ctx.setContextConnect(_contextConnect);
        ctx.setDebug(_debug);

        ctx.getProbe().setTenant(_tenant);
        ctx.getProbe().setAdmTenant(_admtenant);
        ctx.getProbe().setUser(_user);
        ctx.getProbe().setSize(_size);
        ctx.getProbe().setNbFile(1);
        // Throws when the policy rejects the request, for example an expired URL, before any CAS
        // checks run.
        _securityPolicy.validate(ctx);

        // For CAS URLs, the request's "tenant" parameter must match the embedded tenant ignoring
        // case, and the CAS session principal must equal the embedded user exactly; either
        // mismatch gives HTTP 400.
        if (_securityPolicy.isCasEnabled()) {
            HttpServletRequest req = ctx.getRequestObject();
            String tenant = ctx.getRequestObject().getParameter("tenant");
            if (tenant == null || !tenant.equalsIgnoreCase(_tenant)) {
                throw new FcsException("Bad tenant for CAS media URL", HttpURLConnection.HTTP_BAD_REQUEST);
            }

            // getSession(true) creates a session if none exists, and the assertion is read from
            // the "_const_cas_assertion_" attribute.
            Assertion assertion = (Assertion) req.getSession(true).getAttribute("_const_cas_assertion_");
            Principal p = assertion.getPrincipal();
            String user = p.getName();
            if (user == null || !user.equals(_user)) {
                throw new FcsException("Bad user for CAS media URL", HttpURLConnection.HTTP_BAD_REQUEST);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void initXML(Element media) throws Exception {
        _fileName = FcsXMLUtils.getElementValue(media, "A");
        _hashName = FcsXMLUtils.getElementValue(media, "B");
        _size = FcsXMLUtils.getElementValueLong(media, "C");
        _contextConnect = FcsXMLUtils.getElementValue(media, "D");
        _debug = FcsXMLUtils.getElementValueBoolean(media, "E");
        _user = FcsXMLUtils.getElementValue(media, "F");
        _tenant = FcsXMLUtils.getElementValue(media, "G");
        _admtenant = FcsXMLUtils.getElementValue(media, "H");
        _fileNameOverride = FcsXMLUtils.getElementValue(media, "I");
        _loc = new Location(FcsXMLUtils.getChild(media, "value"));
        _securityPolicy = AbstractFileURLPolicy.parseXML(media);
        _additionalInfo = new HashMap<String, String>();
        Element add = FcsXMLUtils.getChild(media, "add");
        if (add != null) {
            for (Element e : (List<Element>) (List) FcsXMLUtils.getChildren(add)) {
                _additionalInfo.put(e.getNodeName(), e.getTextContent());
            }
        }
    }

    /**
     * debug is unboxed into a primitive, so it must not be null.
     */
    public FileURLData(String fileName, String hashName, Location locInfo, long size, String contextConnect,
            Boolean debug, FileURLPolicy policy, String destination, String mcsurl, String user, String tenant,
            String admtenant, Map<String, String> addInfo, String fileNameOverride) {
        this._fileName = fileName;
        this._hashName = hashName;
        this._loc = locInfo;
        this._size = size;
        this._contextConnect = contextConnect;
        this._debug = debug;
        this._securityPolicy = policy;
        this._destination = destination;
        this._mcsurl = mcsurl;
        this._user = user;
        this._tenant = tenant;
        this._admtenant = admtenant;
        this._additionalInfo = addInfo;
        this._fileNameOverride = fileNameOverride;
    }

    /**
     * Mirror of initXML: fields go under A through I, then the location and policy elements, then
     * one child of "add" per additional entry. The key is used as the tag name, so keys must be
     * valid XML element names.
     */
    protected byte[] compactXML() throws Exception {
        Document document = FcsXMLUtils.newDocumentBuilder().newDocument();
        Element media = document.createElement("media");
        document.appendChild(media);
        FcsXMLUtils.setElementValue(media, "A", _fileName);
        FcsXMLUtils.setElementValue(media, "B", _hashName);
        FcsXMLUtils.setElementValue(media, "C", _size);
        FcsXMLUtils.setElementValue(media, "D", _contextConnect);
        FcsXMLUtils.setElementValue(media, "E", _debug);
        FcsXMLUtils.setElementValue(media, "F", _user);
        FcsXMLUtils.setElementValue(media, "G", _tenant);
        FcsXMLUtils.setElementValue(media, "H", _admtenant);
        FcsXMLUtils.setElementValue(media, "I", _fileNameOverride);
        media.appendChild(_loc.convertToXMLforFCS(document, true));
        media.appendChild(_securityPolicy.exportXML(document));
        Element add = document.createElement("add");
        media.appendChild(add);
        for (Map.Entry<String, String> entry : _additionalInfo.entrySet()) {
            FcsXMLUtils.setElementValue(add, entry.getKey(), entry.getValue());
        }
        return FcsXMLUtils.toString(media, true).getBytes(StandardCharsets.UTF_8);
    }

    public String getExportString() throws Exception {
        byte[] clearData;
        // Peers strictly older than R420 get the serialised list; R420 and later get compact XML.
        // The same test later decides whether the URL-safe substitution is applied.
        if (version.IsStrictlyOlderVersionThan(FcsVersion.R420)) {
            clearData = compactSerializable();
        } else {
            clearData = compactXML();
        }
        Logger.log("FCS Encrypt raw length = " + clearData.length, 0);
        byte[] clearDataDeflate = FcsXMLUtils.deflate(clearData);
        Logger.log("FCS Encrypt deflate length = " + clearDataDeflate.length, 0);

        boolean legacyFormat = version.IsStrictlyOlderVersionThan(FcsVersion.R420);
        String arg;
        // Before R418 the deflated bytes are encrypted with Security and Mime64-encoded. From R418
        // on, encrypt2 uses public and AES key aliases chosen by destination and MCS URL, plus the
        // local private key alias.
        if (version.IsStrictlyOlderVersionThan(FcsVersion.R418)) {
            arg = Mime64.encode(Security.encrypt(clearDataDeflate));
        } else {
            String pubKey = FcsSecurity.getPublicKeyAlias(_destination, _mcsurl);
            String privateKey = FcsSecurity.getPrivateKeyAlias();
            String aesKey = FcsSecurity.getAESKeyAlias(_destination, _mcsurl);
            arg = FcsSecurity.encrypt2(clearDataDeflate, pubKey, privateKey, aesKey, true, version, null);
        }

        Logger.log("FCS Encrypt args length = " + arg.length(), 0);

        // URL-safe base64 for the XML format
        if (!legacyFormat) {
            arg = arg.replace('+', '_').replace('/', '-').replace('=', '.');
        }

        String replaced = FcsResources.encode(arg);
        Logger.log("FCS Encrypt encoded args length = " + replaced.length(), 0);

        // Example: destination "D" without CAS gives "D/media?arg=X"; with CAS it gives
        // "D/mediaCAS?arg=X&tenant=T", where X is the encoded argument and T the tenant.
        String ret = _destination + "/" + (_securityPolicy.isCasEnabled() ? "mediaCAS" : "media") + "?"
                + IMAGE_ACTION_ARG + "=" + replaced + (_securityPolicy.isCasEnabled() ? "&" + "tenant" + "=" + _tenant : "");
        Logger.log("FCS Encrypt  length = " + ret.length(), 0);

        return ret;
    }

    private byte[] compactSerializable() throws Exception {
        // List layout that initLegacy reads back: 0 file name, 1 hash name, 2 location map, 3
        // size, 4 context connect, 5 debug.
        ArrayList<Serializable> toCrypt = new ArrayList<Serializable>();

        toCrypt.add(_fileName);
        toCrypt.add(_hashName);
        toCrypt.add(getLocationInfo().exportMap());
        toCrypt.add(_size);
        toCrypt.add(_contextConnect);
        toCrypt.add(_debug);
        // Before R418 the policy appends its three legacy values at indexes 6 to 8, giving 9
        // entries, which initLegacy reads as a date policy. From R418 on, three nulls fill 6 to 8
        // and the policy map sits at index 9, giving 10 entries and the "more than 9" branch.
        if (version.IsStrictlyOlderVersionThan(FcsVersion.R418)) {
            _securityPolicy.addLegacyValue(toCrypt);
        } else {
            toCrypt.add((String) null);
            toCrypt.add((String) null);
            toCrypt.add((String) null);
            toCrypt.add(_securityPolicy.export());
        }

        ByteArrayOutputStream ostr = new ByteArrayOutputStream();
        ObjectOutputStream obj_out = new ObjectOutputStream(ostr);
        obj_out.writeObject(toCrypt);
        obj_out.flush();
        return ostr.toByteArray();
    }

    public String getFileName() {
        return _fileName;
    }

    public String getHashName() {
        return _hashName;
    }

    public Location getLocationInfo() {
        return _loc;
    }

    public long getSize() {
        return _size;
    }

    public String getContextConnect() {
        return _contextConnect;
    }

    public boolean getDebug() {
        return _debug;
    }

    public void setVersion(FcsVersion v) {
        version = v;
    }

    public long getExpiration() {
        return _securityPolicy.getExpiration();
    }

    public String getMCSUrl() {
        return _mcsurl;
    }

    /**
     * Sets the MCS URL that getExportString uses when choosing key aliases.
     */
    public void setDMCSUrl(String mcsurl) {
        _mcsurl = mcsurl;
    }

    public boolean isAttachmentMode() {
        return _securityPolicy.isAttachmentMode();
    }

    @SuppressWarnings("unchecked")
    private void initLegacy(FcsContext ctx, byte[] decryptItem) throws Exception {
        List<Serializable> info = (List<Serializable>) readLegacyData(decryptItem);
        _fileName = (String) info.get(0);
        _hashName = (String) info.get(1);
        HashMap<String, Object> locHashMap = (HashMap<String, Object>) info.get(2);
        _loc = new Location(locHashMap);
        _size = (Long) info.get(3);
        _contextConnect = (String) info.get(4);
        _debug = (Boolean) info.get(5);

        // Ten or more entries: the policy map is at index 9.
        if (info.size() > 9) {
            // new secure version
            _securityPolicy = AbstractFileURLPolicy.parseLegacy((HashMap<String, String>) info.get(9));

        } else if (info.size() > 7) {
            // Eight or nine entries mark the R417 layout. With nine, index 8 is the check time;
            // with eight, index 6 is shifted by R215TimeStampDelta. Example: index 8 = 1000 and
            // index 7 = 500 give a date policy expiring at 1500.
            version = FcsVersion.R417;
            long checktime = 0;
            if (info.size() > 8)
                checktime = (Long) info.get(8);
            else
                checktime = (Long) info.get(6) + FcsResources.R215TimeStampDelta();
            long validDuration = (Long) info.get(7);

            _securityPolicy = new FileURLDatePolicy(validDuration + checktime);
        } else {
            // Lists of eight or fewer entries carry no policy, so the default date policy applies.
            _securityPolicy = new FileURLDefaultPolicy();
        }

        // Legacy payloads carry no additional info, so this map is always empty on this path.
        _additionalInfo = new HashMap<String, String>();

        Logger.log(ctx, "{}", info);
    }

    private static Object readLegacyData(byte[] data) throws Exception {
        // Allows only the listed collection, string and number classes; "!*" rejects every other
        // class, and readObject then fails with InvalidClassException.
        ObjectInputFilter filter = ObjectInputFilter.Config.createFilter(
                "java.util.ArrayList;java.util.HashMap;java.lang.Object;java.util.Map$Entry;java.lang.String;java.lang.Long;java.lang.Boolean;java.lang.Number;!*");
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            in.setObjectInputFilter(filter);
            return in.readObject();
        }
    }

    @Override
    public String toString() {
        Document locFragment = FcsXMLUtils.newDocumentBuilder().newDocument();
        String extract = "";
        try {
            locFragment.appendChild(_loc.convertToXMLforFCS(locFragment, true));
            extract = FcsXMLUtils.toString(locFragment.getDocumentElement(), false);
        } catch (Exception e) {
            Logger.log(e);
        }

        return _fileName + " " + _hashName + " " + _size + " " + _contextConnect + " " + _debug + " " + extract + " "
                + _securityPolicy.getClass().getSimpleName() + " " + _destination + " " + _mcsurl + " " + _tenant
                + " " + _user;
    }

    /**
     * Returns the field itself, so changes made by a caller are seen by later exports.
     */
    public Map<String, String> getAdditionalInfo() {
        return _additionalInfo;
    }
    
    public String getFileNameOverride() {
    	return _fileNameOverride;
    }
}
