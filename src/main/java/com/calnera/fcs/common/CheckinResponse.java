/*
 * Carries the result of a checkin back to the client and converts it to and from XML. It is built
 * either from a CheckinData result or empty and then filled by load. compute writes every
 * client-supplied additional entry first, then the fixed fields, then one element per range. load
 * reverses this by matching child tag names, and any tag it does not recognise goes back into the
 * additional-info map. compute and load must agree on tag names for a round trip to work.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class CheckinResponse extends RequestResponse {

	private String hashName;
	private String fileName;
	private long fileSize;
	private String corelationId;
	private String chksum;
	private String location;
	private String store;
	/**
	 * Only the seven-argument constructor or a "mediavalidated" element can make this true; the
	 * four-argument constructor always passes false.
	 */
	private boolean mediaValidated;
	
	

	/**
	 * Stays null after the no-argument constructor until load replaces it with a list.
	 */
	private List<CheckinData.CheckinRange> ranges;
	// contains additional information from this client
	private Map<String,String> additionalinfo;

	
	/*
	 * info that goes back to the client after checkin
	 */
	public CheckinResponse (final CheckinData result,String hashName,final long fileSize,String chksum) {
		// Takes the file name and correlation ID from the result itself, and media validation
		// defaults to false.
		this(result,hashName,result.getFileName(),fileSize, result.getCorelationID(),chksum,false);
	}
	/*
	 * info that goes back to the client after checkin
	 */
	public CheckinResponse (final CheckinData result,String hashName,String fileName,final long fileSize,String corelationId,String chksum,boolean mediaValidated) {
	
		// Ranges, location, store and additional info come from the result, while the remaining
		// values come from the arguments.
		this.fileName = fileName;
		this.hashName = hashName;
		this.fileSize = fileSize;
		this.corelationId = corelationId;
		this.chksum = chksum;
		this.ranges = result.getRanges();
		this.mediaValidated = mediaValidated;
		this.location = result.getLocationName();
		this.store = result.getStoreName();
		this.additionalinfo = result.getadditionalinfo();

	}

	/**
	 * String fields start empty rather than null. Location, store, ranges and additional info stay
	 * null until load runs.
	 */
	public CheckinResponse () {
		
		this.fileName= "";
		this.hashName = "";
		this.corelationId = "";
		this.chksum = "";
	}
	 //if you make changes to this function make changes to load
	@Override
	protected void compute(Element e) {			
		
		
		// Entries are written before the fixed fields, so each key becomes its own child element
		// named after the key.
		for (Map.Entry<String, String> entry : this.additionalinfo.entrySet()) {
			
			FcsXMLUtils.setElementValue(e, entry.getKey(), entry.getValue());
		}
		
		
		FcsXMLUtils.setElementValue(e, "hashName", this.hashName);
		FcsXMLUtils.setElementValue(e, "fileName", this.fileName);
		FcsXMLUtils.setElementValue(e, "size", this.fileSize);
		FcsXMLUtils.setElementValue(e, "corelation", this.corelationId);
		FcsXMLUtils.setElementValue(e, "location", this.location);
		FcsXMLUtils.setElementValue(e, "store", this.store);
		FcsXMLUtils.setElementValue(e, "dbchecksum", this.chksum);		
		FcsXMLUtils.setElementValue(e, "mediavalidated", this.mediaValidated);
		
		// A null list writes no range elements, and each range writes itself into the same parent
		// element.
		if(this.ranges != null) {
			for (CheckinData.CheckinRange range : this.ranges) {
				range.compute(e);
			}
		}
	
	}
	
	//if you make changes to this function make changes to compute
	@Override
	public void load(Element e) {
		

		// Fresh collections keep entries from an earlier load out. Scalar fields are not reset, so
		// a tag missing from e leaves its previous value in place.
		this.ranges = new ArrayList<>();
		this.additionalinfo = new HashMap<>();

		List<Element> children = FcsXMLUtils.getChildren(e);
		for (Element child: children) {
			
			// Tags are matched case-sensitively against the names compute writes. For example,
			// "hashName" matches but "hashname" falls to default.
			switch (child.getNodeName()) {
			
			case "hashName":
				hashName = child.getTextContent();
				break;
			case "fileName":
				fileName = child.getTextContent();
				break;
			case "size":
				// A non-numeric "size" text makes Long.parseLong throw NumberFormatException,
				// which stops the load part-way.
				fileSize =  Long.parseLong(child.getTextContent());
				break;
			case "corelation":
				corelationId = child.getTextContent();
				break;
			case "location":
				location = child.getTextContent();
				break;
			case "store":
				store = child.getTextContent();
				break;
			case "dbchecksum":
				chksum = child.getTextContent();
		        break;
			// Every "range" child is appended in document order, so repeated tags add ranges
			// instead of replacing one another.
			case "range":
				   CheckinData.CheckinRange range =  new  CheckinData.CheckinRange(child);
				   this.ranges.add(range);
			       break;
			case "mediavalidated":
				// Any text other than "true" (ignoring case) gives false.
				mediaValidated = Boolean.parseBoolean( child.getTextContent());
				break;
			// Unknown tags are kept as additional info. If a tag name repeats, the later value
			// overwrites the earlier one in the map.
			default:				
				additionalinfo.put(child.getNodeName(), child.getTextContent());
				break;
			}	
		}		

	}
	
	public String getHashName() {
		return this.hashName;
	}

	public String getFileName() {
		return this.fileName;
	}

	/**
	 * Decimal text of the size. For example, 1048576 becomes "1048576".
	 */
	public String getSize() {
		return Long.toString(this.fileSize);
	}

	
	public long getSizeInLong() {
		return this.fileSize;
	}

	public String getCorelationID() {		
		return this.corelationId;
	}

	public String getStore() {
		return this.store;
	}

	public String getChecksum() {
		return this.chksum;
	}

	public List<CheckinData.CheckinRange> getRanges() {
		return this.ranges;
	}

	 public Map<String, String> getadditionalinfo() {
		  return  this.additionalinfo;
	 }

	public String getLocation() {
		return this.location;
	}
	
	public String  getAdditionalValue(String key) {
		return this.additionalinfo.get(key);
	}
	/**
	 * Returns null when no "boid" entry was set or loaded.
	 */
	public String getImmutable() {
		return this.additionalinfo.get("boid");
	}
	
	public boolean isMediaValidated() {
		return mediaValidated;
	}
	
}
