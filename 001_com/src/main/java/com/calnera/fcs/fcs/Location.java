package com.calnera.fcs.fcs;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Resources;
import com.calnera.fcs.common.XMLTags;
import com.calnera.jdl.bosLocationSt;
import com.calnera.jdom.Document;
import com.calnera.jdom.Element;
import com.calnera.util.MxXMLUtils;
import com.calnera.util.Security;

import java.io.StringReader;

import matrix.util.StringUtils;

/**
 * Wraps one storage location: its connection settings, an optional external file source and an
 * optional stream filter. The accessor fields are copied from a bosLocationSt by getLocationInfo.
 */
public class Location implements XMLTags {
    protected String _name;
    Element _root;

    /**
     * Creates a new instance of a location
     * @param ctx the FCSContext containing the data to execute commands
     * @param locationName the name of the location in MCS
     */
    public Location(FcsContext ctx, String locationName) throws FcsException {
	this(ctx,locationName, false);
    }

    /**
     * Creates a new instance of a location
     * @param ctx the FCSContext containing the data to execute commands
     * @param locationName the name of the location in MCS
     * @param forceExternal not used, the location is always loaded as not forced external
     */
    public Location(FcsContext ctx, 
			String locationName, 
			boolean forceExternal) throws FcsException  {
	try {
	    _name = locationName;
            // Get location from ctx
            _root = ctx.getTicket().getLocationInfo(locationName);
	    // _info is filled from the location document first, because getLocationInfo reads only
	    // _info and never _root.
	    _info = new bosLocationSt();
	    _info.locationName = MxXMLUtils.getElementValue(_root, "locationName");
	    _info.hostName = MxXMLUtils.getElementValue(_root, "hostName");
	    _info.ftpUser = MxXMLUtils.getElementValue(_root, "ftpUser");
	    String encrypted_password = MxXMLUtils.getElementValue(_root, "ftpPassword");
	    // A null or empty ftpPassword element gives an empty password. Otherwise the value is
	    // Mime64-decoded, passed through Security.deCrypt and read as UTF-8 text.
	    if (Resources.isNull(encrypted_password)) {
		_info.ftpPassword = "";
	    } else {
		_info.ftpPassword = new String(Security.deCrypt(Mime64.decode(encrypted_password)), "UTF8");
	    }

	    _info.pathName = MxXMLUtils.getElementValue(_root, "path");
	    _info.protocol = MxXMLUtils.getElementValue(_root, "protocol");
	    _info.port = MxXMLUtils.getElementValue(_root, "port");
	    _info.isExternal = MxXMLUtils.getElementValueBoolean(_root, "isExternal");
	    _info.externalClassName = MxXMLUtils.getElementValue(_root, "externalClassName");
	    _info.isExternal = MxXMLUtils.getElementValueBoolean(_root, "isExternal");
	    _info.filterImplClass = MxXMLUtils.getElementValue(_root, "filterImplClass");
	    _info.fcsURL = MxXMLUtils.getElementValue(_root, "fcsURL");
	    _info.externalParams = MxXMLUtils.getElementValue(_root, "externalParams");
	    _info.pathPrefix = MxXMLUtils.getElementValue(_root, "pathPrefix");
            // This must run last, since it copies the _info fields set above into the accessor
            // fields. isExternal stays as read from the document.
            getLocationInfo(false);
	} catch (Exception e) {
	    // Any failure here surfaces as FcsException, including XML, decoding and class-loading
	    // errors.
	    throw new FcsException(e);
	}
    }

    /**
     * Creates a new instance of a location from a bosLocationSt
     * @param info the info to create the location from
     */
    public Location(bosLocationSt info, boolean forceExternal) throws Exception {
	_name = info.locationName;
	_info = info;
	// Backslashes become forward slashes, so "C:\fcs\store" is stored as "C:/fcs/store". This
	// changes the caller's info object itself. _root is not set here, so getRoot returns null for
	// locations built this way.
	if (!Resources.isNull(info.pathName)) {
	    info.pathName = StringUtils.replace(info.pathName, "\\", "/");
        }
        getLocationInfo(forceExternal);
    }

    /**
     * Creates a new instance of a location from a bosLocationSt
     * @param info the info to create the location from
     */
    public Location(bosLocationSt info) throws Exception {
	// Only _root is built here. _name, _info and the accessor fields stay unset, so getName,
	// getPath and the other getters return null or false.
	_root = new Element("value");
	MxXMLUtils.setElementValue(_root, "locationName", info.locationName);
	MxXMLUtils.setElementValue(_root, "hostName", info.hostName);
	MxXMLUtils.setElementValue(_root, "ftpUser", info.ftpUser);
	// This is the reverse of the decoding in the FcsContext constructor. info.ftpPassword must not
	// be null, because getBytes is called on it.
	MxXMLUtils.setElementValue(_root, "ftpPassword", Mime64.encode(Security.encrypt(info.ftpPassword.getBytes("UTF8"))));

	String pathName = info.pathName;
	if (!Resources.isNull(pathName)) {
	    // Only the local copy is normalised. Unlike the other bosLocationSt constructor,
	    // info.pathName is left unchanged.
	    pathName = StringUtils.replace(pathName, "\\", "/");
        }
	MxXMLUtils.setElementValue(_root, "path", pathName);
	MxXMLUtils.setElementValue(_root, "protocol", info.protocol);
	MxXMLUtils.setElementValue(_root, "port", info.port);
	MxXMLUtils.setElementValue(_root, "isExternal", info.isExternal);
	MxXMLUtils.setElementValue(_root, "externalClassName", info.externalClassName);
	MxXMLUtils.setElementValue(_root, "isExternal", info.isExternal);
	MxXMLUtils.setElementValue(_root, "filterImplClass", info.filterImplClass);
	MxXMLUtils.setElementValue(_root, "fcsURL", info.fcsURL);
	MxXMLUtils.setElementValue(_root, "externalParams", info.externalParams);
	MxXMLUtils.setElementValue(_root, "pathPrefix", info.pathPrefix);
    }

    /**
     * Copies _info into the accessor fields, then creates and initialises the external file source
     * and the filter. Every call creates new instances, and a true forceExternal sets
     * _info.isExternal permanently.
     */
    private void getLocationInfo(boolean forceExternal)
		throws FcsException {
	try {
            Element externalParamsElement = null;
            Document externalParamsDocument;
	    _path = _info.pathName;
	    _hostName = _info.hostName;
	    _ftpUser = _info.ftpUser;
	    _ftpPassword = _info.ftpPassword;
	    _protocol = _info.protocol;
	    _port = _info.port;
	    _isSingleDir = _info.isSingleDir;
	    _url = _info.fcsURL;
	    _pathPrefix = _info.pathPrefix;

	    if (forceExternal)
		_info.isExternal = true;

	    boolean isExternal = _info.isExternal;
	    String externalClassName = _info.externalClassName;
            externalParamsDocument = null;
            // A null or empty externalParams means no document, so both the external source and
            // the filter get an empty parameter element.
            if(_info.externalParams == null || "".equals(_info.externalParams)) {
                externalParamsDocument = null;
            } else {
                externalParamsDocument = MxXMLUtils.getSAXBuilder().build(new StringReader(_info.externalParams));
            }
            if (isExternal) {
                if(externalParamsDocument != null) {
                    // Parameters are read from the externalParams child of the document root. Its
                    // implementationClass element, when present, replaces the class name from
                    // _info.
                    externalParamsElement = externalParamsDocument.getRootElement().getChild("externalParams");
                    if(externalParamsElement != null)
                        externalClassName = MxXMLUtils.getElementValue(externalParamsElement, "implementationClass");
                }
                // For an external location with no class name, ExternalFileSourceImpl is used.
                if("".equals(externalClassName))
                    externalClassName = ExternalFileSourceImpl.class.getName();
            }
            // from here, externalclassName can be either loaded from loc doc or set to default.
            if(!"".equals(externalClassName)) {
                if(externalParamsElement == null)
                    externalParamsElement = new Element("externalParams");
                // The class needs a public no-argument constructor and must implement
                // ExternalFileSource. Otherwise the error is wrapped in FcsException.
                _externalFileSource = (ExternalFileSource)Class.forName(externalClassName).newInstance();
                _externalFileSource.init(this, externalParamsElement);
            }

            // A filter is created only when filterImplClass is non-empty. Its parameters come from
            // the filterParams child of the document root, or from an empty element.
            if(_info.filterImplClass != null && ! "".equals(_info.filterImplClass)) {


                 //filter init
                Element filterParams = null;
                if(externalParamsDocument != null) {
                    filterParams = externalParamsDocument.getRootElement().getChild("filterParams");
                }
                if(filterParams == null)
                    filterParams = new Element("filterParams");
                _filter = (FCSStreamFilter)Class.forName(_info.filterImplClass).newInstance();
                if(externalParamsDocument != null) {
                    filterParams = externalParamsDocument.getRootElement().getChild("filterParams");
                }
                if(filterParams == null)
                    filterParams = new Element("filterParams");

                // init receives this location after all accessor fields are set, so the filter can
                // read them.
                _filter.init(this, filterParams);
            }
	} catch (Exception e) {
	    throw new FcsException(e);
	}
    }

    /**
     * Gets an instance of a location for a particular FCS request.
     * The location information is loaded from MCS on each call.
     */
    public static Location get(FcsContext ctx, 
			String locationName, 
			boolean forceExternal) throws Exception {

	    // A new Location is built on every call, always with forceExternal false.
	    return new Location(ctx,locationName, false);
    }



    /**
     * Gets the password used to access the location
     * @return the password used to access this location
     */
    public String getPassword() {
	return _ftpPassword;
    }

    /**
     * Gets the port of the location if it is applicable.
     * @return the port used by the protocol to access this location
     */
    public String getPort() {
	return _port;
    }

    /**
     * Gets the userName used to access the location
     * @return the userName used to access this location
     */
    public String getUserName() {
	return _ftpUser;
    }

    /**
     * Gets the hostName used to access the location
     * @return the hostname used to access this location
     */
    public String getHostName() {
	return _hostName;
    }

    /**
     * Gets the name of the location.
     * @return the name of the Location
     */
    public String getName() {
	return _name;
    }

    /**
     * Gets the full path used to access files
     * @return the full path used to access files for the location
     */
    public String getPath()  {
	return _path;
    }


    /**
     * Gets the protocol used to access this location
     * @return the protocol used to access this location
     */
    public String getProtocol()  {
	return _protocol;
    }

    /**
     * Gets the SingleDirectory property of this store
     * @return true if the store has a single directory
     */
    public boolean isSingleDirectory() {
	return _isSingleDir;
    }

    /**
     * Gets the ExternalFileSource.
     * @return the ExternalFileSource or null if this is not a
     * location managed by an external file source
     */
    public ExternalFileSource getExternalIntegration() {
	return _externalFileSource;
    }

    public FCSStreamFilter getFilter() {
        return _filter;
    }
    /**
     * Gets the FCS URL part of the store
     * @return the FcsUrl or null if not applicable
     */
    public String getURL() {
	return _url;
    }

    /**
     * Forces this location to external status
     */
    public void forceExternal() throws FcsException {
	// Reruns the full setup: new external source and filter instances are created and initialised,
	// and _path is reset from _info, discarding any setPath value.
	getLocationInfo(true);
    }

    public void setPath(String path) {
	// Changes only the accessor value. _info.pathName keeps the loaded path.
	_path = path;
    }	

    public Element getRoot() {
	   return _root;
    }

    public String getPrefix() {
	return _pathPrefix;
    }

    private ExternalFileSource _externalFileSource = null;
    private FCSStreamFilter _filter;
    bosLocationSt _info;
    private String _ftpPassword;
    private String _hostName;
    private String _ftpUser;
    private String _pathPrefix;
    private String _path;
    private boolean _isSingleDir;
    private String _url;
    private String _port;
    private String _protocol;
}
