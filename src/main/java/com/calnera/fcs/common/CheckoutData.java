/*
 * Describes one file to check out and converts it to and from XML under the "checkout" root tag.
 * compute writes the fixed fields, including the optional byte range, and then every additional
 * entry as its own tag. The Element constructor reads them back by tag name, ignores location and
 * store, and collects unknown tags as additional info. clone makes a copy with its own
 * additional-info map, and compareTo puts hash names starting with "FIF" ahead of all others.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.fcs.FileInFileSubProtocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class CheckoutData extends RequestData implements Comparable<CheckoutData> {
		
	private String hashName;
	private String fileName;
	private String path;
	private String corelationID;
	private String checksum;
	private boolean checksumOn;
	private boolean checksumWarnOnly;
	private long fileSize;
	private String fileNameOverride;
	// For partial checkout
	private long start = -1;
	/**
	 * Start and end are -1 when no range was given. This happens when a Long argument is null,
	 * when the short constructor is used, or when the XML has no rangeStart or rangeEnd.
	 */
	private long end = -1;

	private Map<String,String> additionalInfo;

	
	
	/**
	 * Start and end are nullable Longs, and a null is stored as -1.
	 */
	public CheckoutData(String locationName,String storeName, String hashName, String fileName, String path,
			long fileSize, String corelationID,String checksum, 
			boolean checksumOn, boolean checksumWarnOnly, Map<String, String> additionalInfo,
			String fileNameOverride, Long start, Long end) {
		super(locationName,storeName);
		this.hashName = hashName;
		this.fileName = fileName;
		this.path = path;
		this.fileSize = fileSize;
		this.corelationID = corelationID;
		this.checksum = checksum;
		this.checksumOn = checksumOn;
		this.checksumWarnOnly = checksumWarnOnly;
		this.additionalInfo = additionalInfo;
		this.fileNameOverride = fileNameOverride;
		this.start = (start != null) ? start.longValue() : -1; 
		this.end = (end != null) ? end.longValue() : -1;
	}
	
	public CheckoutData(String locationName,String storeName, String hashName, String fileName, String path,
			long fileSize, String corelationID, String checksum, boolean checksumOn, 
			boolean checksumWarnOnly, Map<String, String> additionalInfo) {
		
		// Passes an empty file-name override and -1 for both range ends, so the checkout has no
		// range.
		this(locationName,storeName, hashName, fileName, path, fileSize, corelationID, checksum,checksumOn, checksumWarnOnly,  additionalInfo, "", -1l, -1l);
	}
	
	/**
	 * The range ends are written even when they are -1, so they always appear in the XML.
	 * Additional entries come last, each named by its key.
	 */
	@Override
	public void compute(Element e) {
		FcsXMLUtils.setElementValue(e, "hashName", this.hashName);
		FcsXMLUtils.setElementValue(e, "fileName", this.fileName);		
		FcsXMLUtils.setElementValue(e, "size", this.fileSize);
		FcsXMLUtils.setElementValue(e, "path", this.path);
		FcsXMLUtils.setElementValue(e, "corelation", this.corelationID);
		FcsXMLUtils.setElementValue(e, "dbchecksum", this.checksum);
		FcsXMLUtils.setElementValue(e, "dbChecksumEnabled", this.checksumOn);
		FcsXMLUtils.setElementValue(e, "dbchecksumwarnonly", this.checksumWarnOnly);		
		FcsXMLUtils.setElementValue(e, "filenameOverride", this.fileNameOverride);	
		FcsXMLUtils.setElementValue(e, "rangeStart", this.start);
		FcsXMLUtils.setElementValue(e, "rangeEnd", this.end);
		for (Map.Entry<String, String> entry : this.additionalInfo.entrySet()) {			
			FcsXMLUtils.setElementValue(e, entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Fields with no matching child keep their Java defaults. Strings stay null, booleans stay
	 * false, size stays 0, and start and end stay -1.
	 */
	public CheckoutData(Element e) {
		super(e);
		this.additionalInfo = new HashMap<>();
		
		List<Element> children = FcsXMLUtils.getChildren(e);
		for (Element child: children) {
			
			switch (child.getNodeName()) {
			
			case "hashName":
				hashName = child.getTextContent();
				break;
			case "fileName":
				fileName = child.getTextContent();
				break;
			case "size":
				fileSize = Long.parseLong(child.getTextContent());
				break;
			case "path":
				path = child.getTextContent();
				break;
			case "corelation":
				corelationID = child.getTextContent();
				break;
			case "dbchecksum":
				checksum = child.getTextContent();
				break; 
			case "dbChecksumEnabled":
				checksumOn = Boolean.parseBoolean(child.getTextContent());
				break;
			case "dbchecksumwarnonly":
				checksumWarnOnly = Boolean.parseBoolean(child.getTextContent());
				break;
			case "filenameOverride":
				fileNameOverride = child.getTextContent();
				break; 
			// These tags are matched only so that they do not fall through into additional info.
			case "location":
			case "store":
				break; 
			case "rangeStart":
				start = Long.parseLong(child.getTextContent());
				break;
			case "rangeEnd":
				end = Long.parseLong(child.getTextContent());
				break;
			// Tags not listed above become additional info. For a repeated tag, the last value
			// wins.
			default:				
				additionalInfo.put(child.getNodeName(), child.getTextContent());
				break;
			}	
		}	
	}
	
	@Override
	public String getRootTag() {
		return "checkout";
	}

	public String getHashName() {
		return this.hashName;
	}

	public String getFileName() {
		return this.fileName;
	}
	
	public long getFileSize() {
		return this.fileSize;
	}
	public String getPath() {
		return this.path;
	}
	
	public String getDBChecksum() {
		return this.checksum;
	}
	
	public boolean getDBChecksumOn() {
		return this.checksumOn;
	}
	
	public boolean getDBChecksumWarnOnly() {
		return this.checksumWarnOnly;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public long getStart() {
		return start;
	}

	public  void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public  void setEnd(long end) {
		this.end = end;
	}
	
	public Map<String, String> getAdditionalInfo()
	{
		return this.additionalInfo;
	}
	
	/**
	 * The additional-info map is copied into a new HashMap, so adding a key to the clone's map
	 * leaves this object's map unchanged. All other values are passed through as they are.
	 */
	public CheckoutData clone()
	{
		return new CheckoutData(this.getLocationName(), this.getStoreName(),
						this.getHashName(),
						this.getFileName(),
						this.getPath(),
						this.getFileSize(),
						this.getCorelationID(),
						this.getDBChecksum(),
						this.getDBChecksumOn(),
						this.getDBChecksumWarnOnly(),
						new HashMap<String, String>(this.additionalInfo),
						this.getFileNameOverride(), this.getStart(), this.getEnd());
		
	}

	public String getFileNameOverride() {
		return this.fileNameOverride;
	}

	public String getCorelationID() {
		return this.corelationID;
	}
	
	/**
	 * Two "FIF" names are ordered by FileInFileSubProtocol.compareHashName. A "FIF" name against
	 * any other name returns -1 or 1, so "FIF..." sorts before "abc".
	 */
	@Override
	public int compareTo(CheckoutData o) {
		// We override default compareTo to order FIF files
		if (this.getHashName().startsWith("FIF") && o.getHashName().startsWith("FIF")) {
			return FileInFileSubProtocol.compareHashName(this.getHashName(), o.getHashName());
		}
		// We keep FIF files at the beginning
		else if (this.getHashName().startsWith("FIF")) {
			return -1;
		}
		else if (o.getHashName().startsWith("FIF")) {
			return 1;
		}
		// Neither name starts with "FIF", so natural String order applies. For example, "abc"
		// sorts before "abd".
		return this.getHashName().compareTo(o.getHashName());
	}	
}
