/*
 * Turns a ticket XML into an action, a stream handler type, an output file name, transfer totals,
 * a checksum flag, a list of typed request objects and a name-keyed map of locations, and compute
 * writes the same fields back as XML. parse maps each child of "request-data" by its node name to
 * a RequestData subclass from the static table and builds it through that subclass's Element
 * constructor. A new request kind therefore needs both a table entry and such a constructor. The
 * parsing constructor then registers the ticket and probe details on the context, picks an agent,
 * calls punchIt and bumps a class-wide counter; the no-argument constructor does none of this.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.fcs.DiskSpaceStatus;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.fcs.fcs.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This class represents a job ticket.
 */

public class JobTicket extends JobBase {
  /**
   * Looked up by exact element node name in parse, so each key must match the tag as written (for
   * example "valdateFsData"); a tag with no entry makes parsing fail.
   */
  private static HashMap<String, Class<? extends RequestData>> requestDataTypes;

  public static final String STREAM_STREAM_HANDLER = "http";
  public static final String ZIP_STREAM_HANDLER = "zip";

  /**
   * Counts tickets built through the parsing constructor across all instances. Writes happen under
   * the class lock and getTotalCount reads without it, relying on volatile for visibility.
   */
  private static volatile long _totalCount = 0;
  /**
   * Accumulate request in that list.
   */
  private List<RequestData> requests = new ArrayList<RequestData>();
  /**
   * Name-keyed; parse overwrites an existing entry with put, while addLocation keeps whichever
   * location came first.
   */
  private Map<String, Location> locations = new HashMap<String, Location>(1);

  private String action;
  /**
   * Written and read as the "streamHandler" element; totalbyte, filecount and isSyncCksum below
   * map to "totalTransferBytes", "fileCount" and "syncchecksum".
   */
  private String steamHandlerType;
  private String outfilename;

  private long totalbyte;
  private int filecount;
  private boolean isSyncCksum;

  static {
    // Filled once at class load, so the table is complete before any ticket is parsed.
    requestDataTypes = new HashMap<String, Class<? extends RequestData>>();

    requestDataTypes.put("checkin", CheckinData.class);
    requestDataTypes.put("checkout", CheckoutData.class);
    requestDataTypes.put("delete", DeleteData.class);
    requestDataTypes.put("execData", ExecData.class);
    requestDataTypes.put("rechecksum", RechecksumData.class);
    requestDataTypes.put("listStorage", ListStorageData.class);
    requestDataTypes.put("filePing", FilePingData.class);
    requestDataTypes.put("multiCopy", FileCopyData.class);
    requestDataTypes.put("atimeCheck", AtimeCheckData.class);

    requestDataTypes.put("copyTenantFiles", CopyTenantFilesData.class);
    requestDataTypes.put("deleteTenantFiles", DeleteTenantFilesData.class);
    requestDataTypes.put("compareFile", CompareFileData.class);
    requestDataTypes.put("movetenant", MoveTenantData.class);
    requestDataTypes.put("linkdir", LinkDirData.class);

    requestDataTypes.put("valdateFsData", ValidateFsData.class);
    requestDataTypes.put("valdateFsTransfer", ValidateTransferData.class);
    requestDataTypes.put("valdateFsTransferTarget", ValidateTransfertTargetData.class);
    requestDataTypes.put("refFile", RefFileData.class);
    requestDataTypes.put("fileindex", IndexGenData.class);
    requestDataTypes.put("diskspacestatus", DiskSpaceStatus.DiskSpaceStatusData.class);
  }

  /**
   * Creates a new instance of JobTicket from an XML string.
   *
   * @param ticketXml               ticket to parse
   * @param context                 context that will be attached to this
   *                                ticket
   * @throws FcsException in case of error
   */
  public JobTicket(String ticketXml, FcsContext context) throws FcsException {
    this(ticketXml, context, false);
  }


  /**
   * Order matters: parse must fill the requests before getItemsCount feeds the probe. When
   * bConnectAsCheckout is true, unPunchIt runs before punchIt. A parse failure throws before
   * setTicket, so the context never sees a half-built ticket and the counter is not bumped.
   */
  protected JobTicket(String ticketXml, FcsContext context, boolean bConnectAsCheckout) throws FcsException {


    super(context);
    parse(context, load(ticketXml));

    context.setTicket(this);

    context.getProbe().setTenant(_mcsInfo.getTenant());
    context.getProbe().setAdmTenant(_mcsInfo.getAdmTenant());
    context.getProbe().setUser(_mcsInfo.getUserName());
    // Reports the number of requests, not the parsed fileCount value.
    context.getProbe().setNbFile(getItemsCount());

    // Agent is taken from the context here; a later setFcsURL call replaces it with one chosen by
    // URL.
    agent = Agent.getMcsAgent(context);
    if (bConnectAsCheckout) {
      //unpunch then punch
      unPunchIt();
    }
    punchIt();
    // ++ on a volatile is a read then a write, not atomic, so the class lock keeps concurrent
    // constructions from losing increments.
    synchronized (JobTicket.class) {
      _totalCount++;
    }

  }


  /**
   * No context, parsing, punching or counting; callers fill the ticket through setters, addRequest
   * and addLocation before calling compute.
   */
  public JobTicket() throws FcsException {
    super(null);
    totalbyte = 0;
    filecount = 0;
  }


  /**
   * Returns the action.
   *
   * @return action
   */
  public String getAction() {
    return action;
  }

  /**
   * Sets the action.
   *
   * @param action the action to set
   */
  public void setAction(String action) {
    this.action = action;
  }


  /**
   * Returns the streamHandlerType.
   *
   * @return streamHandlerType
   */
  public String getStreamHandlerType() {
    return steamHandlerType;
  }

  /**
   * Sets the stream handler type.
   *
   * @param streamHandlerType the streamHandlerType to set
   */
  public void setStreamHandlerType(String streamHandlerType) {
    this.steamHandlerType = streamHandlerType;
  }

  /**
   * Returns the Output File Name .
   *
   * @return Output File Name
   */
  public String getOutputFileName() {
    return outfilename;
  }

  /**
   * Sets the Output File Name.
   *
   * @param outname the Output File Name to set
   */
  public void setOutputFileName(String outname) {
    this.outfilename = outname;
  }

  /**
   * returns the URL for the action.
   *
   * @return action URL
   */
  public String getActionURL() {
    // Gives null when the FCS URL is null or empty; otherwise base and action are joined with a
    // slash, e.g. base "B" and action "checkin" give "B/checkin".
    String str = getFcsURL();
    if (str == null || "".equals(str))
      str = null;
    else
      str = getFcsURL() + "/" + getAction();

    return str;

  }

  /**
   * Adds a request to this ticket.
   *
   * @param request request to add
   */
  public void addRequest(RequestData request) {
    requests.add(request);
    String xml = request.getImmutable();
    // Only a request that returns non-empty immutable XML adds to the inherited buffer.
    if (! FcsResources.isNull(xml))
      immutable.append(xml);

  }


  /**
   * Writes the scalar fields, then one "request-data" element holding each request's XML in list
   * order, then the "locations" block. Element names must stay in step with parse.
   */
  public void compute(Element root) throws Exception {
    FcsXMLUtils.setElementValue(root, "action", action);
    FcsXMLUtils.setElementValue(root, "streamHandler", steamHandlerType);
    FcsXMLUtils.setElementValue(root, "outFileName", outfilename);

    FcsXMLUtils.setElementValue(root, "totalTransferBytes", totalbyte);
    FcsXMLUtils.setElementValue(root, "fileCount", filecount);
    FcsXMLUtils.setElementValue(root, "syncchecksum", isSyncCksum);

    // Created from the root's owner document, because DOM only appends nodes that belong to the
    // same document.
    Element requestRoot = root.getOwnerDocument().createElement("request-data");

    for (RequestData request : requests) {
      request.addRequest(requestRoot);
    }
    root.appendChild(requestRoot);
    addLocationXML(root);
  }

  /**
   * Replaces the request list wholesale, so requests added earlier through addRequest are dropped.
   * Each location goes both into this ticket's map and onto the context.
   */
  public void parse(FcsContext context, Element root) throws FcsException {

    this.action = FcsXMLUtils.getElementValue(root, "action");
    this.steamHandlerType = FcsXMLUtils.getElementValue(root, "streamHandler");
    this.outfilename = FcsXMLUtils.getElementValue(root, "outFileName");

    this.totalbyte = FcsXMLUtils.getElementValueLong(root, "totalTransferBytes");
    this.filecount=(int)FcsXMLUtils.getElementValueLong(root, "fileCount");
    
    this.isSyncCksum = FcsXMLUtils.getElementValueBoolean(root, "syncchecksum");

    // Any failure here is rethrown as an FcsException, including the unknown-tag FcsException,
    // which ends up wrapped inside another. Failures include a missing Element constructor and an
    // exception inside that constructor.
    try {

      Element child = FcsXMLUtils.getChild(root, "request-data");
      List elements = FcsXMLUtils.getChildren(child);

      this.requests = new ArrayList<RequestData>(elements.size());
      for (Iterator iter = elements.iterator(); iter.hasNext(); ) {
        Element requestElement = (Element) iter.next();
        Class requestClass = requestDataTypes.get(requestElement.getNodeName());
        if (requestClass == null)
          throw new FcsException("Unknown node name " + requestElement.getNodeName());

        // Reflection needs a public constructor taking exactly an Element; an exception thrown
        // inside it arrives wrapped in InvocationTargetException.
        RequestData requestData = (RequestData) requestClass.getConstructor(new Class[]{Element.class}).newInstance(new Object[]{requestElement});
        this.requests.add(requestData);
      }
    } catch (Exception ex) {
      throw new FcsException(ex);
    }

    Element child = FcsXMLUtils.getChild(root, "locations");

    // Each location's "value" child builds the Location. A later element with the same name
    // replaces the earlier one in the map.
    for (Element locationElement : (List<Element>)FcsXMLUtils.getChildren(child, "location")) {
      Element childelem = FcsXMLUtils.getChild(locationElement, "value");
      Location loc = new Location(childelem);

      this.locations.put(loc.getName(), loc);
      context.addLocation(loc);
    }

  }

  @SuppressWarnings("unchecked")  // because of the cast <T> of data, safe by c
  public <T extends RequestData> List<T> getRequests(Class<T> c) throws FcsException {
    try {
      ArrayList requestResults = new ArrayList(requests.size());
      for (RequestData request : requests) {
        if (request.getClass() == c) {
          requestResults.add(c.cast(request));
        }
      }
      return requestResults;
    } catch (Exception ex) {
      throw new FcsException(ex);
    }
  }


  protected String getRootName() {
    return "ticket";
  }

  public static long getTotalCount() {
    return _totalCount;
  }

  
  public void addLocation(Location location) throws Exception {
    // keep only the first location registered under a given name
    if (this.locations.get(location.getName()) == null) {
      this.locations.put(location.getName(), location);
    }
  }

  /**
   * Each location becomes a "location" element with a "name" child plus its converted XML. Order
   * follows HashMap iteration, not the order of insertion.
   */
  private void addLocationXML(Element elem) throws Exception {
    Element locations = elem.getOwnerDocument().createElement("locations");
    elem.appendChild(locations);

    for (Location loc: this.locations.values()) {
      Element locElem = elem.getOwnerDocument().createElement("location");

      FcsXMLUtils.setElementValue(locElem, "name", loc.getName());
      Element subLoc = loc.convertToXMLforFCS(elem.getOwnerDocument(), false);
      locElem.appendChild(subLoc);

      locations.appendChild(locElem);
    }
  }

  @Override
  protected String ticketOnException(String header) {
    Logger.log(header, Logger.ERROR);
    return "";
  }

  @Override
  public int getItemsCount() throws FcsException {
    return requests.size();
  }


  public FcsContext getContext() {
    return _fcsContext;
  }
  
  public long getTotalTransferBytes() {
    return totalbyte;
  }
  public void setTotalTransferBytes(long TotalTransferBytes) {
    this.totalbyte =TotalTransferBytes;
  }
  
  public void setFileCount(int FileCount) {
    this.filecount =FileCount;
  }
  
  public int getFileCount() {
    return this.filecount;
  }

  public boolean doCKSumCHK() {
    
    return isSyncCksum;
  }

  public void addCKSumCHK(boolean docksum) {
    isSyncCksum=docksum;
  }
  
  /**
   * Besides storing the URL in the base class, this replaces the context-based agent chosen by the
   * constructor with one for this URL.
   */
  public void setFcsURL(String FcsURL) {
    super.setFcsURL(FcsURL);
    agent = Agent.getFcsAgent(FcsURL);
  }
}
