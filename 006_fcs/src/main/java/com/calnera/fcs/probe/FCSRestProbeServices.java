/*
 * Exposes authenticated REST probes under /fcsprobes that test and measure file-store services.
 * availabilitycheck makes sure a probe business object exists (createObject), groups captured
 * stores by protocol and distinct ping URL, and then runs one checkin followed by one checkout of
 * a generated file per URL through checkinTest and checkoutTest, each in its own transaction.
 * stats and diskavailable walk every store and its locations through an FcsAbstraction and report
 * size, file count or disk space. dbtofs compares checker log files on disk with reference logs
 * held on a reference object, and excludeList maps reference-log names to file URLs.
 * availabilitycheck, dbtofs and excludeList shut down their context in a finally block, and every
 * endpoint except ping turns an uncaught Throwable into a 500 plain-text response.
 */
package com.calnera.fcs.probe;

import com.dassault_systemes.fcs.backend.FcsAbstraction;
import com.dassault_systemes.fcs.backend.FcsCommonFunctions;
import com.dassault_systemes.fcs.backend.LocationDef;
import com.dassault_systemes.platform.restServices.RestService;
import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.InputStreamSource_2;
import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.client.fcs.streamer.NopeFCSProbeOutputStreamSource;
import com.calnera.client.fcs.streamer.VirtualFCSProbeInputStreamSource;
import com.calnera.fcs.backend.FcsAbstractionM1Impl;
import com.calnera.fcs.mcs.CheckinEnd;
import com.calnera.fcs.mcs.CheckinStart;
import com.calnera.fcs.mcs.Checkout;
import com.calnera.fcs.mcs.FileURL;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.FcsSupport;
import matrix.db.FileList;
import matrix.db.MQLCommand;
import matrix.db.Store;
import matrix.db.StoreList;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/fcsprobes")
public class FCSRestProbeServices extends RestService {

    /**
     * Static and shared by every request; it is also used by the static checkinTest and
     * checkoutTest helpers.
     */
    static final Logger logger = LoggerFactory.getLogger(FCSRestProbeServices.class.getName());

    /**
     * These constants identify the reference business object used by dbtofs and excludeList: the
     * files of the format below hold one reference log per store or location, named after that
     * store or location with spaces replaced by underscores.
     */
    private static final String dbtofs_busType = "FCSProbeDBtoFSCheckType";
    private static final String dbtofs_busName = "FCSProbeDBtoFSCheckBOName";
    private static final String dbtofs_busRev = "0";
    private static final String dbtofs_format = "FCSProbeDBtoFSCheckFormat";
    private static final String dbtofs_vaultName = "eService Sample";
    private static final String dbtofs_storeName = "STORE";

    /**
     * Store type value that availabilitycheck requires; stores of any other type are skipped.
     */
    private static final String CAPTURED = "captured";

    /**
     * These constants identify the probe object, format, policy and store that availabilitycheck
     * uses, and that createObject defines when the object is absent.
     */
    private static final String availability_busType = "FCSAvailabilityProbType";
    private static final String availability_busName = "FCSAvailabilityProbeObj1";
    private static final String availability_busRev = "0";
    private static final String availability_format = "FCSAvailabilityProbeFormat";
    private static final String availability_policy = "FCSAvailabilityProbePolicy";
    private static final String availability_vaultName = "eService Sample";
    private static final String availability_storeName = "STORE";
    /**
     * Used as the checked-in file name only when the request has no x-forwarded-for header.
     */
    private static final String availability_fileName_default = "FCSAvailabilityProbFile";

    private final static String HEADER_FORWARDED_FOR = "x-forwarded-for";
    /**
     * A single sink instance is shared by all availabilitycheck requests and receives the content
     * of every checkout.
     */
    private static final OutputStreamSource outS = new NopeFCSProbeOutputStreamSource();

    @POST
    @Path("availabilitycheck")
    @Produces(MediaType.APPLICATION_JSON)
    public Response availabilitycheck(@Context HttpServletRequest request) throws Exception {
        // The probe object is created if missing, checked in to and out of from each distinct
        // captured-store URL, and its test file is deleted again. The JSON reply holds status (the
        // number of failed URLs), a per-URL text report and the elapsed milliseconds.
        declareServiceName("fcsprobes/availabilitycheck");
        matrix.db.Context context = getAuthenticatedContext(request, false);
        try {
            // The header value, when present, becomes the name of the file that is checked in,
            // checked out and then deleted, so the same name must be used in all three steps.
            String fileName = request.getHeader(HEADER_FORWARDED_FOR);
            if (fileName == null) {
                fileName = availability_fileName_default;
            }

            JsonArrayBuilder results=Json.createArrayBuilder();
            JsonObjectBuilder json=Json.createObjectBuilder();

                BusinessObject bo = new BusinessObject(availability_busType, availability_busName, availability_busRev, availability_vaultName);
                // createObject is only called when the object is missing; its MQL failures are
                // logged, not thrown, so a failed setup shows up later as an error from open or
                // from the checkin.
                if (!bo.exists(context)) {
                    createObject(context);
                }
                bo.open(context);

                // Timing starts after the object exists and is open, so it covers store listing,
                // URL resolution and every checkin and checkout, but not object creation.
                long elapsed_time = System.currentTimeMillis();
                ArrayList<BusinessObjectProxy> list = new ArrayList<>();
                // One proxy naming the probe object, format and file is built once and reused for
                // the checkin and the checkout against every store.
                BusinessObjectProxy boProxy = new BusinessObjectProxy(bo.getObjectId(context), availability_format, fileName);
                boProxy.setCorelationID("0");
                list.add(boProxy);

                logger.debug("getAvailabilityEvent: context.start done");
                StoreList storeList = Store.getStores(context);
                // With no store list the reply is a bare JSON object with status 0, not the array
                // returned on the normal path.
                if (null == storeList) {
                    json.add("status",0);
                    json.add("message","No stores");
                    json.add("elapsed","0");
                    return Response.ok(json.build().toString()).build();
                }

                int nbErrors = 0;
                StringBuilder strbuf = new StringBuilder();
                // Map of protocol to a map of ping URL to store name, so that stores sharing one
                // URL are tested only once.
                HashMap<String, HashMap<String,String>> protocols = new HashMap<String, HashMap<String,String>>();
                for (Store store : (List<Store>)storeList.getTypedList()) {
                    final String storeName=store.getName();
                    logger.debug("getAvailabilityEvent: store name: " + storeName);
                    if (!CAPTURED.equals(store.getType(context))) {
                        logger.debug("getAvailabilityEvent: store not type " + CAPTURED + ", ignoring");
                        continue;
                    }
                    String protocol=store.getProtocol(context);
                    HashMap<String,String> urls=protocols.get(protocol);
                    if (null==urls) {
                        urls=new HashMap<String,String>();
                        protocols.put(protocol,urls);
                    }
                    // The store's fcsurl is read with an MQL print and passed to FcsSupport.getURL
                    // with the "ping" action; the resulting URL is the key used for grouping and
                    // for the empty check below.
                    String url=FcsSupport.getURL(context, "ping", MQLCommand.exec(context, "print store $1 select $2 dump", new String[] { store.getName() ,"fcsurl"}), store.getName(), null);
                    // On duplicate URLs within a protocol, the first store seen keeps the entry
                    // and later stores are never tested.
                    if (null==urls.get(url)) {
                        urls.put(url, store.getName());
                    }
                }
                Iterator<HashMap<String,String>> ui=protocols.values().iterator();
                while(ui.hasNext()) {
                    for(Map.Entry<String,String> entry : (Set<Map.Entry<String,String>>)ui.next().entrySet()) {
                        String url=entry.getKey();
                        String storeName=entry.getValue();
                        try {
                            // Each URL runs in its own transaction: success commits, any Throwable
                            // aborts, so one failing store cannot undo or block the test of
                            // another.
                            context.start(true,true,true);
                            // When this throws, the store name has not yet been appended to
                            // strbuf, so the report line starts with " KO"; the exception text
                            // itself names the store.
                            if((null==url)||url.isEmpty()) {
                                throw new Exception("Store '"+storeName+"' fcsurl is empty");
                            }
                            // URLs with this prefix are never contacted; the outcome depends only
                            // on the static boolean below, read by reflection.
                            if(url.startsWith("https://toreplace.invalid")) {
                                // Placeholder URL: report a messaging failure if flagged, otherwise a missing file store
                                Class cls=Class.forName("com.calnera.fcs.MessagingConnectInfo");
                                // getBoolean(null) reads a static field; if the class or field is
                                // absent the reflection error is caught below and counted as a
                                // failure for this URL.
                                java.lang.reflect.Field field=cls.getDeclaredField("msgbuserror");
                                if(field.getBoolean(null)) {
                                    throw new Exception("Saas Messaging communication failed");
                                }
                                throw new Exception("DistributedFileStore not detected in this region in the cluster");
                            }
                            strbuf.append(storeName);
                            // The checkin must precede the checkout, because the checkout reads
                            // the file this checkin stores on the probe object.
                            checkinTest(context, list, storeName, new VirtualFCSProbeInputStreamSource(fileName, availability_format, 2048L));
                            checkoutTest(context, list, storeName, outS);
                            // Removing the test file inside the same transaction leaves the object
                            // without it after each successful URL test.
                            MQLCommand.exec(context, "del bus $1 $2 $3 file $4", new String[] { availability_busType , availability_busName , availability_busRev ,  fileName  });
                            strbuf.append(" OK");
                            context.commit();
                        } catch (Throwable e) {
                            logger.error(e.toString(), e);
                            try {
                                context.abort();
                            } catch (Exception e2) {
                            }
                            nbErrors++;
                            strbuf.append(" KO ");
                            strbuf.append(e.toString());
                        }
                        strbuf.append('\n');
                    }
                }
                long elapsed_time2 = System.currentTimeMillis();

                // status counts failed URLs; for example, three URLs with one failure give status
                // 1 and a message of three lines such as "S1 OK", " KO ..." and "S3 OK".
                json.add("status",nbErrors);
                json.add("message",strbuf.toString());
                json.add("elapsed",Long.toString(elapsed_time2 - elapsed_time));
                bo.close(context);


                // The normal path wraps the single result object in a JSON array.
                results.add(json);
                return Response.ok(results.build().toString()).build();
        } catch (Throwable e) {
            logger.error(e.toString(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
        } finally {
            // Runs on every path, including the early "No stores" return and the 500 response.
            context.shutdown();
        }
    }

    /**
     * Runs four MQL add commands in dependency order: format and type first, then the policy that
     * refers to both and to the store, then the business object under that policy. A failing
     * command is logged with its error text and the next one still runs, so already-defined items
     * do not stop the rest.
     */
    private void createObject(final matrix.db.Context ctx) throws MatrixException {
        MQLCommand cmd = new MQLCommand();
        String command = "Add format $1";
        String message = "Add format " + availability_format;
        boolean resOK = cmd.executeCommand(ctx, command, new String[] { availability_format });
        logger.info("MQL cmd: " + message);
        if (!resOK) {
            logger.error("MQL cmd failure: " + message);
            logger.error("error message: " + cmd.getError());
        }

        command = "Add type $1";
        message = "Add type " + availability_busType;
        resOK = cmd.executeCommand(ctx, command, new String[] { availability_busType });
        logger.info("MQL cmd: " + message);
        if (!resOK) {
            logger.error("MQL cmd failure: " + message);
            logger.error("error message: " + cmd.getError());
        }

        command = "Add policy $1 type $2 format $3 defaultformat $4 store $5";
        message = "Add policy " + availability_policy + " type " + availability_busType + " format " + availability_format + " defaultformat " + availability_format + " store " + availability_storeName;
        resOK = cmd.executeCommand(ctx, command, new String[] { availability_policy, availability_busType, availability_format, availability_format, availability_storeName });
        logger.info("MQL cmd: " + message);
        if (!resOK) {
            logger.error("MQL cmd failure: " + message);
            logger.error("error message: " + cmd.getError());
        }

        command = "Add bus $1 $2 $3 vault $4 policy $5";
        message = "Add bus " + availability_busType + " " + availability_busName + " " + availability_busRev + " vault " + availability_vaultName + " policy " + availability_policy;
        resOK = cmd.executeCommand(ctx, command, new String[] { availability_busType, availability_busName, availability_busRev, availability_vaultName, availability_policy });
        logger.info("MQL cmd: " + message);
        if (!resOK) {
            logger.error("MQL cmd failure: " + message);
            logger.error("error message: " + cmd.getError());
        }
    }

    /**
     * Its toString returns only the message, so the availability report shows the text without the
     * exception class name in front.
     */
    static class MissingDFSException extends Exception {
        public MissingDFSException(String msg) {
            super(msg);
        }
        @Override
        public String toString() {
            return getMessage();
        }
    }

    /**
     * Gets a checkin ticket from CheckinStart for the given store and proxies, uploads the content
     * of ins to the ticket's action URL with FcsClient.checkin, and passes the client's result to
     * CheckinEnd. An action URL with the test prefix raises MissingDFSException before any upload
     * is attempted.
     */
    public static void checkinTest(final matrix.db.Context context, final ArrayList<BusinessObjectProxy> busProxyList, final String storeName, InputStreamSource_2 ins) throws Exception {
        logger.debug("getAvailabilityEvent:checkinTest: begin on store: " + storeName);
        TicketWrapper tw;
        tw = CheckinStart.doIt(context, null, storeName, busProxyList);
        String u=tw.getActionURL();
        if((null!=u)&&u.startsWith("https://toreplace.invalid")) { // Class check done ahead of checkinTest call (toplevel call)
            throw new MissingDFSException("DistributedFileStore not detected in this region in the cluster");
        }
        CheckinEnd.doIt(context, FcsClient.checkin(tw.getExportString(), tw.getActionURL(), null, null, ins, null));
        logger.debug("getAvailabilityEvent:checkinTest: end");
    }

    /**
     * Gets a checkout ticket from Checkout for the given store and proxies and downloads the file
     * through FcsClient.checkout, writing the content to ous. Used by availabilitycheck with a
     * shared sink and by dbtofs to fetch a reference log into a local file.
     */
    public static void checkoutTest(final matrix.db.Context context, final ArrayList<BusinessObjectProxy> busProxyList, final String storeName, OutputStreamSource ous) throws Exception {
        logger.debug("getAvailabilityEvent:checkoutTest: begin from store: " + storeName);
        TicketWrapper tw = null;
        tw = Checkout.doIt(context, null, storeName, busProxyList);
        FcsClient.checkout(tw.getExportString(), tw.getActionURL(), null, null, ous, null);

        logger.debug("getAvailabilityEvent:checkoutTest: end");
    }

    /**
     * Times countSize and countFiles together for one location and appends one result object to
     * results. The size and count are sent as strings, and the dimension name ("store" or
     * "location") becomes the key whose value is the location name.
     */
    private void statstorelocation(FcsAbstraction fcs, LocationDef l, String dimension, JsonArrayBuilder results) throws Exception {
        logger.info("statstorelocation " + l.getName());
        long size = 0L;
        long count = 0L;
        long tdebut = System.currentTimeMillis();
        size = fcs.countSize(l);
        count = fcs.countFiles(l);
        long tfin = System.currentTimeMillis();
        JsonObjectBuilder json=Json.createObjectBuilder();
        json.add("status",0);
        json.add("message","OK");
        json.add("elapsed", Long.toString(tfin - tdebut));
        
        JsonObjectBuilder jm=Json.createObjectBuilder();
        jm.add("size", Long.toString(size));
        jm.add("count", Long.toString(count));
        json.add("measures", jm);

        JsonObjectBuilder jd=Json.createObjectBuilder();
        jd.add(dimension, l.getName());
        // The key is spelled "dimentions" here and in diskavailable; consumers read this exact
        // key.
        json.add("dimentions", jd);
        results.add(json);
    }

    @POST
    @Path("stats")
    @Produces(MediaType.APPLICATION_JSON)
    public Response stats(@Context HttpServletRequest request) throws Exception {
        // Produces one array entry per store, measured through its asLocationDef(), followed by
        // one entry per location of that store. The FcsAbstraction is closed by try-with-resources
        // on every path.
        declareServiceName("fcsprobes/stats");
        try {
            try (FcsAbstraction fcs = new FcsAbstractionM1Impl(getAuthenticatedContext(request, false))) {
                JsonArrayBuilder results=Json.createArrayBuilder();
                for (com.dassault_systemes.fcs.backend.Store s : fcs.listStores()) {
                    final String sName = s.getName();
                    // An exception from any single location aborts the whole call with a 500, and
                    // no partial results are returned.
                    statstorelocation(fcs, s.asLocationDef(), "store", results);
                    for (LocationDef l : fcs.listLocationDefs(sName)) {
                        statstorelocation(fcs, l, "location", results);
                    }
                }


                return Response.ok(results.build().toString()).build();
            }
        } catch (Throwable e) {
            logger.error(e.toString(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
        }
    }

    @POST
    @Path("dbtofs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dbtofs(@Context HttpServletRequest request, @FormParam("val") String p_inputDir) throws Exception {
        // Reads the directory named by the "val" form parameter, finds the newest checker log for
        // each store or location listed there, and counts FAILED entries, ignoring those already
        // present in a reference log. The reply holds status 0 or 1, a message naming the problem
        // stores, the total missing count and the summed run time in milliseconds.
        declareServiceName("fcsprobes/dbtofs");
        matrix.db.Context context=getAuthenticatedContext(request, false);
        try {
            JsonArrayBuilder results=Json.createArrayBuilder();
            JsonObjectBuilder json=Json.createObjectBuilder();

            // The pattern is 24 characters wide (3+1+2+1+8+1+3+1+4), which matches the
            // substring(4, 28) taken from log lines below.
            SimpleDateFormat dateParser = new SimpleDateFormat("MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
            boolean bStatus = true;
            String msg = "";
            long elapsed_time=0L;
            long missingnb = 0;
            boolean failed = false;
            SimpleDateFormat dateFormatter;
            Date start_time;
            Date stop_time;


            logger.info("start dbtofs");
            File inputDir = new File(p_inputDir);
            // A missing directory or store list is reported as status 0 with zero missing, not as
            // an error.
            if (!inputDir.exists() || !inputDir.isDirectory()) {
                json.add("status",0);
                json.add("message","logs directory not found");
                json.add("missing","0");
                json.add("elapsed","0");
                results.add(json);
                return Response.ok(results.build().toString()).build();
            }
            logger.debug("looking for stores/locations");
            // The directory is listed once, and the same listing is searched for log files for
            // every store.
            File[] files = inputDir.listFiles();
            File sfile = new File(inputDir, "list_stores.txt");
            if (!sfile.exists() || sfile.isDirectory()) {
                json.add("status",0);
                json.add("message","store file not found");
                json.add("missing","0");
                json.add("elapsed","0");
                results.add(json);
                return Response.ok(results.build().toString()).build();
            }
            try {
                ArrayList<String> storeDBtoFSList = new ArrayList<String>(3);
                BufferedReader rsfile = new BufferedReader(new FileReader(sfile));
                String lin;
                // Each line is a store name; blank or duplicate lines are kept and processed as
                // entries too.
                while ((lin = rsfile.readLine()) != null) {
                    storeDBtoFSList.add(lin);
                    logger.debug("adding " + lin);
                }
                rsfile.close();

                File lfile = new File(inputDir, "list_locations.txt");
                // The locations list is optional; when present its lines are appended after the
                // stores and handled the same way.
                if (lfile.exists()&&lfile.isFile()) {
                    rsfile = new BufferedReader(new FileReader(lfile));
                    while ((lin = rsfile.readLine()) != null) {
                        storeDBtoFSList.add(lin);
                        logger.debug("adding " + lin);
                    }
                    rsfile.close();
                }

                for (String storeName : storeDBtoFSList) {
                    try {
                        File ftmp = null;
                        logger.debug("store/location " + storeName + " start");

                        int nberrors = 0;
                        String lindbtofs;
                        BufferedReader br = null;
                        // Spaces become underscores both in the log file prefix and in the
                        // reference file name; for example "My Store" is matched against files
                        // starting with "DBtoFSCheck_My_Store".
                        String urlFileName = storeName.replaceAll(" ", "_");
                        ArrayList<File> logFiles = new ArrayList<File>();
                        for (File allLog : files) {
                            if (allLog.getName().startsWith("DBtoFSCheck_" + urlFileName)) {
                                logFiles.add(allLog);
                            }
                        }
                        switch (logFiles.size()) {
                            // With no log file the entry is reported as "no result" but does not
                            // set bStatus to false and adds no missing count.
                            case 0:
                                logger.debug("No log for /location " + storeName);
                                msg += "\n" + storeName + ", no result";
                                break;
                            default:
                                logger.debug("Only one log file for /location " + storeName + ", looking for log in FCS");
                                // The time separator in the reference file name differs when the
                                // file separator is a backslash; the two forms must match the
                                // names written by whatever produces the logs.
                                String fs = ":";
                                if (File.separatorChar == '\\') {
                                    fs = "%3'A'";
                                }
                                dateFormatter = new SimpleDateFormat("_MM_dd_yyyy_hh" + fs + "mm" + fs + "ss");
                                dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                // Formatting the epoch-zero Date in UTC gives a fixed suffix, so
                                // the local reference file name is the same on every call for a
                                // given store.
                                File refFile = new File(inputDir, "DBtoFSCheck_" + urlFileName + dateFormatter.format(new Date(0)) + ".txt");
                                // A reference file already on disk is reused; otherwise the code
                                // tries to download it from the reference object.
                                if (refFile.exists()) {
                                    ftmp = refFile;
                                } else {
                                    try {
                                        BusinessObject refBO = new BusinessObject(dbtofs_busType, dbtofs_busName, dbtofs_busRev, dbtofs_vaultName);
                                        if (refBO.exists(context)) {
                                            boolean logFound = false;
                                            FileList fl = refBO.getFiles(context, dbtofs_format);
                                            for (matrix.db.File f : fl) {
                                                // The loop only records whether a file with exactly
                                                // this name exists for the reference format; it does
                                                // not stop at the first match.
                                                if (f.getName().equals(urlFileName)) {
                                                    logFound = true;
                                                }
                                            }
                                            if (logFound) {
                                                context.start(false,true,true);
                                                ArrayList<BusinessObjectProxy> list = new ArrayList<>();
                                                list.add(new BusinessObjectProxy(refBO.getObjectId(context), dbtofs_format, urlFileName));
                                                // The checkout writes into a stream source built on
                                                // refFile, after which refFile is used as the
                                                // reference for the comparison.
                                                checkoutTest(context, list, dbtofs_storeName, new LogRetriverOutputStreamSource(refFile));
                                                ftmp = refFile;
                                                context.commit();
                                            }
                                        }
                                    } catch (Exception eckoRt) {
                                        try {
                                            context.abort();
                                        } catch (Exception e2) {
                                        }
                                        logger.info("Failed to download reference : "+eckoRt.toString());
                                    }
                                }
                                // The comparator is given the length of the shared prefix; the
                                // last file in sorted order is the one that is evaluated, and the
                                // older logs are ignored.
                                Collections.sort(logFiles, new LogFileComparator(("DBtoFSCheck_" + urlFileName).length()));
                                File ifile = logFiles.get(logFiles.size() - 1);
                                start_time = null;
                                stop_time = null;

                                String fin = "";

                                boolean rc_failed = false;

                                // Writes the missing entries to "<name>.out" in the input
                                // directory, replacing any earlier content for this store.
                                try (FileWriter out=new FileWriter(new File(inputDir,urlFileName+".out"))) {
                                    if (ftmp != null) {
                                        int ignored = 0;
                                        logger.debug("Comparing reference file " + ftmp.getPath() + " with last checker run output file " + ifile.getPath());
                                        HashSet<String> ping = new HashSet<>();
                                        br = new BufferedReader(new FileReader(ftmp));
                                        while ((lindbtofs = br.readLine()) != null) {
                                            if (lindbtofs.startsWith("FAILED")) {
                                                //need to remove alias X at <fcsurl>
                                                ping.add(lindbtofs.substring(lindbtofs.indexOf("alias ") + "alias ".length(), lindbtofs.lastIndexOf(" at ")));
                                            }
                                        }
                                        br.close();
                                        br = new BufferedReader(new FileReader(ifile));
                                        lindbtofs = br.readLine();
                                        // The length guard keeps substring(4, 28) within bounds;
                                        // lines of 28 characters or fewer leave start_time null,
                                        // and the run time is then skipped.
                                        if ((lindbtofs != null) && (lindbtofs.length() > 28)) {
                                            lindbtofs = lindbtofs.substring(4, 28);
                                            start_time = dateParser.parse(lindbtofs);
                                        }
                                        String last_lin = lindbtofs;
                                        while ((lindbtofs = br.readLine()) != null) {
                                            last_lin = lindbtofs;
                                            if (lindbtofs.startsWith("FAILED")) {
                                                //need to remove alias X at <fcsurl>
                                                String tmpstr = lindbtofs.substring(lindbtofs.indexOf("alias ") + "alias ".length(), lindbtofs.lastIndexOf(" at "));
                                                // Only aliases absent from the reference's FAILED
                                                // set count as missing; for example, a reference
                                                // with {a, b} and a run failing a and c gives 1
                                                // missing and 1 ignored.
                                                if (!ping.contains(tmpstr)) {
                                                    nberrors++;
                                                    bStatus = false;
                                                    logger.trace(tmpstr);
                                                    out.write(tmpstr);
                                                    out.write("\n");
                                                } else {
                                                    ignored++;
                                                }
                                            }
                                        }
                                        // The final line carries the checker's return code; a code
                                        // other than 0 marks the run failed even when nothing is
                                        // missing.
                                        if ((last_lin != null) && (last_lin.contains("ended with RC="))) {
                                            if (!last_lin.contains("ended with RC=0")) {
                                                rc_failed = true;
                                            }
                                            if (last_lin.length() > 28) {
                                                stop_time = dateParser.parse((last_lin).substring(4, 28));
                                            }
                                        }
                                        br.close();
                                            // For example "S1, 2 missing, 1 ignored of 5", where 5
                                            // is the number of distinct FAILED aliases in the
                                            // reference.
                                            fin = storeName+", " + nberrors + " missing, " + ignored + " ignored of " + ping.size();
                                        }
                                        else {
                                            // Without a reference every FAILED line counts as
                                            // missing and is written whole to the .out file.
                                            logger.debug("No reference file, Reading last checker run output file " + ifile.getPath());
                                            br = new BufferedReader(new FileReader(ifile));
                                            lindbtofs = br.readLine();
                                            if ((lindbtofs != null) && (lindbtofs.length() > 28)) {
                                                lindbtofs = lindbtofs.substring(4, 28);
                                                start_time = dateParser.parse(lindbtofs);
                                            }
                                            String last_lin = lindbtofs;
                                            while ((lindbtofs = br.readLine()) != null) {
                                                last_lin = lindbtofs;
                                                if (lindbtofs.startsWith("FAILED")) {
                                                    logger.trace(lindbtofs);
                                                    nberrors++;
                                                    bStatus = false;
                                                    out.write(lindbtofs);
                                                    out.write("\n");
                                                }
                                            }
                                            if ((last_lin != null) && (last_lin.contains("ended with RC="))) {
                                                if (!last_lin.contains("ended with RC=0")) {
                                                    rc_failed = true;
                                                }
                                                if (last_lin.length() > 28) {
                                                    stop_time = dateParser.parse((last_lin).substring(4, 28));
                                                }
                                            }
                                            br.close();
                                            fin = storeName+", " + nberrors + " missing";
                                        }
                                    } finally {
                                        if (br != null) {
                                            br.close();
                                        }
                                    }
                                    // Run times are summed over all stores, but only for logs
                                    // whose first and last timestamps both parsed.
                                    if ((start_time != null) && (stop_time != null)) {
                                        elapsed_time += (stop_time.getTime() - start_time.getTime());
                                    }
                                    if (rc_failed) {
                                        fin += ", fcsfileexist failed";
                                        failed = true;
                                    }
                                    // Only stores with missing files or a failed return code are
                                    // added to the message; clean stores are only logged.
                                    if (nberrors > 0 || rc_failed) {
                                        msg += "\n" + fin;
                                    }
                                    logger.info(fin);
                                    logger.debug("store/location " + storeName + " end");
                                    missingnb += nberrors;
                                    break;
                                }
                            } catch (Exception e2) {
                            bStatus = false;
                            msg += "\n" + e2.toString();
                            logger.error("ERROR", e2);
                        }
                    }
                } catch (Exception e3) {
                    bStatus = false;
                    msg += "\n" + e3.toString();
                    logger.error("ERROR", e3);
                }
                // -1 marks a run where some return code failed but nothing was missing, so that a
                // 0 still means every return code was 0 (or absent) and no file was missing.
                if (missingnb == 0 && failed) {
                    missingnb = -1L;
                }
                // Every message part is added with a leading newline, so this drops the first one;
                // for example "\nS1, 2 missing" becomes "S1, 2 missing".
                if (msg.length() > 0) {
                    msg = msg.substring(1);
                }

                // status is 0 only when no FAILED entry counted and no exception occurred; a
                // failed return code alone leaves status 0 and shows up in missing and message.
                json.add("status", bStatus ? 0 : 1);
                json.add("message", msg);
                json.add("missing", Long.toString(missingnb));
                json.add("elapsed", Long.toString(elapsed_time));
                results.add(json);

            return Response.ok(results.build().toString()).build();
        } catch (Throwable e) {
            logger.error(e.toString(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
        } finally {
            context.shutdown();
        }
    }

    @POST
    @Path("excludeList")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response excludeList(@Context HttpServletRequest request, String body) throws Exception {
        // Takes a JSON array of store or location names and returns a JSON object built from
        // FileURL.getMappedFileURLs for those names that have a reference log on the reference
        // object. When the type, the object or every matching file is absent, the reply is an
        // empty object.
        declareServiceName("fcsprobes/excludeList");
        matrix.db.Context context=getAuthenticatedContext(request, false);
        try {
            logger.debug("start dbtofs");
            JsonReader rdr=Json.createReader(new StringReader(body));
            // readArray fails on a body that is not a JSON array, and the outer catch then returns
            // a 500.
            JsonArray nameList=rdr.readArray();
            JsonObjectBuilder json=Json.createObjectBuilder();

            try {
                context.start(false,true,true);
                String mqlBOName=dbtofs_busType;
                // An empty "list type" result means the reference type is not defined, so no
                // object lookup is attempted and an empty object is returned.
                String lstOut=MQLCommand.exec(context, "list type $1",new String[] { mqlBOName });
                if (!lstOut.trim().isEmpty()) {
                    final BusinessObject refBO = new BusinessObject(dbtofs_busType, dbtofs_busName, dbtofs_busRev, dbtofs_vaultName);
                    if (refBO.exists(context)) {
                        final FileList fl = refBO.getFiles(context, dbtofs_format);
                        final ArrayList<BusinessObjectProxy> list = new ArrayList<>();
                        for(JsonValue e:nameList) {
                            // Elements that are not JSON strings cause a ClassCastException, which
                            // aborts the transaction and returns a 500.
                            String name=((JsonString)e).getString();
                            logger.debug("store/location " + name + " start");
                            final String base = name.replaceAll(" ", "_");
                            // Names are matched with spaces replaced by underscores, the same form
                            // dbtofs uses for reference log file names.
                            if(fl.stream().anyMatch((matrix.db.File f)->{ return f.getName().equals(base); })) {
                                final BusinessObjectProxy proxy = new BusinessObjectProxy(refBO.getObjectId(context), dbtofs_format, base);
                                // The correlation ID is set to the file name so each proxy carries
                                // its own name into the mapping call.
                                proxy.setCorelationID(base);
                                list.add(proxy);
                            }
                        }
                        if(!list.isEmpty()) {
                            // The call is skipped when nothing matched; the returned keys and
                            // values are copied into the reply unchanged.
                            final Map<String,String> names = FileURL.getMappedFileURLs(context, null, list);
                            for(Map.Entry<String,String> e : names.entrySet()) {
                                json.add(e.getKey(),e.getValue());
                            }
                        } 
                    }
                }
                context.commit();
            } catch(Exception e) { 
                try {
                    context.abort();
                } catch (Exception e2) {
                }
                logger.error(e.toString(), e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
            }
            return Response.ok(json.build().toString()).build();
        } catch (Throwable e) {
            logger.error(e.toString(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
        } finally {
            context.shutdown();
        }
    }

    @GET
    @Path("ping")
    @Produces(MediaType.APPLICATION_JSON)
    public Response ping(@Context HttpServletRequest request, String body) throws Exception {
        // Authenticates, shuts down the resulting context straight away and returns the server's
        // current epoch milliseconds as the body; an authentication failure propagates, as there
        // is no catch here.
        declareServiceName("fcsprobes/ping");
        getAuthenticatedContext(request, false).shutdown();
        return Response.ok(Long.toString(System.currentTimeMillis())).build();
    }

    @POST
    @Path("diskavailable")
    @Produces(MediaType.APPLICATION_JSON)
    public Response diskavailable(@Context HttpServletRequest request) throws Exception {
        // Collects each store's own LocationDef followed by those of its locations, asks
        // FcsCommonFunctions.diskSpaceStatus for all of them in one call, and reports one entry
        // per returned map key.
        declareServiceName("fcsprobes/diskavailable");
        try {
            try (FcsAbstraction fcs = new FcsAbstractionM1Impl(getAuthenticatedContext(request, false))) {
                List<LocationDef> ldefs=new ArrayList<>();

                for(com.dassault_systemes.fcs.backend.Store s : fcs.listStores()) {
                    final String sName=s.getName();

                    ldefs.add(s.asLocationDef());
                    for(LocationDef l : fcs.listLocationDefs(sName)) {
                        ldefs.add(l);
                    }
                }

                Map<String,FcsCommonFunctions.DiskSpaceStatus> status=FcsCommonFunctions.diskSpaceStatus(fcs, ldefs);

                JsonArrayBuilder results=Json.createArrayBuilder();
                for(Map.Entry<String,FcsCommonFunctions.DiskSpaceStatus> ee : status.entrySet()) {
                    JsonObjectBuilder e=Json.createObjectBuilder();
                    JsonObjectBuilder sub=Json.createObjectBuilder();
                    // Available and maximum sizes are sent as strings, like the measures in stats;
                    // elapsed is always "0" and status always 0 for each entry.
                    sub.add("disksizeavailable", Long.toString(ee.getValue().available));
                    sub.add("disksizemax", Long.toString(ee.getValue().size));
                    JsonObjectBuilder dim=Json.createObjectBuilder();
                    // The dimension value is the map key returned by diskSpaceStatus, so entries
                    // follow that map's keys rather than the ldefs list.
                    dim.add("location", ee.getKey());
                    e.add("elapsed", "0");
                    e.add("measures", sub);
                    e.add("dimentions", dim);
                    e.add("status", 0);
                    results.add(e);
                }

                return Response.ok(results.build().toString()).build();
            }
        } catch (Throwable e) {
            logger.error(e.toString(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
        }
    }
}
