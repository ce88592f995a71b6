/*
 * Holds a job's requests under a "request-data" element, one child per request, with the child's
 * tag chosen from the request's class. Also keeps a list of named storage locations. Parsing a
 * ticket registers it in the FcsContext, reports tenant and item count to the probe, and punches
 * it with the Kiosk. A static counter records how many tickets have been parsed. getRequests
 * rebuilds typed request objects from the XML by calling each class's Element constructor through
 * reflection.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;
import com.calnera.fcs.fcs.Location;
import com.calnera.jdl.bosLocationSt;
import com.calnera.jdom.Element;
import com.calnera.util.MxXMLUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Ticket describing the requests sent to the FCS
 */
public class JobTicket extends JobBase {
    private static final long serialVersionUID = 1L;
    /**
     * getRequests looks up a class here to find the element tag to read.
     */
    private static HashMap<Class< ? extends RequestData>, String> requestDataTypes = new HashMap();

    public static final String STREAM_STREAM_HANDLER = "http";
    public static final String ZIP_STREAM_HANDLER = "zip";

    static {
        // This map is a map for request data objects to the element names
        requestDataTypes.put(CheckinData.class, "checkin");
        // The keys are request classes and the values are the XML tags their elements are stored
        // and read under.
        requestDataTypes.put(CheckinRangeData.class, "checkinRange");
        requestDataTypes.put(CheckoutData.class, "checkout");
        requestDataTypes.put(CopyData.class, "copy");
        requestDataTypes.put(DeleteData.class, "delete");
        requestDataTypes.put(ExecData.class, "execData");
        requestDataTypes.put(RechecksumData.class, "rechecksum");
        requestDataTypes.put(ListStorageData.class, "listStorage");
        requestDataTypes.put(FilePingData.class, "filePing");
        requestDataTypes.put(FileCopyData.class, "multiCopy");
        requestDataTypes.put(AtimeCheckData.class, "atimeCheck");
    }

    private Element _requests;
    /**
     * The counter is incremented under the class lock and declared volatile so getTotalCount sees
     * the latest value without locking.
     */
    private static volatile long _totalCount = 0;

    public JobTicket(String export, FcsContext fcsContext) throws FcsException {
        this(export, fcsContext, false);
    }

    /**
     * fcsContext must not be null here; it is dereferenced right after JobBase has parsed the
     * string.
     */
    protected JobTicket(String export, FcsContext fcsContext, boolean makeTicket) throws FcsException {
        super(export, fcsContext, makeTicket);
        // A parsed ticket is expected to contain request-data; getItemsCount dereferences it right
        // away.
        _requests = getRoot().getChild("request-data");
        fcsContext.setTicket(this);
        fcsContext.getProbe().setTenant(_mcsInfo.getTenant());
        fcsContext.getProbe().setNbFile(getItemsCount());
        // When true, the job's existing punch is removed before it is punched again.
        if (makeTicket) {
            unPunchIt(fcsContext);
        }
        punchIt(fcsContext);
        synchronized (JobTicket.class) {
            _totalCount++;
        }
    }

    /**
     * Re-issues an exported ticket. After parsing and re-punching, the id and timestamp are reset
     * to -1 in both field and XML, so getExportStr's call to getRootToExport writes a fresh random
     * id and the current corrected timestamp.
     */
    public static String refresh(String export) throws FcsException {
        FcsContext fcsContext = new FcsContext();
        JobTicket tk = new JobTicket(export, fcsContext, true);
        tk.setTimeStamp(-1);
        tk.setId(-1);
        String res = tk.getExportStr();
        return (res);
    }

    public JobTicket() throws FcsException {
        super();
        _requests = new Element("request-data");
        getRoot().addContent(_requests);
    }

    /**
     * Builds an empty ticket that shares another job's MCS info, with empty fcs and request-data
     * elements. JobRangeTicket uses it for the ticket a range receipt sends.
     */
    public JobTicket(JobBase jt, FcsContext fcsContext) {
        super(jt.getMCSInfo(), fcsContext);
        Element eFcs = new Element("fcs");
        _root.addContent(eFcs);
        _requests = new Element("request-data");
        getRoot().addContent(_requests);
    }

    public String getAction() {
        return (_root.getChildTextTrim("action"));
    }

    public void setAction(String action) {
        MxXMLUtils.setElementValue(_root, "action", action);
    }

    public String getStreamHandlerType() {
        return MxXMLUtils.getElementValue(_root, "streamHandler");
    }

    public void setStreamHandlerType(String type) {
        MxXMLUtils.setElementValue(_root, "streamHandler", type);
    }

    public String getOutputFileName() {
        return MxXMLUtils.getElementValue(_root, "outFileName");
    }

    public void setOutputFileName(String name) {
        MxXMLUtils.setElementValue(_root, "outFileName", name);
    }

    /**
     * Returns null when fcsUrl is absent or empty; otherwise the action is appended after a slash,
     * so base "B" and action "checkin" give "B/checkin".
     */
    public String getActionURL() {
        String fcsurl = getFcsURL();
        if (fcsurl == null || "".equals(fcsurl)) {
            return null;
        }
        return getFcsURL() + "/" + getAction();
    }

    public String getFcsURL() {
        return MxXMLUtils.getElementValue(_root, "fcsUrl");
    }

    public void setFcsURL(String url) {
        MxXMLUtils.setElementValue(_root, "fcsUrl", url);
    }

    public void addRequest(RequestData r) {
        _requests.addContent(r.getRoot());
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getRequests(Class<T> clazz) throws FcsException {
        try {
            String tag = requestDataTypes.get(clazz);
            List requestList = _requests.getChildren(tag);

            Iterator it = requestList.iterator();
            Constructor<T> rdc = clazz.getConstructor(Element.class);
            ArrayList<T> result = new ArrayList(requestList.size());
            while (it.hasNext()) {
                Element e = (Element) it.next();
                result.add(rdc.newInstance(e));
            }
            return result;
        } catch (Exception e) {
            throw (new FcsException(e));
        }
    }

    protected String getRootName() {
        return ("ticket");
    }

    public static long getTotalCount() {
        return (_totalCount);
    }

    /**
     * Searches the location entries in order by their name child and returns the entry's value
     * child, or null when there is no match.
     */
    public Element getLocationInfo(String name) throws FcsException {
        Element eLocations = _root.getChild("locations");
        if (eLocations == null) {
            return null;
        }
        List list = eLocations.getChildren("location");
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();
            if (MxXMLUtils.getElementValue(e, "name").equals(name)) {
                return e.getChild("value");
            }
        }
        return null;
    }

    /**
     * The first location stored under a name wins; later additions with the same name are ignored.
     * The locations container is created on first use.
     */
    public void addLocation(bosLocationSt loc) throws Exception {
        String name = loc.locationName;
        Element existingValue = getLocationInfo(name);
        if (existingValue != null) {
            return;
        }
        Element e = new Element("location");
        MxXMLUtils.setElementValue(e, "name", name);
        Element value = (new Location(loc)).getRoot();
        e.addContent(value);
        Element eLocations = _root.getChild("locations");
        if (eLocations == null) {
            eLocations = new Element("locations");
            _root.addContent(eLocations);
        }
        eLocations.addContent(e);
    }

    /**
     * The given element is cloned before being added, so the caller's element is left as it was.
     */
    public void addLocation(String name, Element location) throws Exception {
        Element existingValue = getLocationInfo(name);
        if (existingValue != null) {
            return;
        }
        Element e = new Element("location");
        MxXMLUtils.setElementValue(e, "name", name);
        e.addContent((Element) location.clone());
        Element eLocations = _root.getChild("locations");
        if (eLocations == null) {
            eLocations = new Element("locations");
            _root.addContent(eLocations);
        }
        eLocations.addContent(e);
    }

    /**
     * Gets the number of requests in this ticket
     */
    public int getItemsCount() throws FcsException {
        // Every child counts, whatever its request type, so a mixed ticket reports the total of
        // all its requests.
        int res = _requests.getChildren().size();
        return res;
    }

    
    public FcsContext getContext(){
        return _fcsContext;
    }
    
    public void setLocalFcs(boolean localFcs) {
        MxXMLUtils.setElementValue(_root, "localFcs", localFcs);
    }
    
    public boolean isLocalFcs() {
        return (MxXMLUtils.getElementValueBoolean(_root, "localFcs"));
    }
    
    public String getTotalTransferBytes() {
        return MxXMLUtils.getElementValue(_root, "totalTransferBytes");
    }
    public void setTotalTransferBytes(long size) {
        MxXMLUtils.setElementValue(_root, "totalTransferBytes", size);
    }
    
    public void setFileCount(int count) {
        MxXMLUtils.setElementValue(_root, "fileCount", count);
    }
    
    /**
     * The stored value is read as a long and narrowed to int.
     */
    public int getFileCount() {
        return (int) MxXMLUtils.getElementValueLong(_root, "fileCount");
    }
    
    public boolean doCKSumCHK() {
        return (MxXMLUtils.getElementValueBoolean(_root, "syncchecksum"));
    }

    public void addCKSumCHK(boolean computed) {
        MxXMLUtils.setElementValue(_root, "syncchecksum", computed);
    }
}
