/*
 * Runs the checkin of files through file collaboration servers in phases. processPreCheckin and
 * processCheckinStart build a job ticket of checkin requests, each with a chosen store location
 * and a server URL. The receipt the file server sends back is then either paired with the list of
 * business object proxies by processCheckin and recorded on each object, or recorded from the
 * receipt alone by processCheckinEnd, which completes the checkin or only syncs metadata.
 * processCheckin, processCheckinEnd and processCheckinStart open a transaction only when none is
 * active, commit it at the end and abort it on failure. Each native business object file handle is
 * allocated for one object and freed after use.
 */
package com.calnera.fcs.backend;

import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.XMLTags;
import com.calnera.fcs.copy.MxXMLUtils;
import com.calnera.jdl.bosBusinessObjectFile;
import com.calnera.jdl.bosFCSReturnSt;
import com.calnera.jdl.bosLocationSt;
import com.calnera.jdl.bosStore;
import org.jdom.Document;
import org.jdom.Element;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.FcsSupport;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

public class CheckinHandler {
  public CheckinHandler() {
  }

  /**
   * Reads args[0] as XML holding a corelate flag, a proxy list and a receipt, checks in every
   * proxy's file from its paired receipt entry, and returns the receipt's target URL.
   */
  public String processCheckin(Context context, String[] args) throws Exception {
    Logger.log("Entering processCheckin");
    // Set only when this method opened the transaction, so that a caller's transaction is never
    // committed or aborted here.
    boolean cleanTrans = false;
    if (!CommonFunctions.inTransaction(context)) {
      context.start(true);
      cleanTrans = true;
    }
    // those variable have the scope of the transaction
    java.util.List<String> failures = new java.util.ArrayList<String>();
    // The final pairing of proxy to receipt entry, filled by either branch below and read by the
    // write loop.
    Map<BusinessObjectProxy,CheckinResponse> checkinMap = new HashMap<BusinessObjectProxy,CheckinResponse>();
    // Key to proxy; matched entries are removed later, so whatever is left names proxies with no
    // receipt entry.
    Map<String, BusinessObjectProxy> checkinBopMap = new HashMap<String, BusinessObjectProxy>();
    // Key to receipt entry; matched entries are removed, so whatever is left names receipt entries
    // with no proxy.
    Map<String,CheckinResponse> checkinResponseMap = new HashMap<String, CheckinResponse>();
    JobReceipt<CheckinResponse> checkinReceipt = null;
    String checkinBopString = null;
    try {
      Document doc = MxXMLUtils.getSAXBuilder().build(new StringReader(args[0]));
      Element root = doc.getRootElement();
      boolean corelate = MxXMLUtils.getElementValueBoolean(root, "corelate");
      Element bopListElem = root.getChild("list");
      List<BusinessObjectProxy> checkinBopList = BusinessObjectProxy.getBopList(bopListElem);
      checkinBopString = CommonFunctions.printableList(checkinBopList, true);
      Logger.log("BOP List\n" + checkinBopString);
      String receiptElem = MxXMLUtils.getElementValue(root, "receipt");
      checkinReceipt = new JobReceipt<CheckinResponse>(receiptElem, CheckinResponse::new);
      // An empty receipt is rejected here, which also keeps the get(0) below in range.
      if (0 == checkinReceipt.getResponses().size()) {
        throw new Exception("Error : The receipt does not contain any file");
      }
      // Only the first receipt entry decides whether keys carry a format: if it has a format tag,
      // proxy keys become "format::filename" (for example "generic::a.txt"), otherwise "::a.txt",
      // so they line up with the receipt's keys.
      boolean formatJobWise = !FcsResources.isNull(checkinReceipt.getResponses().get(0).getAdditionalValue(XMLTags.FORMAT_TAG));
      Iterator<BusinessObjectProxy> checkinBopIter = checkinBopList.iterator();
      if (corelate) {
        while (checkinBopIter.hasNext()) {
          BusinessObjectProxy proxy = checkinBopIter.next();
          String filename = proxy.getFileName();
          String format = proxy.getFormat();
          String corelationID = proxy.getCorelationID();
          if (FcsResources.isNull(filename) && FcsResources.isNull(corelationID))
            throw new MatrixException("Correlation is not possible for " + proxy + ": No CorelationID or filename" + "Error with the Bop List\n" + checkinBopString);

          String key = null;
          // A correlation ID, when present, wins over the filename as the key.
          if (!FcsResources.isNull(corelationID))
            key = corelationID;
          else
            key = (formatJobWise ? format : "") + "::" + filename;
          // Duplicates are collected rather than thrown at once, so that the message lists every
          // repeated key.
          if (checkinBopMap.containsKey(key))
            failures.add(key);
          else
            checkinBopMap.put(key, proxy);
        }
        // The failures list is shared with the receipt loop; throwing here when it is non-empty
        // guarantees that the loop starts with it empty.
        if (!failures.isEmpty()) {
          String commands = CommonFunctions.printableList(failures);
          throw new MatrixException("Duplicate Keys in proxy list: " + commands + "Error with the Bop List\n" + checkinBopString);
        }

        Iterator<CheckinResponse> checkinReceiptIter = checkinReceipt.getResponses().iterator();
        while (checkinReceiptIter.hasNext()) {
          CheckinResponse cr = checkinReceiptIter.next();
          String filename = cr.getFileName();
          String format = cr.getAdditionalValue(XMLTags.FORMAT_TAG);
          String corelationID = cr.getCorelationID();
          if (FcsResources.isNull(filename) && FcsResources.isNull(corelationID))
            throw new MatrixException("Correlation is not possible for receipt: No CorelationID or filename\n" + "Error with the receipt:\n" + checkinReceipt.toString());

          // Receipt keys always prefix the entry's format, whatever formatJobWise says.
          String key = null;
          if (!FcsResources.isNull(corelationID))
            key = corelationID;
          else
            key = format + "::" + filename;
          if (checkinResponseMap.containsKey(key))
            failures.add(key);
          else
            checkinResponseMap.put(key, cr);
        }
        if (!failures.isEmpty()) {
          String commands = CommonFunctions.printableList(failures);
          throw new MatrixException("Duplicate Keys in receipt: " + commands + "\nError with the receipt:\n" + checkinReceipt.toString());
        }

        // Walks the proxy keys and removes each matched pair from both maps, so the maps end up
        // holding only unmatched keys on each side.
        Iterator<Map.Entry<String,BusinessObjectProxy>> it = checkinBopMap.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<String, BusinessObjectProxy> pairs = it.next();
          String key = pairs.getKey();
          CheckinResponse cr = checkinResponseMap.remove(key);
          if (null == cr) {
            // if we didn't find the corelationID try without
            int i = key.indexOf("::");
            if (i > 0) {
              // substring keeps the "::" on, so "generic::a.txt" retries as "::a.txt", a receipt
              // entry keyed with an empty format; a key that already starts with "::" gives i == 0
              // and is not retried.
              String fn = key.substring(i);
              cr = checkinResponseMap.remove(fn);
            }
          }
          if (cr != null) {
            checkinMap.put(pairs.getValue(), cr);
            // Removing through the entry-set iterator is the only way to drop the entry while
            // iterating without a ConcurrentModificationException.
            it.remove();
          }
        }

        String nClient = null;
        if (!checkinBopMap.keySet().isEmpty()) {
          nClient = CommonFunctions.printableList(checkinBopMap.keySet());
        }

        String nServer = null;
        if (!checkinResponseMap.keySet().isEmpty()) {
          nServer = CommonFunctions.printableList(checkinResponseMap.keySet());
        }

        // Unmatched keys on either side are reported together in one exception, receipt side
        // first.
        String error = "";
        if (nServer != null) {
          error = "Keys present in the receipt, but not in the BOP list: " + nServer + ".";
        }
        if (nClient != null) {
          if (!error.isEmpty()) {
            error += "\n";
          }
          error += "Keys present in the Bop list, but not in the receipt: " + nClient + ".";
        }
        if (error.length() > 0) {
          throw new MatrixException(error + "\nImpossible to corelate receipt:\n" + checkinReceipt.toString() + "\nwith the BOP list:\n" + checkinBopString);
        }
      } else {
        // no corelation: responses are paired with the proxies in order
        Iterator<CheckinResponse> receiptIter = checkinReceipt.getResponses().iterator();
        // Entries are paired by position, so the receipt must list files in proxy order; a receipt
        // longer than the proxy list makes checkinBopIter.next() throw NoSuchElementException.
        while (receiptIter.hasNext()) {
          CheckinResponse cResp = receiptIter.next();
          checkinMap.put(checkinBopIter.next(), cResp);
        }
      }

      // A fresh pass over the original list, so files are recorded in proxy order whichever branch
      // did the pairing.
      checkinBopIter = checkinBopList.iterator();
      while (checkinBopIter.hasNext()) {
        BusinessObjectProxy proxy = (BusinessObjectProxy) checkinBopIter.next();
        CheckinResponse cResp = checkinMap.get(proxy);
        // The handle is freed in the finally below even when the checkin throws.
        bosBusinessObjectFile file = (bosBusinessObjectFile) context.getInterface().allocBusinessObjectFile(context.getSession(), proxy.getOID());
        try {
        String location = cResp.getLocation();
        String store = cResp.getStore();
        // Example: store "" and location "L1" give store "L1" and location ""; store "S1" and
        // location "S1" also clear the location, so a location is only passed when it differs from
        // the store.
        if (store.equals(""))
          store = location; // no replication
        if (store.equals(location))
          location = "";
        String formatRec = cResp.getAdditionalValue(XMLTags.FORMAT_TAG);
        // A receipt entry without a format is accepted; one whose format differs from the proxy's
        // stops the whole checkin.
        if (!FcsResources.isNull(formatRec) && !formatRec.equals(proxy.getFormat()))
          throw new MatrixException("The format " + formatRec + " specified in the receipt does not match the format specified in BOP\n" + "Receipt:\n" + checkinReceipt.toString() + "\nBOP list:\n" + checkinBopString);
        file.checkinFCS(proxy.isLockUnlock(), proxy.isAppend(), proxy.getFormat(), store, location, cResp.getFileName(), cResp.getHashName(), cResp.getSize(), cResp.getChecksum());
        } finally {
        context.getInterface().freeBusinessObjectFile(context.getSession(), file);
        }
      }
      // The flag is reset after commit so that a failure while reading the URL does not abort a
      // transaction that is already committed.
      if (cleanTrans) {
        context.commit();
        cleanTrans = false;
      }
      String url = checkinReceipt.getMCSInfo().getTargetURL();

      return (url);
    } catch (Exception e) {
      try {
        if (cleanTrans)
          context.abort();
      } catch (Exception ex) {
        // the error we need to handle is the one we just caught
      }
      // handleError turns the exception into the one that is thrown to the caller.
      throw CommonFunctions.handleError(context, e);
    }
  }

  /**
   * Ends the checkin of every file in the receipt; with lock_only only the metadata is synchronized.
   */
  public static String processCheckinEnd(Context context, String receiptxml, boolean lock_only) throws Exception {

    // Unlike processCheckin this needs no proxy list: everything comes from the receipt entries'
    // additional values, which requestInfo wrote when the ticket was built.
    Logger.log("Entering processCheckinEnd");
    boolean cleanTrans = false;
    if (!CommonFunctions.inTransaction(context)) {
      context.start(true);
      cleanTrans = true;
    }
    try {
      JobReceipt<CheckinResponse> receipt = new JobReceipt<CheckinResponse>(receiptxml, CheckinResponse::new);
      // The URL is read before any file is touched, so a receipt without MCS info fails before any
      // write.
      String returnUrl = receipt.getMCSInfo().getTargetURL();
      Iterator<CheckinResponse> it = receipt.getResponses().iterator();
      while (it.hasNext()) {
        CheckinResponse r = it.next();
        // The object ID comes from the BUSINESS_OBJECT_ID_TAG value that requestInfo put into the
        // request.
        String oid = r.getAdditionalValue(XMLTags.BUSINESS_OBJECT_ID_TAG);
        bosBusinessObjectFile file = (bosBusinessObjectFile) context.getInterface().allocBusinessObjectFile(context.getSession(), oid);
        String location = r.getLocation();
        String store = r.getStore();
        if (store.equals(location))
          location = "";
        // The proxy is rebuilt from receipt values; Boolean.parseBoolean yields false for a
        // missing append or unlock value or for any text other than "true".
        BusinessObjectProxy proxy = new BusinessObjectProxy(oid, r.getAdditionalValue(XMLTags.FORMAT_TAG), r.getFileName(), r.getHashName(), Boolean.parseBoolean(r.getAdditionalValue(XMLTags.APPEND_TAG)),
            Boolean.parseBoolean(r.getAdditionalValue(XMLTags.UNLOCK_TAG)), r.getStore(), r.getLocation(), r.getAdditionalValue(XMLTags.VCINDEX_TAG), r.getSize(), r.getChecksum());
        // With lock_only only the object's metadata is synced; otherwise the checkin is completed
        // from the same rebuilt proxy.
        if (lock_only)
          file.syncMetadata(proxy.getBosBop());
        else
          file.checkinFCSEnd(proxy.getBosBop());
        context.getInterface().freeBusinessObjectFile(context.getSession(), file);
      }
      // Commit happens only after every entry has been processed, so one bad entry aborts all of
      // them when this method owns the transaction.
      if (cleanTrans) {
        context.commit();
        cleanTrans = false;
      }
      return returnUrl;
    } catch (Exception e) {
      try {
        if (cleanTrans)
          context.abort();
      } catch (Exception ex) {
        // we raise again the exception caught
      }
      throw CommonFunctions.handleError(context, e);
    }
  }

  /**
   * Pulls the receipt element out of args[0] and runs a full end of checkin (lock_only false).
   */
  public String processCheckinEnd(Context context, String[] args) throws Exception {

    Document doc = MxXMLUtils.getSAXBuilder().build(new StringReader(args[0]));
    Element root = doc.getRootElement();
    String receipt = MxXMLUtils.getElementValue(root, "receipt");
    String url = processCheckinEnd(context, receipt, false);
    return (url);
  }

  /**
   * A location qualifies for pre-checkin only when it is FCS enabled.
   */
  public static boolean preCheckinEligible(bosLocationSt st) throws MatrixException {
    return st.isFCSLocation;
  }

  /**
   * Reserves count checkin requests on one preferred location before any business object is known,
   * and returns the exported ticket; no transaction is opened here.
   */
  public static TicketWrapper processPreCheckin(Context context, String args[]) throws MatrixException {
    try {
      Logger.log("Entering processPreCheckin");
      Document doc = MxXMLUtils.getSAXBuilder().build(new StringReader(args[0]));
      Element root = doc.getRootElement();
      String store = MxXMLUtils.getElementValue(root, "store");
      String locationOverride = MxXMLUtils.getElementValue(root, "locationOverride");
      boolean delayTimestamp = MxXMLUtils.getElementValueBoolean(root, "delayTimestamp");
      boolean fromServer = MxXMLUtils.getElementValueBoolean(root, "fromServer");
      JobTicket ticket = CommonFunctions.createTicket(context, "checkin", root);
      // The ticket is only touched when the flag is true, leaving its own default otherwise.
      if (delayTimestamp)
        ticket.setDelayTimestamp(delayTimestamp);
      // The count element is narrowed from long to int; zero or a negative count yields a ticket
      // with no requests.
      int count = (int) MxXMLUtils.getElementValueLong(root, "count");
      bosStore bosStore = context.getInterface().allocStore(context.getSession());
      bosLocationSt bSt = CommonFunctions.getPreferedLocation(context, store, locationOverride);
      // The hashed-store check comes first, so a non-hashed store is reported as such even when it
      // is also not FCS enabled.
      if (!bSt.isHashed)
        throw new MatrixException("PreCheckin service not available on non hashed store " + store);
      if (!preCheckinEligible(bSt))
        throw new MatrixException("Can't find appropriate FCS enabled location for store " + store);

      ticket.setFcsURL(FcsSupport.getURL(context, "checkin", fromServer, bSt, ticket.getMCSInfo().getContextConnect()));
      for (int i = 0; i < count; i++) {
        String fcsuid = "";
        // Only external stores get an ID from the store's pre-checkin; other requests carry an
        // empty one.
        if (bSt.isExternal)
          fcsuid = bosStore.preCheckin(context.getSession(), store, locationOverride);
        ticket.addRequest(new CheckinData(bSt.locationName, bSt.storeName, bSt.isDBChecksum, fcsuid));
        // Each request adds the same location to the ticket.
        CommonFunctions.addLocation(ticket, bSt);
      }

      return CommonFunctions.exportTicket(ticket);
    } catch (Exception e) {
      throw CommonFunctions.handleError(context, e);
    }
  }

  /**
   * Parses args[0] into a ticket, proxy list, store and override, then delegates to the
   * six-argument overload.
   */
  public static TicketWrapper processCheckinStart(Context context, String[] args) throws Exception {

    Document doc = MxXMLUtils.getSAXBuilder().build(new StringReader(args[0]));
    Element root = doc.getRootElement();
    boolean fromServer = MxXMLUtils.getElementValueBoolean(root, "fromServer");
    return processCheckinStart(context, CommonFunctions.createTicket(context, "checkin", root), BusinessObjectProxy.getBopList(root.getChild("list")), MxXMLUtils.getElementValue(root, "store"), MxXMLUtils.getElementValue(root, "locationOverride"), fromServer);
  }

  /**
   * Same as the full overload with fromServer false.
   */
  public static TicketWrapper processCheckinStart(Context context, JobTicket ticket, java.util.List<BusinessObjectProxy> bopList, String location, String override) throws Exception {
    return processCheckinStart(context, ticket, bopList, location, override, false);
  }

  /**
   * Opens a checkin on every proxy's object and adds one request per proxy to the ticket, then
   * exports it; the location and server URL are fixed from the first proxy and reused for all the
   * others.
   */
  public static TicketWrapper processCheckinStart(Context context, JobTicket ticket, java.util.List<BusinessObjectProxy> bopList, String location, String override, boolean fromServer) throws Exception {
    Logger.log("Entering processCheckinStart");
    boolean cleanTrans = false;
    if (!CommonFunctions.inTransaction(context)) {
      // Unlike the other phases this opens its transaction with start(false).
      context.start(false);
      cleanTrans = true;
    }

    try {
      bosLocationSt bSt = null;
      boolean isFirst = true;
      Iterator<BusinessObjectProxy> it = bopList.iterator();
      while (it.hasNext()) {
        BusinessObjectProxy proxy = (BusinessObjectProxy) it.next();
        BusinessObject obj = new BusinessObject(proxy.getOID());
        // The object ID is read back through BusinessObject rather than taken from the proxy
        // directly.
        bosBusinessObjectFile file = (bosBusinessObjectFile) context.getInterface().allocBusinessObjectFile(context.getSession(), obj.getObjectId(context));
        try {
        // Only the first proxy resolves the location and URL; later proxies of another kind (file
        // versus version) still reuse that bSt.
        if (isFirst) {
          if (0 == proxy.getVcIndex()) {
            if (!FcsSupport.isCheckinEligible(context, proxy.getOID(), location))
              throw new MatrixException("Checkin failed: type has an override trigger");

            // The override is resolved through CommonFunctions before the location lookup; the
            // version branch below skips this step.
            override = CommonFunctions.getLocationOverride(context, override);
            bSt = file.getCheckinFCSLocation(location, override);
            // A location is accepted if it is either FCS enabled or a store; only when it is
            // neither does the checkin fail.
            if (!bSt.isFCSLocation && !bSt.isStore) {
              throw new MatrixException("Checkin failed: location " + bSt.locationName + " is not FCS enabled");
            }
          } else {
            if (!FcsSupport.isVcCheckinEligible(context, proxy.getOID()))
              throw new MatrixException("Checkin failed: type has an override trigger");
            // version files take the override as given
            bSt = file.getVcFCSLocation((int) proxy.getVcIndex(), override);
          }
          // isFirst is never reset in this loop, so this block is entered on every pass.
          ticket.setFcsURL(FcsSupport.getURL(context, "checkin", fromServer, null, bSt, ticket.getMCSInfo().getContextConnect()));
        }

        // if 0 == proxy.getVcIndex() then it's not a version file request
        if (0 == proxy.getVcIndex()) {
          // The begin result supplies the override flag that requestInfo copies into the request.
          bosFCSReturnSt bRSt = file.checkinFCSBegin(proxy.isAppend(), proxy.getFormat(), location, proxy.getFileName());
          ticket.addRequest(new CheckinData(bSt.locationName, bSt.storeName, proxy.getCorelationID(), proxy.getFileName(), bSt.isDBChecksum, requestInfo(proxy, bRSt), false, null, null, false));
        } else {
          // For version files the request's file name comes from the begin result, not from the
          // proxy.
          bosFCSReturnSt bRSt = file.checkinVcFCSBegin(proxy.getFileName(), (int) proxy.getVcIndex());
          Map<String, String> info = requestInfo(proxy, bRSt);
          // Version requests carry the specifier, its type and the proxy comment on top of the
          // common values.
          info.put(XMLTags.SPECIFIER_TAG, bRSt.specifier);
          info.put(XMLTags.SPECIFIER_TYPE_TAG, bRSt.specifierType);
          info.put(XMLTags.COMMENT_TAG, proxy.getComment());
          ticket.addRequest(new CheckinData(bSt.locationName, bSt.storeName, proxy.getCorelationID(), bRSt.fileName, bSt.isDBChecksum, info, false, null, null, false));
        }
        } finally {
        context.getInterface().freeBusinessObjectFile(context.getSession(), file);
        }
        // Runs after the handle is freed and only when no exception escaped the block above.
        CommonFunctions.addLocation(ticket, bSt);
      }

      if (cleanTrans) {
        context.commit();
        cleanTrans = false;
      }

      return CommonFunctions.exportTicket(ticket);
    } catch (Exception e) {
      try {
        if (cleanTrans)
          context.abort();
      } catch (Exception ex) {
        // the error we need to handle is the one we just caught
      }
      throw CommonFunctions.handleError(context, e);
    }
  }

  /**
   * The values of the proxy that the file server hands back in the receipt of its checkin.
   */
  private static Map<String, String> requestInfo(BusinessObjectProxy proxy, bosFCSReturnSt begin) {
    // Every value is stored as a string; processCheckinEnd parses append and unlock back with
    // Boolean.parseBoolean.
    Map<String, String> info = new HashMap<String, String>();
    info.put(XMLTags.BUSINESS_OBJECT_ID_TAG, proxy.getOID());
    info.put(XMLTags.FORMAT_TAG, proxy.getFormat());
    info.put(XMLTags.APPEND_TAG, Boolean.toString(proxy.isAppend()));
    info.put(XMLTags.UNLOCK_TAG, Boolean.toString(proxy.isLockUnlock()));
    // Unlike the other entries, this flag comes from the begin result rather than from the proxy.
    info.put(XMLTags.OVERRIDE_TAG, Boolean.toString(begin.overrideReplace));
    // A zero index marks a plain file request; any other value marks a version file.
    info.put(XMLTags.VCINDEX_TAG, Long.toString(proxy.getVcIndex()));
    return info;
  }
}
