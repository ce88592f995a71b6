package com.calnera.fcs.common;

import com.calnera.fcs.mcs.McsBase;
import com.calnera.jdl.bosLocationSt;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.HashMap;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketParam;

/**
 * <B>MediaRequestData</B> store all information needed to access
 * a media, usually from the MCS data by the checkout operation.
 *
 */

public class MediaRequestData extends ImageRequestData
{
    // Time stamp for when the URL expires
    //
    private Long       _expiration;
    // Time stamp for when this ticket was issued
    // 
    private Long       _timeStamp;
    // extra property to tune the time stamp
    private boolean    _isTimeStampMLC = false;

    /**
     *
     * Initialize the object from the XML input
     *
     * @param xmlExport  input to initialize the object
     *
     * @exception Exception xml error
     */
    public MediaRequestData(String xmlExport) throws Exception
    {
        // Indexes 6 and 7 hold the values compact() appends after the superclass entries, so the
        // two must stay in step.
        super(xmlExport);

        _timeStamp     = (Long)_list.get(6);
        _expiration     = (Long)_list.get(7);

        // A ninth entry holds the newer time stamp and overrides index 6. Lists with only eight
        // entries keep the old stamp and are flagged as MLC.
        if (_list.size() >= 9)
        {
            _timeStamp  = (Long)_list.get(8);
        }
        else
        {
            // we have an older ticket hence we mark that the time stamp is in MLC
            _isTimeStampMLC = true;
        }
    }

    /**
     *
     * Creates a new instance of the object
     *
     * @param mcsURL      the MCS URL
     * @param storeName   the store name
     * @param locSt       the location
     * @param bsize       the file size
     * @param filename    the file name
     * @param checkedOut  whether the file is checked out
     * @param expiration  time stamp for when the URL expires
     *
     */
    public MediaRequestData(String   mcsURL,
                            String   storeName,
                            bosLocationSt locSt, 
                            Long     bsize,
                            String   filename,
                            Boolean  checkedOut,
                            long     expiration
                           )
    {
        // initialize the local fields
        super(mcsURL, storeName, locSt,  bsize, filename, checkedOut);

        // _timeStamp is left null by this constructor.
        _expiration         = expiration;
    }

    /**
     * Override the superclass version to add new values to the list
     */
    @Override
    protected void compact() throws Exception
    {
        // Let the superclass serialize all the standard stuff
        //
        super.compact();

        // add the absolute time stamp, the expiration and the relative time stamp
        _list.add(FcsResources.getOldCurrTime());

        // Append order (old stamp, expiration, current stamp) must match the indexes read by the
        // XML constructor.
        _list.add(_expiration);
        _list.add(FcsResources.getCurrTime());
    }

    @Override
    public String getAction()
    {
        // Action name that identifies media requests.
        return "media";
    }

     /**
     * Refresh an existing ticket - redoes signatures
     *
     * @param data URL/Proxy XML String
     *
     * @return String Encoded Response data in a URL
     *
     * @exception Exception Error getting arguments
     */
    public static String refresh(String data) throws Exception
    {
        // pair[0] is the URL prefix and is kept as is. Only the data part in pair[1] is
        // re-encoded.
        String[] pair = splitStaticURL(data);

        MediaRequestData reqData = new MediaRequestData(pair[1]);

        return pair[0] + reqData.getExportString();
    }


    /**
     * Gets URLs and other data for media checkout
     * Called by CheckoutHandler.processGetStaticFileURL
     * @param context the context
      * @param 	fcsURLString	: 	The FCS URL - used to redirect upload
    * @param 	iList  			: 	A list of BOP Objects
     *
     * @return String Encoded Response data in a URL
     *
     * @exception Exception Error getting arguments
     */
    public static String[]  getMediaURLS(  Context context,
    													String fcsURLString,
    													ArrayList<BusinessObjectProxy> iList,
    													long expiration,
    													boolean isTimeStampMLC) throws Exception
    {
        // Build the input
        //
        Element mediaRequest = new Element("processGetStaticFileURL");
        mediaRequest.addContent(new TicketParam(fcsURLString).getRoot("params"));
        mediaRequest.addContent(BusinessObjectProxy.getBopElement("list", iList));

        Element el = new org.jdom.Element("isMedia");
        // The expiration travels as a string attribute on the isMedia element.
        el.setAttribute("expiration", Long.toString(expiration));
        mediaRequest.addContent(el);
        
        // The isLocationMLC marker is added only when requested. Its presence, not its content,
        // carries the flag.
        if (isTimeStampMLC)
        {
        	mediaRequest.addContent(new Element("isLocationMLC"));
        }

        // Invoke backend(Checkout) and return
        return  (String[]) McsBase.serverInvoke(context,
                                                 "processGetStaticFileURL",
                                                 mediaRequest,
                                                 String[].class,
                                                 "com.calnera.fcs.backend.CheckoutHandler");
    }

     /**
     * Gets URLs and other data for media checkout
     * Called by CheckoutHandler.processGetStaticFileURL
     * @param context the context
      * @param     fcsURLString    :     The FCS URL - used to redirect upload
    * @param     iList             :     A list of BOP Objects
     *
     * @return String Encoded Response data in a URL
     *
     * @exception Exception Error getting arguments
     */
    public static String[]  getMediaURLS(  Context context,
                                           String fcsURLString,
                                           ArrayList<BusinessObjectProxy> iList, 
                                           long expiration) throws Exception
    {
        // This overload never sends the isLocationMLC marker.
        return MediaRequestData.getMediaURLS(context, fcsURLString, iList, expiration, false);
                    
    }
    

    /**
     * Gets URLs and other data for media checkout
     * Called by CheckoutHandler.processGetStaticFileURL
     *
     * @param context the context
     * @param 	iList  			: 	A list of BOP Objects
     * @param requestMap Map holding other request parameters
     *
     * @return String Encoded Response data in a URL
     *
     * @exception Exception Error getting arguments
     */
    public static String[]  getMediaURLS(  Context    context, 
                                           ArrayList<BusinessObjectProxy> iList,
                                           HashMap<String,String>         requestMap,
                                           long expiration) throws Exception
    {
        // A requestMap without "MCSURL" passes a null URL.
        return getMediaURLS( context, requestMap.get("MCSURL"), iList, expiration);
    }
    
    /**
     * Get Map of data needed to send a GetMedia call to the Backend
     * @param mcsURL    String containing the MCS Address
     * @param fcsTicket Object containing the FCS ticket - e.g. FcsMultiFileTicket, FcsMountTicket, FcsSingleFileTicekt serialized to a string
     * @return Map containing the MCS URL
     */
    public static HashMap<String,String> getRequestMap(  String mcsURL, String fcsTicket)
    {
        // Place the MCS URL into a map
        //
        HashMap<String, String>   requestMap = new HashMap<String, String>();
        // The key must match the "MCSURL" lookup in getMediaURLS.
        requestMap.put( "MCSURL",        mcsURL);

        return requestMap;
    }

    public Long getTimeStamp()
    {
        return _timeStamp;
    }

    public Long getExpiration()
    {
        return _expiration;
    }
    
    public boolean getIsTimeStampMLC()
    {
    	return _isTimeStampMLC;
    }
}
