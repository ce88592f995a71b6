/*
 * Serves file checkout, static file URL and copy requests for business object files held in file
 * collaboration server stores. The entry points that take an XML string parse it into lists of
 * BusinessObjectProxy and settings, then call the typed overloads. Checkout first deals with files
 * not yet in the target store: it reports them, resolves a remote location, or replicates them. It
 * then builds one JobTicket from per-file CheckoutData and exports it. Static URL generation
 * follows the same replicate-then-locate path but returns one exported string per file. Copies are
 * split into hard copies, sent through the shared static processCopy that picks the multi-file or
 * single-file copy service, and copy-on-write copies done by the server.
 */
package com.calnera.fcs.backend;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.AbstractFileURLPolicy;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.FileURLData;
import com.calnera.fcs.common.FileURLPolicy;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.StreamCompressionPolicy;
import com.calnera.fcs.common.StreamMngmtPolicy;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.fcs.fcs.Location;
import com.calnera.fcs.fcs.S3Protocol;
import com.calnera.fcs.mcs.ReplicationTrigger;
import com.calnera.jdl.bosBusinessObjectFile;
import com.calnera.jdl.bosBusinessObjectProxySt;
import com.calnera.jdl.bosCopyOnWriteCheckSt;
import com.calnera.jdl.bosFCSReturnSt;
import com.calnera.jdl.bosLocationSt;
import com.calnera.jdl.bosReplicationCheckSt;
import com.calnera.jdom.Element;
import com.calnera.jdom.input.SAXBuilder;
import com.calnera.util.MxXMLUtils;

import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.FcsSupport;
import matrix.db.JPO;
import matrix.db.JPOSupport;
import matrix.db.MQLCommand;
import matrix.db.Policy;
import matrix.db.TicketParam;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

/**
 * Has no instance fields; the only shared state is the static warning flag used by
 * replicateWithCallback, so one instance can serve any number of requests.
 */
public class CheckoutHandler
{

/**
 * Builds the checkout ticket for every proxy in list, or returns early with the proxies that still
 * need replication when allowRepliction is set. The replication phase may open and commit its own
 * transaction before the ticket phase opens a second one. The result is the exported JobTicket;
 * any failure aborts the transaction this method started and is rethrown through
 * CommonFunctions.handleError.
 */
private TicketWrapper processCheckout(Context context,
                                    TicketParam params,
                                    List<BusinessObjectProxy> list,
                                    String locationOverride,
                                    boolean lightweight,
                                    boolean autoEcoILMLocation,
                                    boolean fromILM,
                                    boolean allowRepliction,
                                    boolean web,
                                    boolean zipOutput,
                                    String outFileName,
                                    boolean delayRename)
    throws MatrixException
{
    Logger.log("Entering processCheckout");
    // Tracks whether this method, not the caller, owns the open transaction, so only that
    // transaction is committed or aborted here.
    boolean inTransaction = false;
    boolean frameContext = false;
    // Set to either the caller's context or a frame context; the finally block destroys it only
    // when it is a separate frame context.
    Context ctx = null;
    try
    {
        // Cache of locations keyed by location name, shared by the replication check and the
        // ticket loop so each location is resolved once.
        HashMap locationList = new HashMap(1);
        bosLocationSt firstLoc = null;
        // With the sameLocation option, the first file's checkout location is resolved up front
        // and decides below whether replication runs at all.
        if (autoEcoILMLocation && list.size() > 0)
        {
            BusinessObjectProxy bop = list.get(0);
            BusinessObject obj = new BusinessObject(bop.getOID());
            firstLoc = ((bosBusinessObjectFile)context.getInterface().allocBusinessObjectFile(context.getSession(), obj.getObjectId(context))).getCheckoutFCSLocation(bop.getFormat(),bop.getFileName(),locationOverride);
            locationList.put(firstLoc.locationName, firstLoc);
        }

        // replication is skipped when the first file is in a store that is not replicated
        if (firstLoc == null || !firstLoc.isStore || firstLoc.isReplicated)
        {
            boolean done = false;
            // In report-only mode nothing is copied: the proxies whose copy is not replicated are
            // collected and handed back to the caller instead of a ticket.
            if (allowRepliction){
                // If we need and support replication, do it now
                if (!CommonFunctions.inTransaction(context))
                {
                    context.start(true);
                    inTransaction = true;
                }
                ArrayList allBops = new ArrayList();
                // Each value of the returned map is a list of BopInOutPair, pairing a requested
                // proxy with the proxy of its copy.
                Map groupedByStore = BusinessObjectProxy.checkAndGroupReplicationList(
                                                            context, list, locationOverride, 
                                                            true, false, false);
                Iterator it = groupedByStore.values().iterator();
                while (it.hasNext())
                {
                    List bopInOutPairList = (List)it.next();
                    List inBOPList = new ArrayList();
                    List outBOPList = new ArrayList();
                    for (int i = 0; i < bopInOutPairList.size(); i++)
                    {
                        BusinessObjectProxy.BopInOutPair pair = (BusinessObjectProxy.BopInOutPair)bopInOutPairList.get(i);
                        // Only pairs whose copy is not yet replicated are of interest; replicated
                        // ones are already checked out from their copy.
                        if (!pair.getCopyBop().isReplicated())
                        {
                            inBOPList.add(pair.getInBop());
                            outBOPList.add(pair.getCopyBop());
                        }
                    }
                    if (inBOPList.size() > 0)
                    {
                        if (inBOPList.size() > 0)
                        {
                            allBops.addAll(inBOPList);
                        }
                    }
                }

                // The transaction must be committed before the early return below, since the
                // ticket phase that would otherwise commit it is skipped.
                if (inTransaction)
                {
                    // we have done the replication work for those files
                    // now we need to commit that before returning
                    context.commit();
                    inTransaction = false;
                }

                // A non-empty result means at least one file still needs replication; the caller
                // gets those source proxies in place of a checkout ticket.
                if (allBops.size() > 0)
                {
                    return new TicketWrapper(allBops);
                }
                done = true;

            }

            // Remote checkout is handled only for a single file: the server's replication status
            // supplies the location override, and no copy is made here.
            if (!done && list.size() == 1 && Settings.isRemoteCheckout(context))
            {
                // Get replication location
                bosBusinessObjectFile mo = (bosBusinessObjectFile)context.getInterface().allocBusinessObjectFile(context.getSession(), "");

                bosBusinessObjectProxySt bops[] = new bosBusinessObjectProxySt[1];
                if (locationOverride != null && locationOverride.length() > 0)
                {
                    // The override is set before getBosBop so the replication check sees the
                    // requested location.
                    list.get(0).setLocationOverride(locationOverride);
                }
                bops[0] = list.get(0).getBosBop();
                bosReplicationCheckSt rstat = mo.checkReplicationStatus(bops, false);
                // The first entry of the check result corresponds to the one proxy sent; its
                // location override replaces whatever was set above.
                list.get(0).setLocationOverride(rstat.inList[0].locationOverride);
                if (!rstat.inList[0].isReplicated) {
                    Logger.log("Remote checkout");
                }               
                done = true;
            }

            // Default path: replicate every non-replicated file now, synchronously, so the ticket
            // below can point at the copies.
            if (!done)
            {
                // If we need and support replication, do it now
                if (!CommonFunctions.inTransaction(context))
                {
                    context.start(true);
                    inTransaction = true;
                }

                Map groupedByStore = BusinessObjectProxy.checkAndGroupReplicationList(
                                                            context, list, locationOverride, 
                                                            true, true, true);
                Iterator it = groupedByStore.values().iterator();
                while (it.hasNext())
                {
                    List bopInOutPairList = (List)it.next();
                    List inBOPList = new ArrayList();
                    List outBOPList = new ArrayList();
                    for (int i = 0; i < bopInOutPairList.size(); i++)
                    {
                        BusinessObjectProxy.BopInOutPair pair = (BusinessObjectProxy.BopInOutPair)bopInOutPairList.get(i);
                        if (!pair.getCopyBop().isReplicated())
                        {
                            inBOPList.add(pair.getInBop());
                            outBOPList.add(pair.getCopyBop());
                        }
                    }

                    if (inBOPList.size() > 0)
                    {
                        StreamMngmtPolicy policy = new StreamMngmtPolicy();
                        policy.zipPolicy = StreamCompressionPolicy.FileExtension;
                        // The copy elements from replicateWithCallback are finished through the
                        // check-in end step, the same route a check-in takes.
                        CheckinHandler.processCheckinEnd(
                                context,
                                replicateWithCallback(context, params.getContextConnect(),
                                                        inBOPList, outBOPList, null, policy, ""),
                                true);
                    }
                }

                if (inTransaction)
                {
                    // we have done the replication work for those files
                    // now we need to commit that before returning
                    context.commit();
                    inTransaction = false;
                }

            }

        }


        // From here on ctx is the context that carries the ticket transaction; it starts as the
        // caller's context.
        ctx = context;

        // With no transaction, one is started on the caller's context; with only a read
        // transaction open, a separate frame context named Checkout gets its own transaction.
        if (!CommonFunctions.inTransaction(context))
        {
            ctx.start(true);
            inTransaction = true;
        }
        else if (!CommonFunctions.inUpdateTransaction(context))
        {
            ctx = context.getFrameContext("Checkout");
            ctx.start(true);
            inTransaction = true;
            frameContext = true;
        }

        // Sum of file sizes in bytes, reported to the ticket as the total transfer size.
        long totalSize = 0;
        JobTicket ticket = null;
        // The file interface is allocated for the first proxy's object and used for all files, so
        // list must not be empty at this point.
        bosBusinessObjectFile mo = (bosBusinessObjectFile)ctx.getInterface().allocBusinessObjectFile(ctx.getSession(), list.get(0).getOID());
        bosFCSReturnSt fcsList[];
        // Keyed by path plus file name to find duplicate output names; values are CheckoutData, an
        // Integer counter or a marker object, depending on the mode.
        HashMap isAdded = new HashMap(list.size());
        boolean switchStream = false;
        ArrayList requests = new ArrayList(list.size());
        // Stays true only while every proxy has a correlation ID; one missing ID disables the sort
        // below.
        boolean dependencyChainSupported = true;

        Iterator it = list.iterator();

        ArrayList sindleStore = new ArrayList();
        // Proxies without their own location override inherit locationOverride; those with vcIndex
        // 0 are gathered for one batched checkoutFCSList call.
        for(int i = 0; i < list.size(); i++) {
            BusinessObjectProxy bop = list.get(i);
            if (!FcsResources.isNull(locationOverride) && FcsResources.isNull(bop.getLocationOverride())) {
                bop.setLocationOverride(locationOverride);
            }
            if (bop.getVcIndex() == 0) {
                sindleStore.add(bop.getBosBop());
            }
        }

        bosBusinessObjectProxySt just_bops[] = new bosBusinessObjectProxySt[sindleStore.size()];
        just_bops = (bosBusinessObjectProxySt[])sindleStore.toArray(just_bops);
        // The returned entries line up with just_bops, in the order those proxies appear in list.
        fcsList = mo.checkoutFCSList(just_bops,lightweight);


        // Walks list again, handing out batched results in order to proxies with vcIndex 0.
        // Example: for proxies A (0), B (2), C (0), A gets fcsList[0], B is fetched with
        // checkoutVcFCS, C gets fcsList[1].
        int fcsIndex = 0;
        while (it.hasNext())
        {
            BusinessObjectProxy bop = (BusinessObjectProxy) it.next();
            bosLocationSt loc = null;

            bosFCSReturnSt fcs = null;
            if (bop.getVcIndex() > 0)
              fcs = mo.checkoutVcFCS(bop.getBosBop(), lightweight);
            else
              fcs = fcsList[fcsIndex++];
            // the location may already be in the list of known locations
            if ((loc = (bosLocationSt)locationList.get(fcs.locationName)) == null)
            {
              // A location not seen before is resolved through the vc lookup when vcIndex is above
              // 0, or from the store and location names otherwise.
              if (bop.getVcIndex() > 0)
                loc = mo.getVcFCSLocation((int)bop.getVcIndex(), locationOverride);
              else
                loc = CommonFunctions.getLocationInfo(ctx, fcs.storeName, fcs.locationName);
              // Once the ticket exists, each newly met location must resolve to the same FCS URL
              // as the ticket, since one ticket is served by one FCS.
              if (ticket != null)
              {
                String fcsURL = FcsSupport.getURL(ctx, "checkout", fromILM, null, loc, 
                                            CommonFunctions.getContextConnect(params));
                if (!Objects.equals(ticket.getFcsURL(), fcsURL))
                {
                        throw new Exception("The requested files are in different FCS, the list of files needs to be splitted by store.");
                }

                // add the location info to the ticket
                CommonFunctions.addLocation(ticket, loc);
              }
              // The location is cached whether or not a ticket exists yet, so later files from the
              // same location skip the URL check.
              locationList.put(loc.locationName, loc);
            }

            // The ticket is created from the first file's location; later locations are added
            // through addLocation above.
            if (ticket == null)
            {
                ticket = CommonFunctions.createTicket(ctx, "checkout", params, loc, fromILM);
            }

            long local_int = new Long(fcs.size);
            String p = bop.getPath();
            CheckoutData cod = new CheckoutData(loc.locationName, loc.storeName, fcs.hashName, fcs.fileName,
                    p,
                    local_int,
                    bop.isLockUnlock(),
                    bop.getCorelationID(),
                    fcs.checksum,
                    loc.isDBChecksum,
                    loc.isDBChecksumWarnOnly
                        );
            // In web mode duplicate names are renamed with a numeric suffix. Example with path
            // docs and file a.txt: the first entry becomes docs/a.txt_0, the second docs/a.txt_1,
            // and a third docs/a.txt_2.
            if (web)
            {
                Object previous = isAdded.get(p + fcs.fileName);
                if (previous != null)
                {
                    Integer index = null;

                    // On the first duplicate the stored entry is still the earlier CheckoutData,
                    // which is renamed to suffix _0; from then on the map holds the last index
                    // used.
                    if (previous instanceof CheckoutData)
                    {
                        CheckoutData tmp = (CheckoutData)previous;
                        String path = tmp.getPath();
                        if (FcsResources.isNull(path))
                        {
                            tmp.setPath(fcs.fileName + "_0");
                        }
                        else
                        {
                            tmp.setPath(path + '/' + fcs.fileName + "_0");
                        }
                        index = 0;
                    }
                    else if (previous instanceof Integer)
                    {
                        index = (Integer)previous;
                    }


                    // The counter is incremented before it is stored and used, so the current file
                    // gets the next suffix after the earlier one.
                    isAdded.put(p + fcs.fileName, ++index);
                    String tmpfilepath;
                    if (FcsResources.isNull(p))
                    {
                        tmpfilepath = fcs.fileName + "_" + index.toString();
                    }
                    else
                    {
                        tmpfilepath = p + '/' + fcs.fileName + "_" + index.toString();
                    }
                    cod.setPath(tmpfilepath);
                }
                else
                {
                    isAdded.put(p + fcs.fileName, cod);
                }
            }
            else
            if (!switchStream)
            {
                if (isAdded.get(p + fcs.fileName) != null)
                {
                    ticket.setStreamHandlerType("http");
                    zipOutput = false;
                    switchStream = true;
                }
                else
                {
                    isAdded.put(p + fcs.fileName, new Object());
                }
            }
            if (dependencyChainSupported && FcsResources.isNull(bop.getCorelationID()))
            {
                dependencyChainSupported = false;
            }
            requests.add(cod);
            totalSize += local_int;

        }

        // Sorting uses the natural ordering of CheckoutData and is done only when every request
        // has a correlation ID.
        if (dependencyChainSupported)
        {
            Collections.sort(requests);
        }

        //iterate over the list of CheckoutData objects and add them to the ticket.
        Iterator requestsIter = requests.iterator();
        while (requestsIter.hasNext())
        {
            ticket.addRequest((CheckoutData)requestsIter.next());
        }

        // Zip output is applied after the loop, so a switch to http caused by a duplicate name is
        // not overridden.
        if (zipOutput)
        {
            ticket.setStreamHandlerType("zip");
            ticket.setOutputFileName(outFileName);
        }

        if (delayRename)
        {
            ticket.setDelayTimestamp(true);
        }

        ticket.setTotalTransferBytes(totalSize);
        // The file count is the number of proxies in list, which includes duplicates and vc files.
        ticket.setFileCount(list.size());


        // Only a transaction opened by this method is committed; a caller's update transaction is
        // left open.
        if (inTransaction)
        {
            ctx.commit();
            inTransaction = false;
        }

        return CommonFunctions.exportTicket(ticket);
    }
    catch(Exception exp)
    {
        // Abort errors are swallowed so the original exception is the one reported; a frame
        // context is aborted in place of the caller's context.
        try
        { 
            if (inTransaction)
            {
                if (frameContext && ctx != null)
                {
                    ctx.abort();
                }
                else
                {
                    context.abort();
                }
            }
        }
        catch (Exception exp1)
        {
        }
        throw CommonFunctions.handleError(context, exp);
    }
    finally
    {
        // Only a frame context is destroyed; the caller's context stays usable.
        if (ctx != null && ctx != context)
        {
            try
            {
                ctx.destroy();
            }
            catch (Exception exp2)
            {
            }
        }
    }
}

/**
 * Set once the warning about MX_FCS_REPLICATE_PROGRAM_NAME has been logged, so later calls do not
 * repeat it.
 */
static boolean _allreadyWarned = false;

/**
 * Copies inBops to outBops through processCopy, first letting a store-configured replication
 * trigger filter the source list. A null loc is resolved from the first destination proxy, so
 * outBops must not be empty then. The trigger's result replaces inBops, while outBops is passed on
 * unchanged, so a trigger that drops entries must keep the two lists aligned for the copy.
 */
static
List<Element> replicateWithCallback(Context context, String mcs, List<BusinessObjectProxy> inBops,
        List<BusinessObjectProxy> outBops, bosLocationSt loc, StreamMngmtPolicy streamMngmtPolicy, String outFileName)
    throws Exception
{
    if (loc == null)
    {
        loc = CommonFunctions.getLocationInfo(context, outBops.get(0));
    }
    String callback = loc.replicationTriggerClass;
    // With no trigger class on the location, the old environment variable only causes a warning
    // and has no other effect.
    if (FcsResources.isNull(callback))
    {
        if (!_allreadyWarned && !FcsResources.isNull(Environment.getValue(context, "MX_FCS_REPLICATE_PROGRAM_NAME")))
        {
            _allreadyWarned = true;
            Logger.log("MX_FCS_REPLICATE_PROGRAM_NAME is no longer used",3);
        }
    }
    else
    {
        // A JPO program name is mapped to its class name first; when no mapping exists, the
        // configured value is used as the class name directly.
        String override = JPOSupport.getClassName(context, callback);
        if (FcsResources.isNull(override))
        {
            override = callback;
        }
        Class clazz = JPOSupport.newClass(context, override, 1);
        // A loaded class that does not implement ReplicationTrigger is ignored and the copy
        // proceeds without filtering.
        if (ReplicationTrigger.class.isAssignableFrom(clazz))
        {
            ReplicationTrigger trigger = (ReplicationTrigger)JPOSupport.construct(context, new String[] {}, clazz);
            // The trigger receives copies of both lists, so changes it makes to those lists do not
            // reach the caller's lists.
            inBops = trigger.check(context, mcs, new ArrayList<BusinessObjectProxy>(inBops), new ArrayList<BusinessObjectProxy>(outBops));
        }
    }
    return processCopy(context, mcs, inBops, outBops, streamMngmtPolicy, outFileName);
}

/**
 * Copies inBops to outBops with compression chosen by file extension and finishes the result
 * through processCheckinEnd, skipping any replication trigger.
 */
static void replicate(Context context, String mcs, ArrayList<BusinessObjectProxy> inBops, ArrayList<BusinessObjectProxy> outBops)
    throws Exception
{
    StreamMngmtPolicy streamMngmtPolicy = new StreamMngmtPolicy();
    streamMngmtPolicy.zipPolicy = StreamCompressionPolicy.FileExtension;
    CheckinHandler.processCheckinEnd(
        context, processCopy(context, mcs, inBops, outBops, streamMngmtPolicy, ""), true);
}

/**
 * Parses the XML request in argv[0] and calls the typed processCheckout. The flags sameLocation,
 * fromServer, returnSyncInfo and delayTimestamp map to autoEcoILMLocation, fromILM,
 * allowRepliction and delayRename.
 */
public TicketWrapper processCheckout(Context context, String argv[])throws Exception
{
    Element root = MxXMLUtils.getSAXBuilder().build(new StringReader(argv[0])).getRootElement();

    TicketParam params = new TicketParam(root.getChild("params"));
    boolean zipOutput = MxXMLUtils.getElementValueBoolean(root, "zipOutput");
    boolean lightweight = MxXMLUtils.getElementValueBoolean(root, "lightweight");
    boolean autoEcoILMLocation = MxXMLUtils.getElementValueBoolean(root, "sameLocation");
    String locationOverride = MxXMLUtils.getElementValue(root, "locationOverride");
    boolean delayRename = MxXMLUtils.getElementValueBoolean(root, "delayTimestamp");
    boolean fromILM = MxXMLUtils.getElementValueBoolean(root, "fromServer");
    boolean allowRepliction = MxXMLUtils.getElementValueBoolean(root, "returnSyncInfo");
    boolean web = MxXMLUtils.getElementValueBoolean(root, "web");
    String outFileName = MxXMLUtils.getElementValue(root, "outFileName");
    
    List<BusinessObjectProxy> list = BusinessObjectProxy.getBopList(root.getChild("list"));

    TicketWrapper ticket = processCheckout(context, params, list, locationOverride, lightweight, autoEcoILMLocation, fromILM, allowRepliction, web, zipOutput, outFileName, delayRename);

    return ticket;
}

/**
 * Reports whether every proxy under the list key of the packed arguments can be checked out with
 * the given location override. It stops at the first ineligible file. An empty list gives true,
 * and any exception, including a missing list, gives false.
 */
public Boolean checkoutEligible(Context context, String[] args) throws MatrixException{
    boolean retVal = true;
    try{
        HashMap m = (HashMap) JPO.unpackArgs(args);// allocating map of parameters

        List<BusinessObjectProxy> list = (List) m.get("list");

        String locationOverride = (String) m.get("locationOverride");
        for (BusinessObjectProxy bop : list) {          
            retVal = FcsSupport.isCheckoutEligible(context, bop.getOID(),
                                                    bop.getFormat(), bop.getFileName(),
                                                    locationOverride);
            if (!retVal) {
                break;
            }
        }        
    } catch (Exception e){
        return new Boolean(false);
    }

    return new Boolean(retVal);
}


/**
 * Parses the XML request in argv[0] into the MCS URL, the proxy list and the URL policy, then
 * calls the typed overload after enabling tracing if configured.
 */
public String[] processGetStaticFileURL(Context context, String[] argv) throws Exception
{

    CommonFunctions.checkTrace(context);

    Element root = MxXMLUtils.getSAXBuilder().build(new StringReader(argv[0])).getRootElement();
    String mcsURL = MxXMLUtils.getElementValue(root, "mcsURL");

    ArrayList<BusinessObjectProxy> list = BusinessObjectProxy.getBopList(root.getChild("list"));
    FileURLPolicy policy = (FileURLPolicy)AbstractFileURLPolicy.parseXML(root.getChild("fileURLPolicy"));
    return processGetStaticFileURL(context, mcsURL, list, policy);

}

/**
 * Returns one URL string per proxy, in list order, after making sure each file is available at its
 * checkout location. An empty list returns an empty array without touching the database. Unless an
 * update transaction is already open, the work runs in a fresh frame context with its own
 * transaction, which is committed on success, aborted on failure and destroyed in all cases.
 */
public String[] processGetStaticFileURL(Context context, String mcsURL, ArrayList<BusinessObjectProxy> list, FileURLPolicy fileURLPolicy)
        throws Exception
{
    Context ctx2 = context;
    boolean inTransaction;

    inTransaction = false;
    String results[] = new String[list.size()];
    
    if (list.size() == 0)
    {
        return results;
    }
    
    try
    {
        if (!CommonFunctions.inUpdateTransaction(context))
        {
            ctx2 = context.getFrameContext("");
            inTransaction = true;
            ctx2.start(true);
        }

        bosBusinessObjectFile mo = (bosBusinessObjectFile)ctx2.getInterface().allocBusinessObjectFile(ctx2.getSession(), "");

        //replicate before making URL
        if (Settings.isRemoteCheckout(ctx2)) {
          //get the replication location
          ArrayList bops_l = new ArrayList();
          for (BusinessObjectProxy bop : list) {
            bops_l.add(bop.getBosBop());
          }
          bosBusinessObjectProxySt bops[] = new bosBusinessObjectProxySt[bops_l.size()];
          bops = (bosBusinessObjectProxySt[])bops_l.toArray(bops);
          bosReplicationCheckSt rstat = mo.checkReplicationStatus(bops, false);
          int index = 0;
          for (BusinessObjectProxy bop : list) {
            bop.setLocationOverride(rstat.inList[index].locationOverride);
            if (!rstat.inList[index].isReplicated) {
              Logger.log("Remote media");
            }
            index++;
          }
        } else {
          // Otherwise non-replicated files are replicated through the same trigger-aware copy used
          // by checkout, using mcsURL as the MCS address.
          Map groupedByStore = BusinessObjectProxy.checkAndGroupReplicationList(
                                                ctx2, list, null, 
                                                true, true, true);
          Iterator it = groupedByStore.values().iterator();
          while (it.hasNext())
          {
              List bopInOutPairList = (List)it.next();
              List<BusinessObjectProxy> inBOPList = new ArrayList<BusinessObjectProxy>();
              List<BusinessObjectProxy> outBOPList = new ArrayList<BusinessObjectProxy>();
              for (int i = 0; i < bopInOutPairList.size(); i++)
              {
                  BusinessObjectProxy.BopInOutPair pair = (BusinessObjectProxy.BopInOutPair)bopInOutPairList.get(i);
                  if (!pair.getCopyBop().isReplicated())
                  {
                      inBOPList.add(pair.getInBop());
                      outBOPList.add(pair.getCopyBop());
                  }
              }

              if (inBOPList.size() > 0)
              {
                  StreamMngmtPolicy policy = new StreamMngmtPolicy();
                  policy.zipPolicy = StreamCompressionPolicy.FileExtension;
                  CheckinHandler.processCheckinEnd(
                          ctx2,
                          replicateWithCallback(ctx2, mcsURL, inBOPList, outBOPList, null, policy, ""),
                          true);
              }
          }
        }
        //finish replication
        bosBusinessObjectProxySt bops_sts[] = new bosBusinessObjectProxySt[list.size()];
        ArrayList bops_l = new ArrayList();
        for (BusinessObjectProxy bop : list) {
          bops_l.add(bop.getBosBop());
        }
        bops_sts = (bosBusinessObjectProxySt[])bops_l.toArray(bops_sts);
        // A lightweight checkout call whose results line up with list, so output[index] belongs to
        // the proxy being processed.
        bosFCSReturnSt output[] = mo.checkoutFCSList(bops_sts, true);

        int index = 0;

        for(BusinessObjectProxy bop: list){
            int urlType = 0;
            
            bosFCSReturnSt fcsresp = output[index];

            bosLocationSt loc = CommonFunctions.getLocationInfo(ctx2, fcsresp.storeName, fcsresp.locationName);
            // The FCS URL is built for the dynamicImage operation, and its version decides the URL
            // format below.
            String curFCSURL = FcsSupport.getURL(ctx2, "dynamicImage", false, null, loc, mcsURL);   
            Location retloc = CommonFunctions.convertTOFCSLocation(loc);
            
            FcsVersion cur_fcs_version = null;
            
            // A location with its own FCS URL is asked for its version; otherwise the current
            // version is assumed.
            if (!FcsResources.isNull(loc.fcsURL)) {
                cur_fcs_version = VersionMap.getFCSVersion(curFCSURL, ctx2);
            } else {
                cur_fcs_version = FcsVersion.getCurrentVersion();
            }
            /* If the FCS store is in S3 and direct get from S3 is enabled,
               a preauthenticated URL is generated
            */
            if ("s3".equals(loc.protocol) && !FcsResources.isNull(FcsResources.get("ematrix.fcs.s3.directget", "")))
            {    
                FcsContext fcsctx = new FcsContext();
                S3Protocol proto = new S3Protocol(fcsctx, retloc);
                String p_url = proto.generateStaticURL(fcsresp.hashName, fileURLPolicy.getExpiration(), fcsresp.fileName);
                results[index++] = p_url;
            }
            else
            {
                // An empty mcsURL falls back to the framework MCS URL for the FCS side, while the
                // raw mcsURL is still passed on to FileURLData.
                String fcsMcsURL = FcsResources.isNull(mcsURL) ? FcsSupport.getFrameworkMCSURL(ctx2) : mcsURL;

                FileURLData fileStaticData = new FileURLData(bop.getFileName(), fcsresp.hashName, retloc, 
                                                                            new Long(fcsresp.size), mcsURL, new Boolean(FcsResources.getDebug()), 
                                                                            fileURLPolicy, curFCSURL, fcsMcsURL);

                //return MLC style URL if FCS version is older than R418
                if (cur_fcs_version.IsStrictlyOlderVersionThan(FcsVersion.R418)) {
                    urlType = 1;
                }
                if (0 != urlType){
                    fileStaticData.isFileURLMLC(true);
                }
                // index advances in both branches, keeping results aligned with both list and
                // output.
                results[index++] = fileStaticData.getExportString();
            }
        }

        // Freeing the file interface is best effort; its errors are ignored so they cannot undo a
        // successful result.
        try { 
          if (mo != null)
            context.getInterface().freeBusinessObjectFile(context.getSession(), mo);
        } catch (Exception mex) {}
        if (inTransaction)
        {
            ctx2.commit();
            inTransaction = false;
        }
    }
    catch (Exception xexp)
    {
        try
        {
            if (inTransaction)
            {
                ctx2.abort();
            }
        }
        catch (Exception _e)
        {
        }
        throw CommonFunctions.handleError(ctx2, xexp);
    }
    finally
    {
        if (ctx2 != context)
        {
            ctx2.destroy();
        }
    }

    return results;
}

/**
 * Decodes and runs a copy request, choosing the standard copy when MX_ADKCOPY_COPYONWRITE_SUPPRESS
 * is set and the copy-on-write aware path otherwise.
 */
public void processCopy(Context context, String input[]) throws Exception
{
    CommonFunctions.setUpAuth(context);
    CommonFunctions.checkTrace(context);

    if (FcsResources.get("MX_ADKCOPY_COPYONWRITE_SUPPRESS", false))
    {
        processCopyStandard(context, input);
    }
    else
    {
        processCopyCOW(context, input);
    }
}

// Process a copy request of files. Typically this will be a list of files where we are copying content
// between the same store or from different stores.
private void processCopyStandard(Context context, String input[])throws Exception
{
    Logger.log("Entering processCopy");

    // Copies every list entry to the copyList entry at the same position through processCopy, with
    // no transaction of its own; the caller's transaction state is used as is.
    try
    {
        Element root = MxXMLUtils.getSAXBuilder().build(new StringReader(input[0])).getRootElement();
        ArrayList<BusinessObjectProxy> list = BusinessObjectProxy.getBopList(root.getChild("list"));
        ArrayList<BusinessObjectProxy> copyList = BusinessObjectProxy.getBopList(root.getChild("copyList"));
        StreamMngmtPolicy streamMngmtPolicy = new StreamMngmtPolicy();
        streamMngmtPolicy.zipPolicy = StreamCompressionPolicy.FileExtension;

        String mcsURL = MxXMLUtils.getElementValue(root, "mcsURL");
        CheckinHandler.processCheckinEnd(
                context,
                processCopy(context, mcsURL, list, copyList, streamMngmtPolicy, ""),
                false);
    
        }
    catch (Exception e)
    {
        throw CommonFunctions.handleError(context, e);
    }
}

// Process a copy request of files. Typically this will be a list of files where we are copying content
// between the same store or from different stores.
private void processCopyCOW(Context context, String input[])throws Exception
{
    Logger.log("Entering processCopy");

    // Splits the requested pairs into hard copies and copy-on-write copies, then runs both inside
    // one transaction so they commit or abort together.
    try
    {
        SAXBuilder builder = new SAXBuilder();
        // external entities are not resolved
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Element root = builder.build(new StringReader(input[0])).getRootElement();
        ArrayList<BusinessObjectProxy> list = BusinessObjectProxy.getBopList(root.getChild("list"));
        ArrayList<BusinessObjectProxy> copyList = BusinessObjectProxy.getBopList(root.getChild("copyList"));

        StreamMngmtPolicy streamMngmtPolicy = new StreamMngmtPolicy();
        streamMngmtPolicy.zipPolicy = StreamCompressionPolicy.FileExtension;

        ArrayList<BusinessObjectProxy> hardcopyInBops = new ArrayList<BusinessObjectProxy>();
        ArrayList<BusinessObjectProxy> hardcopyOutBops = new ArrayList<BusinessObjectProxy>();
        ArrayList<BusinessObjectProxy> copyonwriteInBops = new ArrayList<BusinessObjectProxy>();
        ArrayList<BusinessObjectProxy> copyonwriteOutBops = new ArrayList<BusinessObjectProxy>();


        // splitList fills the four lists from the server's decision; each in list stays aligned
        // with its out list.
        splitList(context, list, copyList, hardcopyInBops, hardcopyOutBops,
                                  copyonwriteInBops, copyonwriteOutBops);

        boolean inTransaction = false;
        if (!CommonFunctions.inTransaction(context))
        {
            context.start(true);
            inTransaction = true;
        }

        try
        {
            // Hard copies run first through the FCS copy services; copy-on-write pairs are then
            // handled by the server alone.
            if (hardcopyInBops.size() > 0)
            {
                CheckinHandler.processCheckinEnd(
                        context,
                        processCopy(context, MxXMLUtils.getElementValue(root, "mcsURL"), hardcopyInBops, hardcopyOutBops, streamMngmtPolicy, ""),
                        false);
            }

            if (copyonwriteInBops.size() > 0)
            {
                processCOWCopy(context, copyonwriteInBops, copyonwriteOutBops);
            }

            if (inTransaction)
            {
                // The flag is cleared before commit, so a failing commit is not followed by an
                // abort in the handler below.
                inTransaction = false;
                context.commit();
            }
        }
        catch (Exception exp)
        {

            try
            {
                if (inTransaction)
                {
                    context.abort();
                    inTransaction = false;
                }
            }
            catch (Exception _e)
            {
            }
            throw CommonFunctions.handleError(context, exp);
        }
    }
    catch (Exception e)
    {
        throw CommonFunctions.handleError(context, e);
    }
}

/**
 * Asks the server to perform copy-on-write for the given pairs. Both arrays keep list order, so
 * srcList[i] and destList[i] stay paired.
 */
private
void processCOWCopy(Context context, ArrayList<BusinessObjectProxy> srcList, ArrayList<BusinessObjectProxy> destList)
    throws RemoteException, MatrixException, Exception
{
    bosBusinessObjectProxySt inList[] = new bosBusinessObjectProxySt[srcList.size()];
    for (int i = 0; i < srcList.size(); i++)
    {
        inList[i] = srcList.get(i).getBosBop();
    }

    bosBusinessObjectProxySt copyList[] = new bosBusinessObjectProxySt[destList.size()];
    for (int i2 = 0; i2 < destList.size(); i2++)
    {
        copyList[i2] = destList.get(i2).getBosBop();
    }

    context.getInterface().allocBusinessObjectFile(context.getSession(), "").copyOnWrite(inList, copyList);
}

/**
 * Sends the source and destination pairs to the server's selectCopyOnWrite check and copies its
 * answer into the four output lists. The hard-copy lists both take hcSize entries and the
 * copy-on-write lists both take cowSize entries.
 */
private
void splitList(Context context,
               ArrayList<BusinessObjectProxy>   srcList,
               ArrayList<BusinessObjectProxy>   destList,
               ArrayList<BusinessObjectProxy>   hardcopyInList,
               ArrayList<BusinessObjectProxy>hardcopyOutList,
               ArrayList<BusinessObjectProxy>copyonwriteInList,
               ArrayList<BusinessObjectProxy>copyonwriteOutList)
    throws RemoteException, MatrixException, Exception
{
    bosBusinessObjectProxySt inList[] = new bosBusinessObjectProxySt[srcList.size()];
    for (int i = 0; i < srcList.size(); i++)
    {
        inList[i] = srcList.get(i).getBosBop();
    }

    bosBusinessObjectProxySt copyList[] = new bosBusinessObjectProxySt[destList.size()];
    for (int i2 = 0; i2 < destList.size(); i2++)
    {
        copyList[i2] = destList.get(i2).getBosBop();
    }

    bosCopyOnWriteCheckSt check = context.getInterface().allocBusinessObjectFile(context.getSession(), "").selectCopyOnWrite(inList, copyList);

    CommonFunctions.convertList(check.hcInList, hardcopyInList, check.hcSize);
    CommonFunctions.convertList(check.hcCopyList, hardcopyOutList, check.hcSize);
    CommonFunctions.convertList(check.cowInList, copyonwriteInList, check.cowSize);
    CommonFunctions.convertList(check.cowCopyList, copyonwriteOutList, check.cowSize);
}

/**
 * Copies each file in list to the matching entry of copyList and returns the copy service's result
 * elements, each tagged with a fileid. Either list being empty returns an empty list and logs a
 * warning at level 3. The destination store and location come from the first entry of copyList, so
 * all destinations are treated as one store.
 */
public static
List<Element> processCopy(Context context, String mcsURL, List<BusinessObjectProxy> list,
                                List<BusinessObjectProxy> copyList, StreamMngmtPolicy streamMngmtPolicy, 
                                String outFileName)
    throws Exception
{
    if (list.size() == 0 || copyList.size() == 0)
    {
        Logger.log("processCopy called with empty bops list", 3);
        return new ArrayList<Element>(0);
    }
    
    boolean mult_files_support = false;
    boolean mcsupport = false;

    BusinessObjectProxy firstDestBop = copyList.get(0);
    String destStore = firstDestBop.getStore();
    String destLocationOverride = firstDestBop.getLocationOverride();
    // With no store on the destination, the store of the object's policy is read through MQL and
    // written back onto the first destination proxy.
    if (FcsResources.isNull(destStore))
    {
        String OID = firstDestBop.getOID();
        BusinessObject obj = new BusinessObject(OID);
        Policy pol = obj.getPolicy(context);

        MQLCommand mql = new MQLCommand();
        boolean ok = mql.executeCommand(context, "print policy $1 select $2 dump $3",
            new String[] { pol.getName(), "store", "|" });
        if (!ok)
        {
            throw new MatrixException(mql.getError());
        }
        destStore = mql.getResult().trim();

        Logger.log("processCopy setting dest store to :" + destStore);
        firstDestBop.setStore(destStore);
    }

    bosLocationSt preferedDestLocation = CommonFunctions.getPreferedLocation(
      context, destStore, destLocationOverride);
    String destProtocol = preferedDestLocation.protocol;
    // Only file and s3 protocol locations can use the multi-file copy service.
    if (destProtocol.equals("file") || destProtocol.equals("s3")) {
      mcsupport = true;
    }
    Logger.log("dest FCS protocol support MCopy " + mcsupport);

    String fcsURL = FcsSupport.getURL(context, "copy", true, null, preferedDestLocation, mcsURL);

    boolean FSync = Settings.isFastSyncOn(context);
    Logger.log("fcssetting bucket sync :" + FSync);
    // The FCS version is queried only with fast sync on; otherwise mult_files_support stays false
    // and the single-file copy service is used.
    if (FSync) {
        FcsVersion dest_fcs_version = VersionMap.getFCSVersion(fcsURL, context);
        Logger.log("processCopy dest FCS " + fcsURL + " version is " + dest_fcs_version.getVersionString());
        //preparing the selection of copy service
        //check if the destination FCS support multiple files copy
        //if mult files support == false then we need to use the original Copy Service
        mult_files_support = FcsVersion.R212.IsStrictlyOlderVersionThan(dest_fcs_version);
    }
    
    List outputList = null;
    ArrayList outFileIds = new ArrayList();
    // The multi-file service is chosen only when the version, the protocol and the MCopy switch
    // all allow it.
    if (mult_files_support && mcsupport && !FcsResources.isMCopyDisabled()) {
        Logger.log("processCopy using multiple files copy service");
        outputList = MCopyHandler.processCopy(context, mcsURL, list, copyList, streamMngmtPolicy, outFileIds, outFileName);
    } else {
        Logger.log("processCopy using copy service");
        outputList = CopyHandler.processCopy(context, mcsURL, list, copyList, streamMngmtPolicy, outFileIds);
    }
    // The copy handlers fill outFileIds alongside their results; the i-th id is written into the
    // i-th element, so outFileIds must hold at least as many entries as outputList.
    for (int i = 0; i < outputList.size(); i++) {
      Element elt = (Element)outputList.get(i);
      MxXMLUtils.setElementValue(elt, "fileid", (String)outFileIds.get(i));
    }
    return outputList;
}

}
