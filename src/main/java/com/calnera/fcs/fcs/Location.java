/*
 * Holds the settings of one storage location and moves them between three forms: a flat map, an
 * XML element and plain constructor arguments. The FTP password is kept readable in memory; it is
 * encrypted and Mime64-encoded whenever it is written out, and decoded and decrypted whenever it
 * is read in. Paths are normalized to forward slashes on the way in and on the way out. Only the
 * XML constructor runs initClasses, which builds the external file source and the stream filter by
 * reflection from the configured class names.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.XMLTags;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.copy.Security;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class Location implements XMLTags{
	
	private String name;
	private String storename;
	private String hostName;
	private String ftpUser;
	private String ftpPassword;
	private String path;
	private String protocol;
	private String port;
	private boolean isExternal;
	private String externalClassName;
	private ExternalFileSource externalFileSource = null;

	private String filterImplClass;
	private FCSStreamFilter filter;
	private String externalParams; 

	private String url;
	private List<String> pathPrefix;
	private boolean isFileInFile;
	private boolean checksum;
	private boolean checksumwarnonly;

	@Deprecated
	private boolean isReplicated;
	@Deprecated
	private String replicationTrigger;
	@Deprecated
	private String deleteTrigger;

	/**
	 * Writes the keys that the map constructor reads back, so export followed by new Location(map)
	 * restores these fields; url, pathPrefix and the checksum flags are not part of the map. An
	 * empty or null password is exported as an empty string.
	 */
	public HashMap<String, Object> exportMap() throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("locationName", name);
		map.put("storeName", storename);
		map.put("hostName", hostName);
		map.put("ftpUser", ftpUser);
		String passwd = "";
		if(!FcsResources.isNull(ftpPassword)){
			byte[] enc = Security.encrypt(ftpPassword.getBytes(StandardCharsets.UTF_8));
			passwd = Mime64.encode(enc);
		}
		map.put("ftpPassword", passwd);
		String tmpPath = path;
		// always translate to url based path
		if(!FcsResources.isNull(tmpPath))
			tmpPath = tmpPath.replace("\\", "/");
		map.put("pathName", tmpPath);
		map.put("protocol", protocol);
		map.put("port", port);
		map.put("isExternal", isExternal);
		map.put("externalClassName", externalClassName);

		map.put("filterImplClass", filterImplClass);
		map.put("externalParams", externalParams);
		map.put("isFileInFile", isFileInFile);

		return map;
	}
	
	/**
	 * The map must carry isExternal as a Boolean, since the cast unboxes it directly; a missing
	 * isFileInFile instead defaults to false. No classes are instantiated here, so the external
	 * source and the filter stay null until initClasses is called.
	 */
	public Location(HashMap<String, Object> vals) throws Exception {
		this.name = (String) vals.get("locationName");
		this.storename = (String) vals.get("storeName");
		this.hostName = (String) vals.get("hostName");
		this.ftpUser = (String) vals.get("ftpUser");
		if(FcsResources.isNull((String) vals.get("ftpPassword"))){
			this.ftpPassword = "";
		} else {
			byte[] b = Mime64.decode((String) vals.get("ftpPassword"));
			this.ftpPassword = new String(Security.deCrypt(b), StandardCharsets.UTF_8);
		}
		this.path = (String) vals.get("pathName");
		if(!FcsResources.isNull(path))
			this.path = this.path.replace("\\", "/");
		this.protocol = (String) vals.get("protocol");
		this.port = (String) vals.get("port");
		this.isExternal = (Boolean) vals.get("isExternal");
		this.externalClassName = (String) vals.get("externalClassName");

		this.filterImplClass = (String) vals.get("filterImplClass");
		this.externalParams = (String) vals.get("externalParams");
		this.isFileInFile = (vals.get("isFileInFile") == null) ? false : (Boolean) vals.get("isFileInFile");
		
	}

	/**
	 * Leaves the host, FTP fields, flags and class names unset. The prefix string is split on
	 * commas, so "a,b" gives [a, b], while a null or empty prefix gives a list holding one empty
	 * string; the list comes from Arrays.asList and so has a fixed size.
	 */
	public Location(String name, String storename, String path, String protocol,String url,String externalParams,String prefix) throws FcsException{
		this.name = name;
		this.storename = storename;
		this.path = path;
		if(!FcsResources.isNull(path))
			this.path = this.path.replace("\\", "/");
		this.protocol = protocol;
		this.url = url;
		this.externalParams = externalParams;
		
		if (null == prefix) {
			prefix = "";
		}
		pathPrefix = Arrays.asList(prefix.split(","));
	}

	/**
	 * Reads the element names that convertToXMLforFCS writes, including path and fcsURL. Each
	 * pathPrefix child adds one trimmed entry, so no children gives an empty list. Reflection is
	 * set up at the end, after externalParams, isExternal and both class names are known, and any
	 * failure comes out wrapped in an FcsException.
	 */
	public Location(Element xobject) throws FcsException{
		try{
			name = FcsXMLUtils.getElementValue(xobject, "locationName");
			storename = FcsXMLUtils.getElementValue(xobject, "storeName");
			hostName = FcsXMLUtils.getElementValue(xobject, "hostName");
			ftpUser = FcsXMLUtils.getElementValue(xobject, "ftpUser");
			ftpPassword = FcsXMLUtils.getElementValue(xobject, "ftpPassword");
			if(FcsResources.isNull(ftpPassword)){
				ftpPassword = "";
			} else {
				byte[] b = Mime64.decode(ftpPassword);
				ftpPassword = new String(Security.deCrypt(b), StandardCharsets.UTF_8);
			}

			path = FcsXMLUtils.getElementValue(xobject, "path");
			if(!FcsResources.isNull(path))
				path = path.replace("\\", "/");
			protocol = FcsXMLUtils.getElementValue(xobject, "protocol");
			isFileInFile = FcsXMLUtils.getElementValueBoolean(xobject, "isFileInFile");
			port = FcsXMLUtils.getElementValue(xobject, "port");
			externalClassName = FcsXMLUtils.getElementValue(xobject, "externalClassName");
			isExternal = FcsXMLUtils.getElementValueBoolean(xobject, "isExternal");

			filterImplClass = FcsXMLUtils.getElementValue(xobject, "filterImplClass");
			url = FcsXMLUtils.getElementValue(xobject, "fcsURL");
			externalParams  = FcsXMLUtils.getElementValue(xobject, "externalParams");

			List<Element> content = FcsXMLUtils.getChildren(xobject, "pathPrefix");
			pathPrefix = new ArrayList<>(content.size());
			for (Element e : content) {
				pathPrefix.add(e.getTextContent().trim());
			}
			checksum = FcsXMLUtils.getElementValueBoolean(xobject, "checksum");
			checksumwarnonly = FcsXMLUtils.getElementValueBoolean(xobject, "checksumwarnonly");

			initClasses();
		} catch(Exception exp){
			throw new FcsException(exp);
		} 
	}
	
	/**
	 * externalParams is parsed as an XML document only when it is non-empty. For an external
	 * location that document may replace externalClassName with the implementationClass value
	 * found under its externalParams element. That value must be resolved before the class is
	 * loaded. Each named class must be a subtype of the expected interface and have a no-argument
	 * constructor, and it receives this Location in init. The filter receives the filterParams
	 * element from the document, or a fresh empty element when there is none, so init never sees
	 * null.
	 */
	public void initClasses() throws FcsException {
		DocumentBuilder db;
		try {
			db = FcsXMLUtils.newDocumentBuilder();
			Element extParam = null;
			Element filterParam = null;
			Document doc = null;
			if (!FcsResources.isNull(externalParams)) {
				doc = db.parse(new InputSource(new StringReader(externalParams)));
			}
			if (isExternal && doc!= null) {				
				extParam = FcsXMLUtils.getChild(doc.getDocumentElement(), "externalParams");
				if (extParam != null) {
					externalClassName = FcsXMLUtils.getElementValue(extParam, "implementationClass");					
				}
			}
			if (!FcsResources.isNull(externalClassName)) {
				if (extParam == null && doc == null) {
					doc = db.newDocument();
					doc.appendChild(doc.createElement("externalParams"));
				}
				externalFileSource = (ExternalFileSource) Class
						.forName(externalClassName)
						.asSubclass(ExternalFileSource.class)
						.getDeclaredConstructor().newInstance();
				externalFileSource.init(this);				
			}
			if (!FcsResources.isNull(filterImplClass)) {			
				if (doc != null) {
					filterParam = FcsXMLUtils.getChild(doc.getDocumentElement(), "filterParams");
				}							
				if (filterParam == null) {
					filterParam = db.newDocument().createElement("filterParams");
				}
				filter = (FCSStreamFilter) Class
						.forName(filterImplClass)
						.asSubclass(FCSStreamFilter.class)
						.getDeclaredConstructor().newInstance();
				filter.init(this, filterParam);
			}
		} catch (Exception exp) {
			throw new FcsException(exp);
		}
	}
	
	/**
	 * Delegates the lookup by name to the context.
	 */
	public static Location get(FcsContext fcscontext,String entry,boolean ingoreIfNotExists) throws Exception{
		return fcscontext.getLocation(entry);
	}
	
	/**
	 * With isInit set, the host, checksum flags, prefixes, location name and URL are left out,
	 * giving a reduced element. A host of localhost is always omitted. The password is written
	 * encrypted and Mime64-encoded, matching what the XML constructor decodes.
	 */
	public Element convertToXMLforFCS(Document doc, boolean isInit)throws Exception {
		Element xobject = doc.createElement("value");
		if (!isInit && !"localhost".equals(hostName)) {
			FcsXMLUtils.setElementValue(xobject, "hostName", hostName);
		}
		FcsXMLUtils.setElementValue(xobject, "ftpUser", ftpUser);

		String tmpftpPassword = ftpPassword;

		if(!FcsResources.isNull(ftpPassword)){
			tmpftpPassword = Mime64.encode(Security.encrypt(ftpPassword.getBytes(StandardCharsets.UTF_8)));
		}

		FcsXMLUtils.setElementValue(xobject, "ftpPassword", tmpftpPassword);	
		String tmpPath = path;
		if(!FcsResources.isNull(path))
			tmpPath = tmpPath.replace("\\", "/");
		FcsXMLUtils.setElementValue(xobject, "path", tmpPath);
		FcsXMLUtils.setElementValue(xobject, "protocol", protocol);	
		FcsXMLUtils.setElementValue(xobject, "isFileInFile", isFileInFile);	
		FcsXMLUtils.setElementValue(xobject, "port", port);		
		FcsXMLUtils.setElementValue(xobject, "isExternal", isExternal);		
		FcsXMLUtils.setElementValue(xobject, "externalClassName", externalClassName);		
		FcsXMLUtils.setElementValue(xobject, "filterImplClass", filterImplClass);
		FcsXMLUtils.setElementValue(xobject, "externalParams", externalParams);
		if (!isInit) {
			FcsXMLUtils.setElementValue(xobject, "checksum", checksum);
			FcsXMLUtils.setElementValue(xobject, "checksumwarnonly", checksumwarnonly);
			String tmpStr;
			// Each prefix becomes its own pathPrefix child in list order, which is the form the
			// XML constructor collects back; a null list writes none.
			for(int i = 0; pathPrefix != null && i< pathPrefix.size();i++){
				tmpStr = pathPrefix.get(i);
				Element prefixObj =  doc.createElement("pathPrefix");
				prefixObj.setTextContent(tmpStr);
				xobject.appendChild(prefixObj);
			}
			FcsXMLUtils.setElementValue(xobject, "locationName", name);
			FcsXMLUtils.setElementValue(xobject, "fcsURL", url);	
		}
		return xobject;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getStorename() {
		return storename;
	}
	public void setStorename(String storename) {
		this.storename = storename;
	}
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public String getFtpUser() {
		return ftpUser;
	}
	public void setFtpUser(String ftpUser) {
		this.ftpUser = ftpUser;
	}
	public String getFtpPassword() {
		return ftpPassword;
	}
	
	/**
	 * Returns the same value as getFtpUser.
	 */
	public String getUserName() {
		return ftpUser;
	}
	
	/**
	 * Returns the same plain password as getFtpPassword.
	 */
	public String getPassword() {
		return ftpPassword;
	}
	
	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}
	public String getPath() {
		return path;
	}
	/**
	 * Stores the value as given, with no slash conversion.
	 */
	public void setPath(String path) {
		this.path = path;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public boolean isExternal() {
		return isExternal;
	}
	public void setExternal(boolean isExternal) {
		this.isExternal = isExternal;
	}
	public String getExternalClassName() {
		return externalClassName;
	}
	public void setExternalClassName(String externalClassName) {
		this.externalClassName = externalClassName;
	}
	/**
	 * Holds the instance created by initClasses, or a value set through setExternalFileSource.
	 */
	public ExternalFileSource getExternalIntegration() {
		return externalFileSource;
	}

	public void setExternalFileSource(ExternalFileSource externalFileSource) {
		this.externalFileSource = externalFileSource;
	}
	public String getFilterImplClass() {
		return filterImplClass;
	}
	public void setFilterImplClass(String filterImplClass) {
		this.filterImplClass = filterImplClass;
	}
	public FCSStreamFilter getFilter() {
		return filter;
	}
	public void setFilter(FCSStreamFilter filter) {
		this.filter = filter;
	}
	public String getExternalParams() {
		return externalParams;
	}	
	/**
	 * Returns the same value as getExternalParams.
	 */
	public String getExternalParam() {
		return externalParams;
	}
	public void setExternalParams(String externalParams) {
		this.externalParams = externalParams;
	}
	public String getUrl() {
		return url;
	}
	
	/**
	 * Returns the same value as getUrl.
	 */
	public String getURL() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * Returns the stored list itself; a list from the comma constructor has a fixed size.
	 */
	public List<String> getPrefix() {
		return pathPrefix;
	}
	public void setPathPrefix(List<String> pathPrefix) {
		this.pathPrefix = pathPrefix;
	}
	public boolean isFileInFile() {
		return isFileInFile;
	}
	public void setFileInFile(boolean isFileInFile) {
		this.isFileInFile = isFileInFile;
	}
	public boolean isChecksum() {
		return checksum;
	}
	public void setChecksum(boolean checksum) {
		this.checksum = checksum;
	}
	public boolean isChecksumWarnOnly() {
		return checksumwarnonly;
	}
	public void setChecksumwarnonly(boolean checksumwarnonly) {
		this.checksumwarnonly = checksumwarnonly;
	}
	/**
	 * The deprecated values are never set by a constructor or exported; they change only through
	 * their setters.
	 */
	@Deprecated
	public String getReplicationTrigger() {
		return replicationTrigger;
	}
	@Deprecated
	public void setReplicationTrigger(String replicationTrigger) {
		this.replicationTrigger = replicationTrigger;
	}
	@Deprecated
	public boolean isReplicated() {
		return isReplicated;
	}
	@Deprecated
	public void setReplicated(boolean isReplicated) {
		this.isReplicated = isReplicated;
	}
	@Deprecated
	public String getDeleteTrigger() {
		return deleteTrigger;
	}
	@Deprecated
	public void setDeleteTrigger(String deleteTrigger) {
		this.deleteTrigger = deleteTrigger;
	}
	
	
}
