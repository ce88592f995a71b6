package com.calnera.fcs.common;

import com.calnera.jdom.Element;
import com.calnera.util.MxXMLUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Base class for all 'Request' checkin/checkout... classes
 */
public abstract class RequestData implements XMLTags 
{
	/**
	 * The root element holds all request state. Every getter and setter reads or writes one of its
	 * child elements, so there is no other field to keep in sync.
	 */
	private Element _req;
	
	/**
	 * Construct the request object using an existing XML Element (Root tag)
	 * @param req The XML Element to use
	 */
	public RequestData(Element req)
	{
		_req = req;
	}
	
	/**
	 * Constructor
	 * @param locationName Name of the FCS Location using.
	 * @param storeName Name of the store the file should be.
	 */
	public RequestData(String locationName, String storeName)
	{
		// getRootTag() is called from this base constructor, before any subclass field initializer
		// has run. Subclasses must return a tag that does not depend on their own fields.
		_req = new Element(getRootTag());
		
		setLocationName(locationName);
        MxXMLUtils.setElementValue(getRoot(), "store", storeName);
	}
	
	/**
	 * Get the ID for this request.
	 * @return request ID
	 */
	public String getRequestID() {
		// Reads the trimmed text of the "id" child directly, not through MxXMLUtils like the other
		// getters.
		return _req.getChildTextTrim("id");
	}
	
	/**
	 * Get the 'root' tag
	 * @return Root Element
	 */
	public Element getRoot()
	{
		return _req;
	}
	
	/**
	 * Get location name.
	 * @return Location name
	 */
	public String getLocationName()
	{
		return MxXMLUtils.getElementValue( getRoot(), "location");
	}
	
	/**
	 * @param locationName
	 */
	public void setLocationName(String locationName) {
        MxXMLUtils.setElementValue(_req, "location", locationName);
	}
	
	/**
	 * Get the Store name
	 * @return Return the store name
	 */
	public String getStoreName()
	{
		return MxXMLUtils.getElementValue( getRoot(), "store");
	}
	
	/**
	 * @return Root Tag name
	 */
	public abstract String getRootTag();
	
	/**
	 * Set a embeded ticket on this request. this embeded ticket will be used if the main ticket is invalid.
	 * @param hm Map of ticket to validate.
	 */
	public void setEmbededTicket(HashMap<String, String> hm)  throws FcsException {
		try {
            // Any failure while storing the map is wrapped in FcsException, so callers handle a
            // single checked type.
            MxXMLUtils.setElementValue(getRoot(), "embededTicketMap", hm);
		} catch (Exception ex) {
			throw new FcsException(ex);
		}
	}
	
	/**
	 * Get the list of embededTicket map
	 * @return HashMap of String tickets
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, String> getEmbededTicketMap() {
        // The unchecked cast assumes the element was written by setEmbededTicket with a
        // String-to-String map.
        HashMap<String, String> map = (HashMap<String, String>)MxXMLUtils.getElementValueObject( getRoot(), "embededTicketMap" );
        return map;
	}
	
	/**
	 * Get the exact XML string of the hashmap
	 * @return String the hashmap of tickets
	 */
	public String getEmbededTicketMapString() {
        // Returns the stored text as it is, without rebuilding the map.
        return  MxXMLUtils.getElementValue(getRoot(), "embededTicketMap");
	}

	/**
	 * Get the list of all children in this Request. 
	 * @return List<Element> all the all children
	 */
	protected List<Element> getChildren()
	{
		return _req.getChildren();
	}
}
