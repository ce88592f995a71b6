package matrix.db;

import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.copy.MxXMLUtils;
import com.calnera.jdl.bosBusinessObjectProxySt;
import com.calnera.jdl.bosReplicationCheckSt;
import org.jdom.Element;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import matrix.util.MatrixException;

/**
 * The BusinessObjectProxy class is used to encapsulate information about a file to be checked in, out,
 * lock or unlocked, for a particular Business Object and its corresponding format.
 */

public class BusinessObjectProxy implements Cloneable, Serializable
{

//defaults
    private String             _oid = "";
    /**
     * Every constructor that does not assign one of these fields leaves the default shown here.
     * Fields with no initializer stay null.
     */
    private String             _format = "";
    private String             _fileName = "";
    private String             _path = "";
    private boolean            _append = false;
    private boolean            _lockUnlock = false;
    /**
     * Kept as decimal text. getVcIndex parses it as a long and getBosBop as an int, so it must
     * hold digits only. The "0" default keeps both parses working for constructors that never set
     * it. A value above 2147483647 passes getVcIndex but throws NumberFormatException in
     * getBosBop.
     */
    private String             _vcIndex = "0";
    private String             _alternateVersion;
    private String             _comment;
    private String             _versionTag;
    private String             _hashName;
    private String             _corelationId = "";
    /**
     * Also decimal text that getFileSize parses, so the "0" default matters for constructors that
     * never set it.
     */
    private String             _size = "0";
    private String             _store;
    private String             _locationOverride = "";
    /**
     * Set only by the JDL struct constructor. getBosBop does not copy it back into a struct.
     */
    private boolean            _isReplicated;
    private String             _checksum; 

/**
 * This inner class holds information about the Business Object Proxy List passed initially to the fcs.replication.checkReplicationStatus
 * and corresponding BusinessObjectProxy List that is returned from the method call.
 * @exclude
 */

    public static final class BopInOutPair
    {

        /**
         * Both sides are built through the struct constructor, so only the fields it copies
         * survive. vcIndex, append, alternateVersion and checksum fall back to their defaults.
         */
        private BusinessObjectProxy _inBop;
        private BusinessObjectProxy _copyBop;

/**
 * Construct an object of the BopInOutPair class that holds values from the inList and copylist created by fcs.replication.checkReplicationStatus call.
 * @param inSt             Business Object Proxy instance of the inList returned by fcs.replication.checkReplicationStatus.
 * @param copySt           Business Object Proxy instance of the copylist returned by fcs.replication.checkReplicationStatus.
 */

        public BopInOutPair(bosBusinessObjectProxySt inSt, bosBusinessObjectProxySt copySt)
        {
            _inBop = new BusinessObjectProxy(inSt);
            _copyBop = new BusinessObjectProxy(copySt);
        }

/**
 * Returns the object from the inList of the checkReplicationStatus call.
 * @return Object from the inList of the checkReplicationStatus call.
 */

        public BusinessObjectProxy getInBop()
        {
            return _inBop;
        }

/**
 * Returns the corresponding object from the copyList of the checkReplicationStatus call.
 * @return Copy of the object from the copyList of the checkReplicationStatus call.
 */

        public BusinessObjectProxy getCopyBop()
        {
            return _copyBop;
        }

    }

/**
 * Constructs an object of the BusinessObjectProxy class. A business object proxy identifies a file to be used in the checkout or checkin operation.
 * Return values for these operations are also contained in a Business Object Proxy.
 * @param object          The instance of the BusinessObject for which to retrieve the file.
 * @param format          The instance of the format associated with this object.
 * @param fileName        The Java String that is the name of the file to which data is to be downloaded, or uploaded.
 * @param append          If true, then data from the file will be appended to the original file.
 * @param lockUnlock      If true, the original is locked for the duration of the checkin or checkout; if false then the original is unlocked.
 */

    public BusinessObjectProxy(BusinessObject object, Format format, String fileName, boolean append, boolean lockUnlock)
    {
        // Throws NullPointerException when object or format is null. trimPath drops any directory
        // part of fileName, so "dir/a.txt" becomes "a.txt".
        _oid = object.getObjectId();
        _format = format.getName();
        _fileName = trimPath(fileName);
        _append = append;
        _lockUnlock = lockUnlock;
    }

/**
 * Constructs an object of the BusinessObjectProxy class. A business object proxy identifies a file to be used in the checkout or checkin operation.
 * Return values for these operations are also contained in a Business Object Proxy.<BR>
 * This constructor also consists of a locationOverride parameter that is to override the default hashing algorithm of the
 * file store for storing files in a particular location.
 * @param oid               The object ID of the business object for which to retrieve the file.
 * @param format            The name of the format associated with this object.
 * @param fileName          The Java String that is the name of the file to which data is to be downloaded, or uploaded.
 * @param hashName          A String used to locate this file in the file server of the store(s).
 * @param append            If true, then data from the file will be appended to the original file.
 * @param lockUnlock        If true, the original is locked for the duration of the checkin or checkout; if false then the original is unlocked.
 * @param store             The name of the store where this file is located.
 * @param locationOverride  A String used to override the default hashing algorithm for locating this file in the file server of the store(s).
 * @param vcIndex           A String which specifies the version of the file to be checked out.
 * @param size              String representing size of the file.
 * @see   #BusinessObjectProxy(String oid,String format,String fileName,String hashName,boolean append,boolean lockUnlock,String store,String locationOverride,String vcIndex,String size,String checksum)
 */

    public BusinessObjectProxy(String oid, String format, String fileName, String hashName, boolean append, boolean lockUnlock,
                               String store, String locationOverride, String vcIndex, String size)
    {
        // Delegates with the checksum left null.
        this(oid, format, fileName, hashName, append, lockUnlock, store, locationOverride, vcIndex, size, null);
    }

/**
 * Constructs an object of the BusinessObjectProxy class. A business object proxy identifies a file to be used in the checkout or checkin operation.
 * Return values for these operations are also contained in a Business Object Proxy.
 * @param oid               Java String containing the object ID of the business object for which to sync files.
 * @param format            Java String containing the name of the format associated with this object.
 * @param append            If true, then data from the file will be appended to the original file.
 * @param lockUnlock        If true, the original is locked for the duration of the checkin or checkout; if false then the original is unlocked.
 * @exclude
 */

    public BusinessObjectProxy(String oid, String format, boolean append, boolean lockUnlock)
    {
        // fileName and path keep their empty-string defaults.
        _oid = oid;
        _format = format;
        _append = append;
        _lockUnlock = lockUnlock;
    }

/**
 * Constructs an object of the BusinessObjectProxy class. A business object proxy identifies a file to be used in the checkout or checkin operation.
 * Return values for these operations are also contained in a Business Object Proxy.
 * @param oid               The object ID of the business object for which to retrieve the file.
 * @param format            The name of the format associated with this object.
 * @param fileName          The Java String that is the name of the file to which data is to be downloaded, or uploaded.
 * @param append            If true, then data from the file will be appended to the original file.
 * @param lockUnlock        If true, the original is locked for the duration of the checkin or checkout; if false then the original is unlocked.
 */

    public BusinessObjectProxy(String oid, String format, String fileName, boolean append, boolean lockUnlock)
    {
        _oid = oid;
        _format = format;
        _fileName = trimPath(fileName);
        _append = append;
        _lockUnlock = lockUnlock;
    }

/**
 * Constructs an object of the BusinessObjectProxy class. A business object proxy identifies a file to be used in the checkout or checkin operation.
 * Return values for these operations are also contained in a Business Object Proxy.
 * @param oid               The object ID of the business object for which to retrieve the file.
 * @param fileName          The Java String that is the name of the file to which data is to be downloaded, or uploaded.
 * @param lockUnlock        If true, the original is locked for the duration of the checkin or checkout; if false then the original is unlocked.
 * @param vcIndex           A String which specifies the version of the file to be checked out.
 * @param comment           Comment about this particular version of the object.
 * @param versionTag        Describes a particular type of version state, e.g., "Baseline" or "Approved".
 */

    public BusinessObjectProxy(String oid, String fileName, boolean lockUnlock, long vcIndex, String comment, String versionTag)
    {
        _oid = oid;
        // Stored as given: unlike the constructors that take a format, this one does not pass
        // fileName through trimPath, and _format stays empty.
        _fileName = fileName;
        _lockUnlock = lockUnlock;
        // Converted to decimal text, so 3L becomes "3".
        _vcIndex = vcIndex + "";
        _comment = comment;
        _versionTag = versionTag;
    }

/**
 * Constructs an object of the BusinessObjectProxy class. A business object proxy identifies a file to be used in the checkout or checkin operation.
 * Return values for these operations are also contained in a Business Object Proxy.
 * @param oid               The object ID of the business object for which to retrieve the file.
 * @param path              The path where a file is to be downloaded.
 * @param lockUnlock        If true, the original is locked for the duration of the checkout; if false then the original is unlocked.
 * @param versionSpec       A String "vcIndex@alternateVersion" which specifies the version of the file to be checked out.
 */

    public BusinessObjectProxy(String oid, String path, boolean lockUnlock, String versionSpec)
    {
        _oid = oid;
        _path = path;
        _lockUnlock = lockUnlock;

        // Split at the first '@'. "2@B" gives vcIndex "2" and alternateVersion "B", while "2"
        // gives vcIndex "2" with alternateVersion left null. A spec starting with '@' yields an
        // empty vcIndex that getVcIndex cannot parse. A null versionSpec throws
        // NullPointerException.
        int pos = versionSpec.indexOf('@');
        if (pos > -1) _vcIndex = versionSpec.substring(0, pos);
        else _vcIndex = versionSpec;

        if (pos > -1) _alternateVersion = versionSpec.substring(pos + 1);
    }

/**
 * Constructs an object of the BusinessObjectProxy class. A business object proxy identifies a file to be used in the checkout or checkin operation.
 * Return values for these operations are also contained in a Business Object Proxy.
 * @param oid               The object ID of the business object for which to retrieve or sync file.
 * @param path              The path where a file is to be downloaded.
 * @param lockUnlock        If true, the original is locked for the duration of the checkout; if false then the original is unlocked.
 * @param vcIndex           Long holding the version index of the file to be synced.
 * @param alternateVersion  A String which specifies the version of the file to be synced.
 * @see #BusinessObjectProxy(String oid,String path,boolean lockUnlock,String fileName,long vcIndex,String alternateVersion)
 */

    public BusinessObjectProxy(String oid, String path, boolean lockUnlock, long vcIndex, String alternateVersion)
    {
        _oid = oid;
        _path = path;
        _lockUnlock = lockUnlock;
        _vcIndex = vcIndex + "";
        _alternateVersion = alternateVersion;
    }

/**
 * Constructs an object of the BusinessObjectProxy class. A business object proxy identifies a file to be used in the checkout or checkin operation.
 * Return values for these operations are also contained in a Business Object Proxy.
 * @param oid               The object ID of the business object for which to retrieve or sync file.
 * @param path              The path where a file is to be downloaded.
 * @param lockUnlock        If true, the original is locked for the duration of the checkout; if false then the original is unlocked.
 * @param fileName          The name to use for the synced file; if this has zero length, then the available name from Matrix will be used.
 * @param vcIndex           Long holding the version index of the file to be synced.
 * @param alternateVersion  A String which specifies the version of the file to be synced.
 */

    public BusinessObjectProxy(String oid, String path, boolean lockUnlock, String fileName, long vcIndex, String alternateVersion)
    {
        _oid = oid;
        _path = path;
        _lockUnlock = lockUnlock;
        _vcIndex = vcIndex + "";
        _alternateVersion = alternateVersion;
        // Stored without trimPath, and an empty name passes through unchanged.
        _fileName = fileName;
    }

/**
 * Constructs an object of the BusinessObjectProxy class. A business object proxy identifies a file to be used in the checkout or checkin operation.
 * Return values for these operations are also contained in a Business Object Proxy.
 * @param oid               The object ID of the business object for which to retrieve the file.
 * @param format            The name of the format associated with this object.
 * @param fileName          The Java String that is the name of the file to which data is to be downloaded, or uploaded.
 * @param path              The path where a file is to be downloaded.
 * @param append            If true, then data from the file will be appended to the original file.
 * @param lockUnlock        If true, the original is locked for the duration of the checkout; if false then the original is unlocked.
 */

    public BusinessObjectProxy(String oid, String format, String fileName, String path, boolean append, boolean lockUnlock)
    {
        _oid = oid;
        _format = format;
        _fileName = trimPath(fileName);
        _path = path;
        _append = append;
        _lockUnlock = lockUnlock;
    }

/**
* Constructs an object of the BusinessObjectProxy class. This contructor allows fileStore
* administrators and developers to use BusinessObjectProxy for load testing of the fileStoreServer.
 *<p>
 * @param oid               The oid of the Business object which this will be contected to.
 * @param format            Format of the file.
 * @param fileName          Name to be given to this file after it is uploaded to Matrix.
*/

    public BusinessObjectProxy(String oid, String format, String fileName)
    {
        _oid = oid;
        _format = format;
        _fileName = trimPath(fileName);
    }

/**
* Constructs an object of the BusinessObjectProxy class and initializes it based on XML data received
* from the web service request.
*
* param element            XML representing this BusinessObjectProxy.
*/

    public BusinessObjectProxy(Element element)
    {
        // Tag names must match those written by getRoot, including "alternativeVersion" and
        // "corelation", which differ from the field names. After a round trip through XML
        // _isReplicated is false.
        _oid = MxXMLUtils.getElementValue(element, "oid");
        _format = MxXMLUtils.getElementValue(element, "format");
        _fileName = MxXMLUtils.getElementValue(element, "fileName", true);
        _path = MxXMLUtils.getElementValue(element, "path");
        _append = MxXMLUtils.getElementValueBoolean(element, "append");
        _lockUnlock = MxXMLUtils.getElementValueBoolean(element, "lockUnlock");
        _vcIndex = MxXMLUtils.getElementValue(element, "vcIndex");
        _alternateVersion = MxXMLUtils.getElementValue(element, "alternativeVersion");
        _comment = MxXMLUtils.getElementValue(element, "comment");
        _versionTag = MxXMLUtils.getElementValue(element, "versionTag");
        _hashName = MxXMLUtils.getElementValue(element, "hashName");
        _size = MxXMLUtils.getElementValue(element, "size");
        _store = MxXMLUtils.getElementValue(element, "store");
        _locationOverride = MxXMLUtils.getElementValue(element, "locationOverride");
        _corelationId = MxXMLUtils.getElementValue(element, "corelation");
        _checksum = MxXMLUtils.getElementValue(element, "checksum");

    }

    /**
     * Copies only these struct fields, so vcIndex stays "0", append stays false, and checksum and
     * alternateVersion stay null. This is the only place _isReplicated is set.
     */
    public BusinessObjectProxy(bosBusinessObjectProxySt source)
    {
        _fileName = source.fileName;
        _format = source.format;
        _oid = source.objectid;
        _lockUnlock = source.lock;
        _store = source.store;
        _locationOverride = source.locationOverride;
        _size = source.size;
        _hashName = source.hashName;
        _isReplicated = source.isReplicated;

    }

/**
 * Constructs an object of the BusinessObjectProxy class. A business object proxy identifies a file to be used in the checkout or checkin operation.
 * Return values for these operations are also contained in a Business Object Proxy.
 * @param oid               The object ID of the business object for which to retrieve the file.
 * @param format            The name of the format associated with this object.
 * @param fileName          The Java String that is the name of the file to which data is to be downloaded, or uploaded.
 * @param hashName          A String used to locate this file in the file server of the store(s).
 * @param append            If true, then data from the file will be appended to the original file.
 * @param lockUnlock        If true, the original is locked for the duration of the checkin or checkout; if false then the original is unlocked.
 * @param store             The name of the store where this file is located.
 * @param locationOverride  A String used to override the default hashing algorithm for locating this file in the file server of the store(s).
 * @param vcIndex           A String which specifies the version of the file to be checked out.
 * @param size              String representing size of the file.
 * @param checksum          String representing standard Java checksum of the file.
 */

    public BusinessObjectProxy(String oid,
                               String format,
                               String fileName,
                               String hashName,
                               boolean append,
                               boolean lockUnlock,
                               String store,
                               String locationOverride,
                               String vcIndex,
                               String size,
                               String checksum)
    {
        _oid = oid;
        _format = format;
        _fileName = fileName;
        _hashName = hashName;
        _append = append;
        _lockUnlock = lockUnlock;
        _store = store;
        _locationOverride = locationOverride;
        _vcIndex = vcIndex == null ? "0" : vcIndex;
        _size = size;
        _checksum = checksum;
    }

/**
 * Access the XML root element for this bop.
 * @return <code>root</code> XML root of this document.
 */

    public Element getRoot()
    {
        // Each proxy becomes a "bop" element that getBopList reads back through the Element
        // constructor. A tag added here needs a matching read there.
        Element root = new Element("bop");
        MxXMLUtils.setElementValue(root, "oid", _oid);
        MxXMLUtils.setElementValue(root, "format", _format);
        MxXMLUtils.setElementValue(root, "fileName", _fileName);
        MxXMLUtils.setElementValue(root, "path", _path);
        MxXMLUtils.setElementValue(root, "append", _append);
        MxXMLUtils.setElementValue(root, "lockUnlock", _lockUnlock);
        MxXMLUtils.setElementValue(root, "vcIndex", _vcIndex);
        MxXMLUtils.setElementValue(root, "alternativeVersion", _alternateVersion);
        MxXMLUtils.setElementValue(root, "comment", _comment);
        MxXMLUtils.setElementValue(root, "versionTag", _versionTag);
        MxXMLUtils.setElementValue(root, "hashName", _hashName);
        MxXMLUtils.setElementValue(root, "size", _size);
        MxXMLUtils.setElementValue(root, "store", _store);
        MxXMLUtils.setElementValue(root, "locationOverride", _locationOverride);
        MxXMLUtils.setElementValue(root, "corelation", _corelationId);
        MxXMLUtils.setElementValue(root, "checksum", _checksum);
        return root;
    }

/**
 * Returns the OID of the Business Object
 * @return Object ID of Business Object.
 */

    public String getOID()
    {
        return (_oid);
    }

/**
 * Returns the Name of the Format of the Business Object.
 * @return Name of the format of the Business Object from which the file is to be checked in or checkout.
 */

    public String getFormat()
    {
        return (_format);
    }

/**
 * Returns the name of the file associated with this business object.
 * @return Java String that is the name of file associated with the format of the business object
 *         that will be checked in or checked out during the checkin or checkout process.
 */

    public String getFileName()
    {
        return (_fileName);
    }

/**
 * @return Returns the corelationID of the BusinessObjectProxy. <BR><BR>
 * <b>Note:</b><BR>
 *         A corelationID is associated with a BusinessObjectproxy by the Matrix FileStore server, in order to maintain an
 *         uniquely identified link between corresponding Business Object Proxies in the effort of supporting replication.
 * @return String Unique corelationID associated with this BusinessObjectProxy.
 */

    public String getCorelationID()
    {
        return _corelationId;
    }

/**
 * @return Returns the checksum of the BusinessObjectProxy, if one was set.  Note that this is not guaranteed to be set.
 */

    public String getChecksum()
    {
        return _checksum;
    }

/**
 * @param checksum                 String representing the BusinessObject's checksum.  MD5 is recommended, but anything is acceptable.
 */

    public void setChecksum(String checksum)
    {
        _checksum = checksum;
    }

/**
 * Returns the Java Boolean of the append mode of this business object.
 * @return Java Boolean value of the appendMode attribute of the business object. If true, files will be appended.
 */

    public boolean isAppend()
    {
        return _append;
    }

/**
 * Returns the Java Boolean of the lock mode of this business object.
 * @return Java Boolean value of the lock mode of of the business object.
 *         If true, then the original file is locked for the duration of the checkin or check out action.
 */

    public boolean isLockUnlock()
    {
        return _lockUnlock;
    }

/**
 * Returns the String path of the downloaded file of the business object.
 * @return String path of the downloaded file of the business object.
 */

    public String getPath()
    {
        return (_path);
    }

/**
 * Returns the version control index of the caller of the getVcIndex method.
 * It uniquely identifies a version of a particular object.
 * @return Version control index of the caller of the getVcIndex method. It uniquely identifies a version of a particular object in the Matrix System.
 */

    public long getVcIndex()
    {
        // Throws NumberFormatException when _vcIndex is null or not a valid long.
        return new Long(_vcIndex);
    }

/**
 * Returns the version number as defined by the caller as a string.
 * @return A String which specifies the alternate version of the file to be checked out.
 */

    public String getAlternateVersion()
    {
        return _alternateVersion;
    }

/**
 * Returns the comment of the caller of this method.
 * The comment identifies a particular version of an object in the Matrix system. It is not necessary.
 * @return The comment of the caller of this method. The comment is not necessary.
 */

    public String getComment()
    {
        return _comment;
    }

/**
 * Returns the version's tag of the caller of this method.
 * The tag identifies a version state of an Object. It is not necessary.
 * @return The version's tag of the caller of this method.
 *         An example would be "Baseline" or "Approved"
 */

    public String getVersionTag()
    {
        return _versionTag;
    }

/**
 * @exclude
 */

    private String trimPath(String str)
    {
        // Keeps only the text after the last '/' or '\\', whichever comes later, so both
        // separators are handled. "C:\\in/a.txt" gives "a.txt", "dir/" gives an empty string, and
        // null is returned unchanged.
        String result = str;
        if (null != result)
        {
            int pos1 = result.lastIndexOf('/');
            int pos2 = result.lastIndexOf('\\');
            int pos = Math.max(pos1, pos2);
            if (pos > -1) result = result.substring(pos + 1);
        }
        return result;
    }

/**
 * Sets the hashName given by the File Store Server.
 * This method is one of the most important methods in allowing the file store server to support replication between business object files in the stores.
 * @exclude
 */

    public void setHashName(String hashName)
    {
        _hashName = hashName;
    }

/**
 * Sets the CorelationID given by the File Store Server.
 * This method is one of the most important methods in allowing the file store server to support replication between business object files in the stores.
 * @exclude
 */

    public void setCorelationID(String corelationID)
    {
        _corelationId = corelationID;
    }

/**
 * Returns the hashName holding the name of the file in the FileServer of the corresponding store.
 * @return HashName of this bop's file in the FileServer.
 */

    public String getHashName()
    {
        return _hashName;
    }

/**
 * Sets the size of the BusinessObjectProxy (in bytes).
 * @param size             The size of this BusinessObjectProxy in bytes.
 */

    public void setSize(long size)
    {
        // Stored as decimal text, so 1024 becomes "1024", for getFileSize to parse back.
        _size = size + "";
    }

/**
 * Returns the size of this BusinessObjectProxy if one has been set.
 * Note: that this does not query the File Store Server, but returns the value held by this object.
 * This value is not guaranteed to be a correct value.
 * @return Long size of this BusinessObjectProxy.
 */

    public long getFileSize()
    {
        // Throws NumberFormatException when _size is null or not a long. The struct and XML
        // constructors copy it without checking.
        return new Long(_size);
    }

/**
 * Returns the locationOverride of this BusinessObjectProxy.
 * A locationOverride is an override of the stores hashing algorithm as to where to place a certain file,
 * and is useful for selecting a syncBand to be used.
 * @return LocationOverride of this BusinessObjectProxy if one exists. Returns empty String otherwise.
 * @see #getStore()
 */

    public String getLocationOverride()
    {
        return _locationOverride;
    }

/**
 * Returns the name of the Store for this BusinessObjectProxy overriding the default Store.
 * StoreName is used by many methods to be able to determine which store to replicate, check in or check out files.
 * @return String Name of the Store.
 * @see #getLocationOverride()
 */

    public String getStore()
    {
        return _store;
    }

    /**
     * This method sets the path for the receivedPath variable.  This variable holds where files should be downloaded.
     * @param receivedPath          String holding the path to where a file should be downloaded.
     */
    public void setPath(String receivedPath)
    {
        _path = receivedPath;
    }

/**
 * This method sets the name of the store.  This name is to override the default store.
 * @param receivedStore                The name of the store where files are to be located.
 * @exclude
 */
    public void setStore(String receivedStore)
    {
        _store = receivedStore;
    }

/**
 * This method sets locationOverride. The locationOverride is an override of the
 * hashing algorithm to determine where to place a certain syncBand.
 * @param receivedLocation            The locationOverride to be used.
 * @exclude
 */

    public void setLocationOverride(String receivedLocation)
    {
        _locationOverride = receivedLocation;
    }


/**
 * Provides a String representation of this BusinessObjectProxy.
 * @return String representing the content of this BusinessObjectProxy.
 */

    @Override
    public String toString()
    {
        return "OID:" + _oid + " FileName:" + _fileName + " Format:" + _format + " Store(Overide):" + _store + " Location(override):" +
               _locationOverride + " CorelationID:" + _corelationId;
    }

    static public ArrayList<BusinessObjectProxy> getBopList(Element parent)
    {
        // Every child is taken as a proxy whatever its tag, and list order is kept.
        List list = parent.getChildren();
        ArrayList<BusinessObjectProxy> bopList = new ArrayList<BusinessObjectProxy>(list.size());
        for (int index = 0; index < list.size(); index++) bopList.add(new BusinessObjectProxy((Element) list.get(index)));
        return bopList;
    }

    static public Element getBopElement(String name, List<BusinessObjectProxy> bopList)
    {
        // Wraps each proxy's getRoot element under one element named name, the shape getBopList
        // reads back.
        Element element = new Element(name);
        for (int index = 0; index < bopList.size(); index++)
        {
            element.addContent((bopList.get(index)).getRoot());
        }
        return element;
    }

    /**
     * Converts a <code>BusinessObjectProxy</code> to a <code>bosBusinessObjectProxySt</code> for
     * use in JDL.
     *
     * @return the <code>bosBusinessObjectProxySt</code> holding this proxy's values
     */
    public bosBusinessObjectProxySt getBosBop()
    {
        bosBusinessObjectProxySt bos = new bosBusinessObjectProxySt();
        bos.fileName = _fileName;
        bos.lock = _lockUnlock;
        bos.objectid = _oid;
        bos.format = _format;
        bos.store = _store;
        bos.locationOverride = _locationOverride;
        // Parsed as an int although getVcIndex accepts a long, so a non-numeric or
        // out-of-int-range _vcIndex throws NumberFormatException here.
        bos.vcIndex = new Integer(_vcIndex);
        bos.append = _append;
        bos.hashName = _hashName;
        bos.size = _size;
        bos.alternativeVersion = _alternateVersion;
        bos.checksum = _checksum;
        return bos;
    }

    public static Map<String, List<BopInOutPair>> checkAndGroupReplicationList(Context context, List<BusinessObjectProxy> copyList, String override)
        throws RemoteException, MatrixException, Exception
    {
        // All three flags are false: no duplicate marking, checkAll off and no fast sync.
        return checkAndGroupReplicationList(context, copyList, override, false, false, false);
    }

/**
 * This method executes Check Replication Status and then groups them by override.
 * @param context         Context of caller.
 * @param copyList        Initial List of BusinessObjectProxy's to check for.
 * @param override        Optional override, e.g., a syncband.
 * @return Map with override to BO List pair.
 * @exception RemoteException Signals a RMI exception.
 * @exception MatrixException Signals a Matrix exception.
 */

    public static Map<String, List<BopInOutPair>> checkAndGroupReplicationList(Context context, List<BusinessObjectProxy> copyList, String override, boolean markReplicated,
                                                                        boolean checkAll, boolean allowFastSync) throws RemoteException, MatrixException, Exception
    {
        // Filter out incremental versions
        ArrayList<bosBusinessObjectProxySt> tmpCopyList = new ArrayList<bosBusinessObjectProxySt>();
        // Only entries with vcIndex 0 are sent; the rest are dropped and never appear in the
        // result. getVcIndex throws if an entry's vcIndex is not numeric.
        for (int index = 0; index < copyList.size(); index++)
        {
            BusinessObjectProxy bop = copyList.get(index);
            if (bop.getVcIndex() == 0)
            {
                // Changes the caller's own proxies: each kept entry takes the override before
                // conversion. A null or empty override leaves each entry's locationOverride as it
                // was.
                if (override != null && override.length() > 0) bop.setLocationOverride(override);
                tmpCopyList.add(bop.getBosBop());
            }
        }

        bosBusinessObjectProxySt[] boList = (bosBusinessObjectProxySt[])tmpCopyList.toArray(new bosBusinessObjectProxySt[tmpCopyList.size()]);

        Map<String, List<BopInOutPair>> groups = new HashMap<String, List<BopInOutPair>>();

        // Fast sync yields no groups
        if (allowFastSync && (!CommonFunctions.inTransaction(context) || !CommonFunctions.inUpdateTransaction(context)))
        {
            (context.getInterface().allocBusinessObjectFile(context.getSession(), "")).fastSync(boList);
            // Reached when fast sync is allowed and the context is not in an update transaction.
            // The map is empty, so a caller cannot tell this case from a list with nothing to
            // replicate.
            return groups;
        }

        // The loops below index inList and copyList2 together. They rely on both arrays having the
        // same length and matching entries at each position.
        bosReplicationCheckSt replicationCheck = (context.getInterface().allocBusinessObjectFile(context.getSession(), "")).checkReplicationStatus(boList, checkAll);
        bosBusinessObjectProxySt[] inList = replicationCheck.inList;
        bosBusinessObjectProxySt[] copyList2 = replicationCheck.copyList;

        if (markReplicated)
        {
            // Determine if this is a synchronization; use hashes to say who needs it
            HashMap<String, Boolean> uniqueCopies = new HashMap<String, Boolean>();
            for (int index = 0; index < inList.length; index++)
            {
                // The key joins store, locationOverride and hashName. The first entry with a given
                // key stays unmarked, and every later entry with the same key is marked replicated
                // in both arrays.
                String hashIdentifier = inList[index].store + inList[index].locationOverride + inList[index].hashName;
                Boolean token = uniqueCopies.get(hashIdentifier);
                if (token == null) uniqueCopies.put(hashIdentifier, true);
                else
                {
                    inList[index].isReplicated = true;
                    copyList2[index].isReplicated = true;
                }
            }
        }

        // Clear hashNames and sort files into groups by locationOverride
        for (int index = 0; index < inList.length; index++)
        {
            // Cleared on the in entries only, before wrapping, so each pair's in proxy carries an
            // empty hashName while the copy proxy keeps its own.
            inList[index].hashName = "";
            // Reuses the override parameter as the grouping key. Groups follow the
            // locationOverride returned on each copy entry, not the value passed in, and a null
            // value becomes a null HashMap key.
            override = copyList2[index].locationOverride;
            List<BopInOutPair> bopInOutPairList = groups.get(override);
            if (bopInOutPairList == null)
            {
                bopInOutPairList = new ArrayList<BopInOutPair>();
                groups.put(override, bopInOutPairList);
            }
            bopInOutPairList.add(new BopInOutPair(inList[index], copyList2[index]));
        }
        return groups;
    }

    /**
     * Each group keeps srcList order, but the order of keys in the HashMap is unspecified. A null
     * store or locationOverride is grouped under the null key.
     */
    public static HashMap<String, ArrayList<BusinessObjectProxy>> groupByIdentifier(ArrayList<BusinessObjectProxy> srcList, boolean groupByStore)
    {
        // Organize by store or locationOverride
        HashMap<String, ArrayList<BusinessObjectProxy>> bosByIdentifier = new HashMap<String, ArrayList<BusinessObjectProxy>>();
        for (int index = 0; index < srcList.size(); index++)
        {
            BusinessObjectProxy bos = srcList.get(index);

            String identifier = groupByStore ? bos.getStore() : bos.getLocationOverride();
            ArrayList<BusinessObjectProxy> bosList = bosByIdentifier.get(identifier);
            if (bosList == null)
            {
                bosList = new ArrayList<BusinessObjectProxy>();
                bosByIdentifier.put(identifier, bosList);
            }
            bosList.add(bos);
        }
        return bosByIdentifier;
    }

/**
 * Overload Object.clone(). Implementation in Object makes a shallow copy of the class, which is adequate for this class.
 * <p>
 * @see java.lang.Object#clone()
 * @throws CloneNotSupportedException
 */

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        // A shallow copy is enough because every field is a String or a boolean, and Strings are
        // immutable.
        return super.clone();
    }

/**
 * Overload Object.equals().  Implementation in Object is not adequate for this class.
 * <p>
 * @see java.lang.Object#equals(Object obj)
 * @param obj Object to be compared for equality.
 * @return True if obj is equivalent key, false otherwise.
 */

    @Override
    public boolean equals(Object obj)
    {
        // Only oid, fileName, format, store and locationOverride are compared; path, vcIndex,
        // size, hashName and the flags do not affect equality. Any object that is not a proxy
        // gives false through the caught ClassCastException.
        if (obj == null) return false;
        try
        {
            BusinessObjectProxy bop = (BusinessObjectProxy)obj;

            return ( Objects.equals(_oid, bop._oid) &&
                     Objects.equals(_fileName, bop._fileName) &&
                     Objects.equals(_format, bop._format) &&
                     Objects.equals(_store, bop._store) &&
                     Objects.equals(_locationOverride, bop._locationOverride) );
        }
        catch (ClassCastException ex)
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_oid, _fileName, _format, _store, _locationOverride);
    }

/**
 * True when this BusinessObjectProxy is marked as replicated.
 *
 * @return <code>boolean</code> whether this instance is replicated
 */

    public boolean isReplicated()
    {
        return _isReplicated;
    }


    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 6524970464025510318L;
}
