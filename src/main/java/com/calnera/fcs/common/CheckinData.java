/*
 * Holds a checkin request: file name, correlation id, checksum and media-type flags, extension
 * allow and deny lists, external request data, file ranges, and any further key/value pairs. The
 * element constructor dispatches on each child's name and collects unrecognised children into
 * additionalInfo. compute writes the additional pairs first, then the named fields, the extension
 * lists, and each range.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class CheckinData extends RequestData {
	
	private String filename;
	private String corelation;
	private boolean dbchecksum; // enable db checksum creation/check
	private boolean validatemediatype;
	private boolean validateMediaTypeWarnOnly;
	private List<String> extensionWhiteList;
	private List<String> extensionBlackList;
	private String externalRequestData;
	/**
	 * Left null by most constructors; compute skips it when null.
	 */
	List<CheckinRange> ranges;

	/**
	 * Iterated by compute and used by the getters and the setter without a null check, so it must
	 * be non-null whenever they run.
	 */
	private Map<String, String> additionalInfo;
	
	/**
	 * One range of the checked-in file: a hash name, a size and an index.
	 */
	public static class CheckinRange {
		private String hashname;
		private long size;
		private long index;
		
		public String getHashname() {
			return hashname;
		}

		public long getSize() {
			return size;
		}

		public long getIndex() {
			return index;
		}

		
		public CheckinRange (Element e) {
			hashname = FcsXMLUtils.getElementValue(e, "hashName");
			size = FcsXMLUtils.getElementValueLong(e, "size");
			index = FcsXMLUtils.getElementValueLong(e, "index");
		}
		
		public CheckinRange (String hashname, long size, long index) {
			this.hashname = hashname;
			this.size = size;
			this.index = index;
		}
		
		/**
		 * Appends a range child with the same three element names the element constructor reads.
		 */
		public void compute(Element parent) {
			Element e = parent.getOwnerDocument().createElement("range");
			FcsXMLUtils.setElementValue(e, "hashName", hashname);
			FcsXMLUtils.setElementValue(e, "size", size);
			FcsXMLUtils.setElementValue(e, "index", index);
			parent.appendChild(e);
		}
	}
	

	
	public String getRootTag() {
		return "checkin";
	}
	
	public CheckinData(Element fromElement) {
		super(fromElement);
		additionalInfo = new HashMap<String, String>();
		ranges = new ArrayList<CheckinData.CheckinRange>();
		
		List<Element> children = FcsXMLUtils.getChildren(fromElement);
		for (Element element : children) {
			switch (element.getNodeName()) {
			case "interfaceRequestData":
				externalRequestData = element.getTextContent();
				break;
			case "fileName":
				filename = element.getTextContent();
				break;
			case "corelation":
				corelation = element.getTextContent();
				break;
			case "dbChecksumEnabled":			
				dbchecksum = Boolean.parseBoolean(element.getTextContent());				
				break;
			case "validateMediaType":
				validatemediatype = Boolean.parseBoolean(element.getTextContent());						
				break;
			case "validateMediaTypeWarnOnly":
				validateMediaTypeWarnOnly = Boolean.parseBoolean(element.getTextContent());
				break;
			// Both cases fall through to an empty branch, so location and store never reach
			// additionalInfo.
			case "location":
			case "store":
				break;
			case "extensionBlackList":
					// The list is created on first use, so it stays null when the element has no
					// such children. For example, two extensionBlackList children with "exe" and
					// "bat" give [exe, bat].
					if (extensionBlackList == null)
						extensionBlackList = new ArrayList<String>();				
					extensionBlackList.add(element.getTextContent());
				break;
			case "extensionWhiteList":
					if (extensionWhiteList == null)
						extensionWhiteList = new ArrayList<String>();				
					extensionWhiteList.add(element.getTextContent());
				break;
			case "range":
				CheckinRange range =  new CheckinRange(element);				
				ranges.add(range);
				break;
			default:
				// Any unrecognised child lands here; when a name repeats, the later value
				// overwrites the earlier one.
				additionalInfo.put(element.getNodeName(), element.getTextContent());
			}
		}
	}

	public String getFileName() {
		return filename;
	}

	public String getCorelationID() {
		return corelation;
	}

	public void setCorelationID(String corelationID) {
		corelation = corelationID;
	}

	/**
	 * Takes the response's range list and appends one more range built from the response's hash
	 * name and size. Its index is the list size plus one, so with two existing ranges the new
	 * range gets index 3.
	 */
	public void addRanges(CheckinResponse response) {
		this.ranges = response.getRanges();
		CheckinRange range = new CheckinRange(response.getHashName(), response.getSizeInLong(), ranges.size()+1);
		ranges.add(range);
	}

	public List<CheckinRange> getRanges() {
		return ranges;
	}
	public String getImmutable() {
		// Returns null when no boid entry was read or set.
		return additionalInfo.get("boid");
	}
	
	/**
	 * ranges stays null here, so compute writes no range elements.
	 */
	public CheckinData(String location, String store, boolean dbchecksumEnabled, String externalRequestData) {
		super(location, store);
		this.externalRequestData  = externalRequestData;
		additionalInfo = new HashMap<String, String>();
		this.dbchecksum = dbchecksumEnabled;
	}
	
	/**
	 * additionalInfo is the map returned by the response, not a new one, and ranges stays null.
	 */
	public CheckinData(CheckinResponse response, boolean dbchecksumEnabled) {
		super(response.getLocation(), response.getStore());
		this.filename = response.getFileName();
		this.corelation = response.getCorelationID();
		this.dbchecksum = dbchecksumEnabled;
		this.additionalInfo = response.getadditionalinfo();
	}

	public CheckinData(String location, String store, String correlationID, String fileName, boolean checksum, Map<String, String> immutable, boolean validateMediaType, List<String> extensionWhiteList, List<String> extensionBlackList, boolean validateMediaTypeWarnOnly) {
		super(location, store);	
		dbchecksum=checksum;
		filename = fileName;
		corelation = correlationID;
		// The caller's map is used as given; a null map here makes compute fail.
		additionalInfo = immutable;
		validatemediatype = validateMediaType;
		this.extensionWhiteList = extensionWhiteList;
		this.extensionBlackList = extensionBlackList;
		this.validateMediaTypeWarnOnly = validateMediaTypeWarnOnly;
	}

	public CheckinData(String location, String store) {
		super(location, store);
		additionalInfo = new HashMap<String, String>();
	}
	@Override
	public void compute(Element checinTag) {
		
		for (Map.Entry<String, String> pairs: additionalInfo.entrySet()) {
			FcsXMLUtils.setElementValue(checinTag, pairs.getKey(), pairs.getValue());
		}

		// The boolean fields are always written, while the string fields are passed to
		// setElementValue even when they are null.
		FcsXMLUtils.setElementValue(checinTag, "dbChecksumEnabled", dbchecksum);						
		FcsXMLUtils.setElementValue(checinTag, "fileName", filename);
		FcsXMLUtils.setElementValue(checinTag, "corelation", corelation);
		FcsXMLUtils.setElementValue(checinTag, "interfaceRequestData", externalRequestData);
		FcsXMLUtils.setElementValue(checinTag, "validateMediaType", validatemediatype);
		FcsXMLUtils.setElementValue(checinTag, "validateMediaTypeWarnOnly", validateMediaTypeWarnOnly);
		
		if(extensionBlackList != null) {
			for (String extension : extensionBlackList) {
				FcsXMLUtils.setElementValue(checinTag, "extensionBlackList", extension);
			}
		}
		if(extensionWhiteList != null) {
			for (String extension : extensionWhiteList) {
				FcsXMLUtils.setElementValue(checinTag, "extensionWhiteList", extension);
			}
		}
		if (ranges != null) {
			for (CheckinRange range : ranges) {
				range.compute(checinTag);
			}
		}
	}
	public String getAdditionalValue(String key) {
		return additionalInfo.get(key);
	}
	
	public Map<String, String> getadditionalinfo() {
		return additionalInfo;
	}
	
	/**
	 * Changes the map that compute will write, which may be the map a constructor received.
	 */
	public void setAdditionalValue(String key, String value) {
		additionalInfo.put(key, value);
	}

	public boolean getDBChecksumOn() {
		return dbchecksum;
	}

	public List<String> getExtensionWhiteList() {
		return extensionWhiteList;
	}
	
	public List<String> getExtensionBlackList() {
		return extensionBlackList;
	}
	
	public boolean isValidateMediaType() {
		return validatemediatype;
	}

	public boolean isValidateMediaTypeWarnOnly() {
		return validateMediaTypeWarnOnly;
	}
}
