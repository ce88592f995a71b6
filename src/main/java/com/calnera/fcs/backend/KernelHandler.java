/*
 * Runs file-service commands for a Context, each reading positional string arguments: replication,
 * import and export of single files, existence and checksum checks, storage listing, access-time
 * checks and deletes. Most commands resolve location info, build a JobTicket holding one request
 * per file, send it through sendActionTicket and turn the JobReceipt responses into a returned
 * string, often joined with "|". Removals take a different path: fcsRemoveFile only queues a
 * FileTransaction in the per-location batch, commit turns each location's queue into one delete
 * ticket, and abort discards the batch. Delete tickets from commit and fcsRemoveOrphan go to a
 * static thread pool shared by all instances and are sent without waiting for the outcome.
 */
package com.calnera.fcs.backend;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.AtimeCheckData;
import com.calnera.fcs.common.AtimeCheckResponse;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.DeleteData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.FilePingData;
import com.calnera.fcs.common.FilePingResponse;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.ListStorageData;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.LsStorageResponse;
import com.calnera.fcs.common.RechecksumData;
import com.calnera.fcs.common.RechecksumResponse;
import com.calnera.fcs.common.StorageEntryResponse;
import com.calnera.fcs.common.StreamCompressionPolicy;
import com.calnera.fcs.common.StreamCopyPolicy;
import com.calnera.fcs.common.StreamMngmtPolicy;
import com.calnera.fcs.common.XMLTags;
import com.calnera.fcs.mcs.DeleteTrigger;
import com.calnera.fcs.mcs.PreCheckin;
import com.calnera.jdl.bosLocationSt;
import com.calnera.threadpool.DefaultThreadPool;
import com.calnera.threadpool.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.FcsSupport;
import matrix.db.JPOSupport;
import matrix.db.TicketParam;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

/**
 * Handles FCS file commands: most calls send a ticket right away, while removals are queued per
 * location in _batchList and sent only by commit; abort drops them.
 */
public class KernelHandler {

    /**
     * Maps a location name to the removals queued for it. It is null until first needed after
     * construction, commit or abort, and getPendingList creates it lazily. It is a plain HashMap
     * with no locking and belongs to this handler instance.
     */
    private HashMap<String,ArrayList<FileTransaction>> _batchList;
    
    /**
     * commit tests actions with ==, which holds for entries queued by fcsRemoveFile because they
     * store this same String reference; a FileTransaction built with an equal but distinct string
     * would not match that test.
     */
    final String REMOVE_FILE = "remove";
    /**
     * Only this exact compression argument turns on forced zipping in replicate and mreplicate;
     * any other value keeps the per-extension policy.
     */
    final String ZIP_CHECKOUT = "zip"; 

    /**
     * Value object for one queued removal. Being static, it holds no link to a handler; commit
     * reads its fields directly and hands lists of them to a DeleteTrigger.
     */
    public static final class FileTransaction {
        private final String _storeName;
        private final String _locationName;
        private final String _hashName;
        private final String _action;
        
        public FileTransaction (String action, String hashName, String storeName, String locationName) {
            _action = action;
            _hashName = hashName;
            _storeName = storeName;
            _locationName = locationName;
        }
    
        /**
         * Equality compares all four fields, which is what lets contains() in fcsRemoveFile skip a
         * removal already queued for the same location.
         */
        public boolean equals (final Object fi) {
            // instanceof is false for null, so equals(null) returns false before any cast.
            if (!(fi instanceof FileTransaction)) {
                return false;
            }
            FileTransaction other = (FileTransaction) fi;
            return Objects.equals(_action, other._action) && Objects.equals(_hashName, other._hashName)
                && Objects.equals(_storeName, other._storeName) && Objects.equals(_locationName, other._locationName);
        }

        /**
         * Concatenates the same four fields that equals compares, so equal transactions give equal
         * hashes; a null field appears as the text "null" in the concatenation.
         */
        public int hashCode() {
            String match = _action + _hashName + _storeName + _locationName;
            return match.hashCode();
        }
    }                      
    
    /**
     * Copies one stored file to another store and location and returns the hashname the target
     * reports. args hold, in order: source oid, target oid, format, file name, source store,
     * source location, target store, target location, source hashname, size, compression choice
     * and checksum.
     */
    public String replicate (Context ctx, String[] args) throws Exception {
        
        // This call sits outside the try, so anything it throws reaches the caller without passing
        // through handleError; the same layout recurs in the other commands.
        CommonFunctions.setUpAuth(ctx);
        
        try {
            
            CommonFunctions.checkTrace(ctx);
                    
            String oid            = args[0];
            String new_ofid       = args[1];
            String format         = args[2];
            String filename       = args[3];
            String store          = args[4];
            String location       = args[5];
            String new_store      = args[6];
            String new_location   = args[7];
            String hashname       = args[8];
            // A non-numeric size throws NumberFormatException, which the catch hands to
            // handleError.
            long size             = new Long(args[9]).longValue();
            String desiredCompression  = args[10];
            String checksum       = args[11];
            
            boolean isZipStream = ZIP_CHECKOUT.equals(desiredCompression);
            
            Logger.log ("client request to zip stream :" + isZipStream);

            bosLocationSt targetInfo   = null;
            
            // Get BO info 
            ArrayList sbos = new ArrayList();
            // The source proxy carries the full stored identity (store, location override,
            // hashname, size, checksum) so the file can be read where it is; the target proxy
            // below gets only store and location, since its hashname comes back from the target.
            BusinessObjectProxy srcBO = new BusinessObjectProxy(oid, format, filename);
            srcBO.setStore(store);
            srcBO.setLocationOverride(location);
            srcBO.setHashName(hashname);
            srcBO.setSize(size);
            srcBO.setChecksum(checksum);
            sbos.add(srcBO);
            
            ArrayList tbos = new ArrayList();
            BusinessObjectProxy tgBO = new BusinessObjectProxy(new_ofid, format, filename);
            tgBO.setStore(new_store);
            tgBO.setLocationOverride(new_location);
            tbos.add(tgBO);

            // Location info for the target store and location is what replicateWithCallback
            // receives.
            targetInfo = CommonFunctions.getLocationInfo(ctx, new_store, new_location);
            JobReceipt<CheckinResponse> receipt = null;
            StreamMngmtPolicy mPolicy = new StreamMngmtPolicy();
            if ( null!=targetInfo && "file".equals(targetInfo.protocol) )
                mPolicy.copyPolicy = StreamCopyPolicy.MultipleFileCopy; // always MultipleFileCopy for file protocol.
            else
                mPolicy.copyPolicy = StreamCopyPolicy.SingleFileCopy;
            // ForceZIP makes the transfer zipped regardless of file type; the other branch uses
            // FileExtension, and both end with MultipleFileCopy.
            if ( isZipStream ) { 
                mPolicy.copyPolicy = StreamCopyPolicy.MultipleFileCopy;
                mPolicy.zipPolicy = StreamCompressionPolicy.ForceZIP;
                receipt = new JobReceipt<CheckinResponse>(CheckoutHandler.replicateWithCallback(ctx, "", sbos, tbos, targetInfo, mPolicy), CheckinResponse::new);
            }
            else {   
                // keep the objects zipped or unzipped as per their extension.
                mPolicy.copyPolicy = StreamCopyPolicy.MultipleFileCopy;
                mPolicy.zipPolicy = StreamCompressionPolicy.FileExtension;
                receipt  = new JobReceipt<CheckinResponse>(CheckoutHandler.replicateWithCallback(ctx, "", sbos, tbos, targetInfo, mPolicy), CheckinResponse::new);              
            }
            // Only the first response is read, matching the single source/target pair sent; an
            // empty response list makes get(0) throw, which ends in handleError.
            List<CheckinResponse> esponses = receipt.getResponses();
            CheckinResponse cresp = esponses.get(0);
            return cresp.getHashName();
        } catch (Exception e) {
            throw CommonFunctions.handleError(ctx, e);
        }
    }

    /**
     *  importer command, checks a local file in through the FCS and returns "hashname|size|checksum".
     */
    public String importer (Context ctx, String[] args) throws MatrixException {
        
        CommonFunctions.setUpAuth(ctx);
        
        try {

            String srclocalfile   = args[0];
            String mountname      = args[1];
            String store          = args[2];
            String location       = args[3];
            
            // Only an empty location falls back to the store here; "ADMINISTRATION" is passed
            // through unchanged, unlike in the ping, remove and rechecksum commands.
            if ("".equals(location)) location = store;
            // PreCheckin prepares the checkin ticket for the store and location; its action URL
            // and export string are what FcsClient.checkin uses below.
            TicketWrapper ticketWrap = PreCheckin.doIt(ctx, store, location, null, 1);
            // Wraps the local file and mount name as the input the checkin uploads.
            FcsSupport.AdkInputStreamSource isrc = new FcsSupport.AdkInputStreamSource(srclocalfile, mountname); 
            String fcsURL = ticketWrap.getActionURL();

            //FCS setup, does the work
            JobReceipt<CheckinResponse> receipt  = new JobReceipt<CheckinResponse>(
                    FcsClient.checkin(ticketWrap.getExportString(), fcsURL,  ctx.getRequestCookie(), null, isrc, null ), CheckinResponse::new);
           
            List<CheckinResponse> esponses = receipt.getResponses();
            CheckinResponse cresp = esponses.get(0);
            // With hashname h, size 2048 and checksum c the result is "h|2048|c".
            String retval = cresp.getHashName() + "|" + cresp.getSize() + "|" + cresp.getChecksum();
            return retval;
        }
        catch (Exception e) {
            throw CommonFunctions.handleError(ctx, e);
        }

    }
    
    /**
     * Sends nothing; the removal is only queued and is carried out by commit.
     */
    public void fcsRemoveFile (Context ctx, String[] args) throws MatrixException {
        
        CommonFunctions.setUpAuth(ctx);
        
        try {
         
            String hashname       = args[0];
            String store          = args[1];
            String location       = args[2];
            
            
            // "ADMINISTRATION" or an empty location both mean the store itself; the resulting name
            // becomes the batch key and, later, the DeleteData location in commit.
            if ("ADMINISTRATION".equals(location) || "".equals(location))
                location = store;
            // getLocationList returns the live list inside the batch map, so adding to it queues
            // the removal directly.
            ArrayList locationFiles = getLocationList(location);
            FileTransaction ri = new FileTransaction(REMOVE_FILE, hashname, store, location);
            // Relies on FileTransaction.equals, so the same hashname, store and location queued
            // twice yields one delete request.
            if (!locationFiles.contains(ri))
                locationFiles.add(ri);
        }
        catch (Exception e) {
            // The exception handleError returns is not thrown, so the caller returns normally
            // after a failure here.
            CommonFunctions.handleError(ctx, e);
        }
    }
    
    /**
     * Asks the FCS whether one file exists and returns "true", "false" or "invalid". args:
     * hashname, store, location, expected size.
     */
    public String fcsFilePing (Context ctx, String[] args) throws MatrixException {
        
        CommonFunctions.setUpAuth(ctx);
        
        try {
            
            String hashname       = args[0];
            String store          = args[1];
            String location       = args[2];
            // Parsed as a double and then truncated, so "2048.0" gives 2048 and "12.9" gives 12.
            long   size           = new Double(args[3]).longValue();
            
            if ("ADMINISTRATION".equals(location) || "".equals(location))
                location = store;
            
            bosLocationSt loc  = null;
            loc = CommonFunctions.getLocationInfo(ctx, store, location);

            JobTicket ticket     = null;
            TicketParam tp       = new TicketParam();
            
            ticket = CommonFunctions.createTicket(ctx, "fileping", tp);
            
            // The URL is derived from the resolved location; the same createTicket, getURL,
            // addLocation sequence sets up each single-location command.
            String fcsURL = FcsSupport.getURL(ctx, "fileping", true, null, loc, null);
            ticket.setFcsURL(fcsURL);
            
            CommonFunctions.addLocation(ticket, loc);
            
            FilePingData fd      = new FilePingData(location, store, hashname);
            ticket.addRequest(fd);
            
            JobReceipt<FilePingResponse> receipt  = new JobReceipt<FilePingResponse>(sendActionTicket(ticket, "fileping"), FilePingResponse::new);
            
            List<FilePingResponse> esponses = receipt.getResponses();
            FilePingResponse fpResp = esponses.get(0);
            String retVal = "";
            // With expected size 2048 and the FCS reporting the file present at 4096, the result
            // is "invalid"; a reported size of -1 skips the size test and gives "true"; a missing
            // file gives "false" whatever the sizes.
            if (fpResp.getExisten() && (size != fpResp.getSize()) && (fpResp.getSize() != -1))
                retVal = "invalid";
            else
                retVal = "" + fpResp.getExisten();
            return retVal;
        }
        catch (Exception e) {
            throw CommonFunctions.handleError(ctx, e);
        }
    }
    
    /**
     * Pings many files in one ticket and returns one result per argument, in argument order,
     * joined with "|". Each argument has the form store|location|hashname|size.
     */
    public String fcsFilePingList(Context ctx, String[] args) throws MatrixException {
        CommonFunctions.setUpAuth(ctx);
        
        try {
            
            String[] fileInfoResults;
            long[]   fileSizes;
            
            fileInfoResults = new String[args.length];
            fileSizes = new long[args.length];
            
            bosLocationSt loc = null;
            JobTicket ticket = null;
            TicketParam tp = new TicketParam();

            StringTokenizer tokens;
            String tmpFileInfo, store, location, hashname;
            
            for (int fileCounter = 0; fileCounter < args.length; fileCounter++){
                tmpFileInfo = args[fileCounter];
                //format is a list of items separated by "|" in the following order
                // [store]|[location]|[hashname]|[size]
                tokens = new StringTokenizer(tmpFileInfo, "|");
                
                // StringTokenizer treats adjacent "|" as one separator, so every field must be
                // non-empty or the later fields shift and nextToken can throw.
                store = tokens.nextToken();
                location = tokens.nextToken();
                
                if ("ADMINISTRATION".equals(location) || "".equals(location))
                    location = store;
                
                hashname = tokens.nextToken();
                // The size must be an integer text here, parsed with Long, whereas fcsFilePing
                // also accepts a decimal.
                fileSizes[fileCounter] = new Long(tokens.nextToken()).longValue();
                
                // The ticket, its URL and its location info come from the first file only; every
                // later file is added as another request to that same ticket whatever its store or
                // location.
                if (ticket == null){
                    loc = CommonFunctions.getLocationInfo(ctx, store, location);
                    
                    ticket = CommonFunctions.createTicket(ctx, "fileping", tp);
                    
                    String fcsURL = FcsSupport.getURL(ctx, "fileping", true, null, loc, null);
                    ticket.setFcsURL(fcsURL);
                    
                    CommonFunctions.addLocation(ticket, loc);
                }
                
                FilePingData fd = new FilePingData(location, store, hashname);
                ticket.addRequest(fd);
            }
            
            JobReceipt<FilePingResponse> receipt  = new JobReceipt<FilePingResponse>(sendActionTicket(ticket, "fileping"), FilePingResponse::new);
            
            List<FilePingResponse> objList = receipt.getResponses();
            Iterator<FilePingResponse> itr = objList.iterator();
            FilePingResponse fpResp;
            int counter = 0;
            // Responses are matched to inputs purely by position, so this relies on the FCS
            // answering in request order; a slot with no response stays null and is appended as
            // "null".
            while (itr.hasNext()){
                fpResp = itr.next();
                
                if (fpResp.getExisten() && (fileSizes[counter] != fpResp.getSize()) && (fpResp.getSize() != -1))
                    fileInfoResults[counter++] = "invalid";
                else
                    fileInfoResults[counter++] = "" + fpResp.getExisten();
            }
            
            StringBuffer sbuf = new StringBuffer();
            // Three inputs answered true, invalid and false give "true|invalid|false"; no
            // separator follows the last entry.
            for (int i=0; i<fileInfoResults.length; i++) {
                sbuf.append(fileInfoResults[i]);
                if (i!=fileInfoResults.length-1)
                    sbuf.append("|");
            }
            
            return sbuf.toString();
        }
        catch (Exception e) {
            throw CommonFunctions.handleError(ctx, e);
        }
    }
    
    /**
     * Lists storage entries at one location for orphan detection and returns them as one
     * "|"-joined string led by the next-entry value used for paging. args: extension, folder path,
     * store, location, first result index, wait period in hours.
     */
    public String fcsOrphanFile (Context ctx, String[] args) throws MatrixException {
        
        CommonFunctions.setUpAuth(ctx);
        
        try {
            
            String orphanExt      = args[0];
            String folderPath     = args[1];
            String store          = args[2];
            String location       = args[3];
            long firstResultIndex = Long.parseLong(args[4]);
            // Hours become milliseconds, so 2 becomes 2*60*60*1000 = 7,200,000.
            long waitPeriod       = Long.parseLong(args[5]) * 60 * 60 * 1000;
            
            if ("ADMINISTRATION".equals(location) || "".equals(location))
                location = store;
            
            bosLocationSt loc  = CommonFunctions.getLocationInfo(ctx, store, location);
            
            JobTicket ticket     = null;
            TicketParam tp       = new TicketParam();
            
            ticket = CommonFunctions.createTicket(ctx, "liststorage", tp);
            
            String fcsURL = FcsSupport.getURL(ctx, "liststorage", true, null, loc, null);
            ticket.setFcsURL(fcsURL);
            
            CommonFunctions.addLocation(ticket, loc);
            
            // the targeted FCS must be recent enough to list its storage
            if (fcsURL!=null && fcsURL.length()>0 && 
                VersionMap.getFCSVersion(fcsURL,ctx).IsStrictlyOlderVersionThan(FcsVersion.R216)) {
                // Thrown inside the try, so it reaches the caller through handleError; with a null
                // or empty URL the version test is skipped and the request is sent anyway.
                throw new Exception ("Orphan detection is not supported on the targeted FCS"); 
            }
            // Passes the location's path name along with folderPath, the start index and the wait
            // period in milliseconds.
            ticket.addRequest(new ListStorageData(location, store, orphanExt, loc.pathName,
                                                  folderPath, firstResultIndex, waitPeriod ));
            JobReceipt<LsStorageResponse> receipt  = new JobReceipt<LsStorageResponse>(sendActionTicket(ticket, "liststorage"), LsStorageResponse::new);
            
            List<LsStorageResponse> objList = receipt.getResponses();
            Iterator<LsStorageResponse> itr = objList.iterator();
            LsStorageResponse lsResp;
            StringBuffer orphanList = new StringBuffer();
            // Only the first response is used: a next-entry value of 100 with entries a and b
            // gives "100|a|b", and with no response the empty string is returned.
            if (itr.hasNext()){
                lsResp = itr.next();
                orphanList.append(lsResp.getNextEntry());
                for (StorageEntryResponse storageEntry : lsResp.getEntries()) {
                    orphanList.append("|");
                    orphanList.append(storageEntry.getEntry());
                }
            }
            
            return orphanList.toString();
        }
        catch (Exception e) {
            throw CommonFunctions.handleError(ctx, e);
        }
    }
    
    /**
     * Has the FCS recompute one file's checksum and returns it. It declares no checked exception:
     * failures go to handleError and the method then returns "".
     */
    public String fcsFileRechecksum (Context ctx, String[] args) {
        
        CommonFunctions.setUpAuth(ctx);
        
        try {
            
            String hashname       = args[0];
            String store          = args[1];
            String location       = args[2];
            
            if ("ADMINISTRATION".equals(location) || "".equals(location))
                location = store;
            
            bosLocationSt loc  = CommonFunctions.getLocationInfo(ctx, store, location);

            JobTicket ticket     = null;
            TicketParam tp       = new TicketParam();
            
            ticket = CommonFunctions.createTicket(ctx, "rechecksum", tp);
            
            String fcsURL = FcsSupport.getURL(ctx, "rechecksum", true, null, loc, null);
            ticket.setFcsURL(fcsURL);
            
            CommonFunctions.addLocation(ticket, loc);
            
            // The store slot of RechecksumData is left empty; only location and hashname are
            // passed.
            RechecksumData rd = new RechecksumData(location, "", hashname);
            ticket.addRequest(rd);
            
            JobReceipt<RechecksumResponse> receipt  = new JobReceipt<RechecksumResponse>(sendActionTicket(ticket, "rechecksum"), RechecksumResponse::new);
            
            List<RechecksumResponse> esponses = receipt.getResponses();
            RechecksumResponse response = esponses.get(0);
            String checksum = response.getChecksum();
            return checksum;
        }
        catch (Exception e) {
            CommonFunctions.handleError(ctx, e);
        }
        return "";
    }
    
    /**
     * Recomputes checksums of many files, sending one ticket per location, and returns the
     * checksums in argument order joined with "|". Each argument has the form
     * store|location|hashname.
     */
    public String fcsFileRechecksumList(Context ctx, String[] args) throws Exception {
        CommonFunctions.setUpAuth(ctx);
        
        try {
            // Outer key is the location, inner key the hashname, and the value a list [store,
            // location, hashname, index as text]. For args "s|L1|h1", "s|L2|h2", "s|L1|h3" it
            // becomes L1 → {h1: [s, L1, h1, "0"], h3: [s, L1, h3, "2"]} and L2 → {h2: [s, L2, h2,
            // "1"]}; two tickets are sent and the checksums land in slots 0, 2 and 1.
            HashMap<String,HashMap<String,ArrayList>> recksm = new HashMap<String,HashMap<String,ArrayList>>();
            String[] fileInfoResults;
            fileInfoResults = new String[args.length];

            HashMap<String,ArrayList> tmpList;
            ArrayList checksmAry;
            StringTokenizer tokens;
            String tmpFileInfo, store, location, hashname;

            String storeLocation;
            
            //files are grouped by location
            for (int fileCounter = 0; fileCounter < args.length; fileCounter++){
                tmpFileInfo = args[fileCounter];
                //format is a list of items separated by "|" in the following order
                // [store]|[location]|[hashname]
                tokens = new StringTokenizer(tmpFileInfo, "|");

                checksmAry = new ArrayList<String>();
                checksmAry.add(tokens.nextToken());

                storeLocation = tokens.nextToken();
                // The fallback copies the store from slot 0, which holds the first token.
                if ("ADMINISTRATION".equals(storeLocation) || "".equals(storeLocation))
                storeLocation = (String) checksmAry.get(0);
                checksmAry.add(storeLocation);

                checksmAry.add(tokens.nextToken());
                // The original position is kept as text in the same untyped list so each checksum
                // can be put back in input order.
                checksmAry.add(Integer.toString(fileCounter));

                if (!recksm.containsKey(checksmAry.get(1))){
                    tmpList = new HashMap<String,ArrayList>();
                    recksm.put(checksmAry.get(1).toString(), tmpList);
                }
                else
                    tmpList = (HashMap<String,ArrayList>) recksm.get(checksmAry.get(1));
                // Keyed by hashname, so a hashname repeated at one location keeps only its last
                // index and the earlier slot stays null.
                tmpList.put(checksmAry.get(2).toString(), checksmAry);
            }

            //iterate through all fcs/locations
            Set keys = recksm.keySet();
            Iterator keyItr = keys.iterator();

            //get location info
            bosLocationSt loc = null;
            JobTicket ticket = null;

            Iterator fileItr;
            JobReceipt<RechecksumResponse> receipt;
            List<RechecksumResponse> objList;
            Iterator<RechecksumResponse> itr;
            RechecksumResponse response;
            String checksum;
            int fileNum;
            HashMap<String, ArrayList> currFCSFiles;
            ArrayList currFileInfo;
            // ticket is reset for each location group and built from the first file iterated in
            // it, which follows HashMap order and need not be the first such file in args.
            while (keyItr.hasNext()){
                ticket = null;
                currFCSFiles = (HashMap<String, ArrayList>) recksm.get(keyItr.next());
                fileItr = currFCSFiles.keySet().iterator();
                while (fileItr.hasNext()){
                    currFileInfo = (ArrayList) currFCSFiles.get(fileItr.next());
                    store = (String) currFileInfo.get(0);
                    location = (String) currFileInfo.get(1);
                    hashname = (String) currFileInfo.get(2);
                    //add files from the same location to the same ticket
                    if (ticket == null){
                        loc = CommonFunctions.getLocationInfo(ctx, store, location);

                        ticket = CommonFunctions.createTicket(ctx, "rechecksum", new TicketParam());

                        String fcsURL = FcsSupport.getURL(ctx, "rechecksum", true, null, loc, null);
                        ticket.setFcsURL(fcsURL);

                        CommonFunctions.addLocation(ticket, loc);
                    }

                    RechecksumData rd = new RechecksumData(location, "", hashname);
                    ticket.addRequest(rd);
                }
                receipt  = new JobReceipt<RechecksumResponse>(sendActionTicket(ticket, "rechecksum"), RechecksumResponse::new);

                objList = receipt.getResponses();
                itr = objList.iterator();
                while (itr.hasNext()){
                    response = itr.next();
                    checksum = response.getChecksum();
                    // Responses are matched back by hashname rather than position, so their order
                    // does not matter, but each reported hashname must be a key of this group's
                    // map.
                    currFileInfo = (ArrayList) currFCSFiles.get(response.getHashName());
                    //position of the file in the request
                    fileNum = Integer.parseInt((String)currFileInfo.get(3));
                    fileInfoResults[fileNum] = checksum;
                }
            }
            
            StringBuffer sbuf = new StringBuffer();
            for (int i=0; i<fileInfoResults.length; i++) {
                sbuf.append(fileInfoResults[i]);
                if (i!=fileInfoResults.length-1) {
                    sbuf.append("|");
                }
            }
            
            return sbuf.toString();
        }
        catch (Exception e) {
            // As in fcsFileRechecksum, the error is not thrown and the method falls through to
            // return "".
            CommonFunctions.handleError(ctx, e);
        }
        return "";
    }

    /**
     * Asks the FCS to check access times at one location and returns its result string. args:
     * store, location, age in seconds, then any number of further entries passed on as a list.
     */
    public String fcsAtimeCheck (Context ctx, String[] args) throws MatrixException {
        
        CommonFunctions.setUpAuth(ctx);
        
        try {
            
            String store          = args[0];
            String location       = args[1];
            String atimeSeconds   = args[2];
            
            if ("ADMINISTRATION".equals(location) || "".equals(location))
                location = store;
            
            bosLocationSt  loc = null;
            loc = CommonFunctions.getLocationInfo(ctx, store, location);

            JobTicket ticket     = null;
            TicketParam tp       = new TicketParam();
            
            ticket = CommonFunctions.createTicket(ctx, "atimeCheck", tp);
            
            String fcsURL = FcsSupport.getURL(ctx, "atimeCheck", true, null, loc, null);
            ticket.setFcsURL(fcsURL);

            CommonFunctions.addLocation(ticket, loc);
            
            // the targeted FCS must be recent enough to check access times
            if (fcsURL!=null && fcsURL.length()>0 && 
                VersionMap.getFCSVersion(fcsURL,ctx).IsStrictlyOlderVersionThan(FcsVersion.R417)) {
                // Raised inside the try and routed through handleError; FCS versions strictly
                // older than R417 are refused, and a null or empty URL skips the test.
                throw new Exception ("Atime check is not supported on the targeted FCS"); 
            }      
            // subList(3, length) is a view of args from index 3 on, empty when only three args are
            // given; seconds become milliseconds, so 86400 gives 86,400,000.
            ticket.addRequest(new AtimeCheckData(location, store, Arrays.asList(args).subList(3, args.length), Long.parseLong(atimeSeconds) * 1000L));
            
            JobReceipt<AtimeCheckResponse> receipt  = new JobReceipt<AtimeCheckResponse>(sendActionTicket(ticket, "atimeCheck"), AtimeCheckResponse::new);
            
            List<AtimeCheckResponse> objList = receipt.getResponses();
            Iterator<AtimeCheckResponse> itr = objList.iterator();
            AtimeCheckResponse response;
            // Only the first response is read; none at all raises a MatrixException, which the
            // catch still passes through handleError.
            if (itr.hasNext()){
                response = itr.next();
                return response.getResult();
            } 
            else
            	throw new MatrixException("Unexpected response with no data from the FCS");
        }
        catch (Exception e) {
            throw CommonFunctions.handleError(ctx, e);
        }
    }
    
    /**
     * Downloads one stored file to a local path through a checkout ticket. args: local destination
     * path, stored file name, hashname, size, store, location, checksum.
     */
    public void exporter (Context ctx, String[] args) throws MatrixException {
        
        CommonFunctions.setUpAuth(ctx);
        
        try { 
            String dstlocalfile   = args[0];
            String dstFileName    = args[1];
            String hashname       = args[2];
            String size           = args[3];
            String store          = args[4];
            String location       = args[5];
            String checksum       = args[6];

            File file = new File (dstlocalfile);
            // dstlocalfile needs a parent directory: for a bare name getParentFile returns null,
            // the dereference throws and the call ends in handleError.
            String parent = file.getParentFile().getAbsolutePath();
            String fileName = file.getName();
   
            // Output goes to the parent directory; the local name is set separately below only
            // when it differs from the stored name.
            FcsSupport.AdkOutputStreamSource osrc = new FcsSupport.AdkOutputStreamSource(parent);
        
            //use the local file name when it differs from the stored one
            if (!dstFileName.equals(fileName))
                osrc.setAlternativeFileName(fileName);

            // Only an empty location falls back to the store; "ADMINISTRATION" is not mapped here.
            if ("".equals(location)) location = store;

            JobTicket ticket = null;
            TicketParam tp   = new TicketParam();
            TicketWrapper ticketWrap = null;
            
            ticket = CommonFunctions.createTicket(ctx, "checkout", tp);
            // The size text is parsed twice, for the ticket's byte total and for CheckoutData; a
            // non-numeric value fails at this first parse.
            ticket.setTotalTransferBytes(new Long(size));
            ticket.setFileCount(1);
            
            bosLocationSt loc  = null;
            loc = CommonFunctions.getLocationInfo(ctx, store, location);
            // This getURL overload starts from the location's own FCS URL rather than using the
            // boolean form the other commands call.
            ticket.setFcsURL(FcsSupport.getURL(ctx, "checkout", loc.fcsURL, location, null));
            CommonFunctions.addLocation(ticket, loc);

            // The location's DB-checksum flags travel with the expected checksum in the request.
            ticket.addRequest(new CheckoutData(location, store, hashname, dstFileName,
                                               "", new Long(size).longValue(),
                                               null, checksum, loc.isDBChecksum, loc.isDBChecksumWarnOnly, new HashMap<String, String>())); 
            ticketWrap  = CommonFunctions.exportTicket(ticket); 
            String fcsURL     = ticketWrap.getActionURL();
            
            // Sent directly with FcsClient using the ticket's cookie string and the wrapper's
            // action URL, so the context-URL clearing done in sendActionTicket is not applied
            // here.
            FcsClient.checkout(ticketWrap.getExportString(), fcsURL, ticket.getMCSInfo().getCookieString(), null, osrc, null);
        }
        catch (Exception e) {
            throw CommonFunctions.handleError(ctx, e);
        }
    }

    /**
     * Abort drops the queued removals, so their files stay.
     */
    public void abort (Context ctx, String[] args) throws Exception {
        // Dropping the reference is enough: the next fcsRemoveFile gets a fresh map through
        // getPendingList. Delete tickets already handed to the thread pool are not affected.
        _batchList = null;
    }
 
    /**
     * fcsRemoveOrphan - queues an asynchronous delete of a single file
    */
    public void fcsRemoveOrphan (Context ctx, String[] args) throws MatrixException {
        
        CommonFunctions.setUpAuth(ctx);
        
        try {
            JobTicket ticket     = null;
            TicketParam tp       = new TicketParam();

            String hashname       = args[0];
            String store          = args[1];
            String location       = args[2];
            
            if ("ADMINISTRATION".equals(location) || "".equals(location))
                location = store;
            
            bosLocationSt loc  = CommonFunctions.getLocationInfo(ctx, store, location);
           
            ticket = CommonFunctions.createTicket(ctx, "delete", tp);
            String fcsURL = FcsSupport.getURL(ctx, "delete", true, null, loc, null);
            ticket.setFcsURL(fcsURL);
            CommonFunctions.addLocation(ticket, loc);                                                                      
                  
            // The store slot of DeleteData is left empty, as in commit.
            DeleteData dd = new DeleteData(location, "", hashname);
            ticket.addRequest(dd);
  
            // Handed to the thread pool at once rather than batched, so commit and abort do not
            // affect it, and any send error is swallowed in sendTicket.
            _threadPool.invokeLater(new ThreadedTicketSender (ticket)); 
        }
        catch (Exception e) {
            throw CommonFunctions.handleError(ctx, e);
        }
    }
    
    /**
     * Turns each location's queued removals into one delete ticket sent in the background. No
     * authentication setup is done here and the args array is not read. finally clears the batch
     * even when a step fails, so nothing queued carries over to a later commit.
     */
    public void commit (Context ctx, String[] ignore) {
        
        try {
            //extract all fcs/locations
            Set keys = getPendingList().keySet();
            Iterator keyItr = keys.iterator();
            FileTransaction ri;
            ArrayList<FileTransaction> foo;

            //get location info
            bosLocationSt loc = null;
            JobTicket ticket = null;

            String currLocationName;

            DeleteTrigger delOo = null;
            String delClassName;
            Class delC;

            while (keyItr.hasNext()){
                currLocationName = (String) keyItr.next();
                foo = (ArrayList<FileTransaction>) _batchList.get(currLocationName);
                // An empty list skips ticket creation; the send step below checks the size again,
                // so no ticket is needed in that case.
                if (foo.size() > 0) {
                    ri = (FileTransaction) foo.get(0);
                    // Location info comes from the first queued entry, and the whole list is sent
                    // to the location resolved for that entry's store and location.
                    loc = CommonFunctions.getLocationInfo(ctx, ri._storeName, ri._locationName);
                
                    delOo = null;
                    try {
                        // Instantiate delete trigger only if it is not nullable.
                        if ( !FcsResources.isNull(loc.deleteTriggerClass) ) {
                            // getClassName maps the configured trigger to a JPO class name; when
                            // that yields nothing, the configured value itself is used as the
                            // class name.
                            delClassName = JPOSupport.getClassName(ctx, loc.deleteTriggerClass);
                            if (FcsResources.isNull(delClassName))
                                delClassName = loc.deleteTriggerClass;
                            delC = JPOSupport.newClass(ctx, delClassName, 1);
                            delOo = (DeleteTrigger)JPOSupport.construct(ctx, new String[0], delC);
                        }
                    } catch (Exception e) {
                        // A trigger that cannot be loaded empties this location's list, so no
                        // delete ticket is sent for it; because finally clears the batch, those
                        // removals are not retried by a later commit.
                        Logger.log ("FCS Error: deleteTrigger - " + loc.deleteTriggerClass + " for store - " + ri._storeName + " location - " + ri._locationName + " cannot be found or instantiated; its removals are kept.");
                        delOo = null;
                        foo = new ArrayList<FileTransaction>();
                    }
                  
                    // Each queued removal is first logged with false, the trigger then returns the
                    // list that will actually be deleted, and each survivor is logged again with
                    // true as it is added to the ticket.
                    if (delOo != null){
                        //log the pending removals before the trigger filters them
                        for (FileTransaction nri : foo) { 
                            if (nri._action == REMOVE_FILE)
                                Logger.logFileDelete(null, ctx.getUser(), new DeleteData(currLocationName, nri._storeName, nri._hashName), false);
                        }
                        // The returned list replaces foo; if it is empty the ticket is still
                        // created but never sent.
                        ArrayList<FileTransaction> oops = delOo.deleteCheck(ctx, foo);
                        foo = oops;
                    }
                    ticket = CommonFunctions.createTicket(ctx, "delete", new TicketParam());

                    String fcsURL = FcsSupport.getURL(ctx, "delete", true, null, loc, null);
                    ticket.setFcsURL(fcsURL);

                    CommonFunctions.addLocation(ticket, loc);
                }
                for (FileTransaction nri : foo) { 
                    if (nri._action == REMOVE_FILE)  {
                        // The ticket's DeleteData uses the batch key as location and leaves store
                        // empty, while the logged copy includes the store.
                        DeleteData dd = new DeleteData(currLocationName, "", nri._hashName);
                        
                        ticket.addRequest(dd);
                        Logger.logFileDelete(null, ctx.getUser(), new DeleteData(currLocationName, nri._storeName, nri._hashName), true);
                    }
                }
                // commit returns without waiting for the background send or learning its outcome.
                if (foo.size() > 0)
                    _threadPool.invokeLater(new ThreadedTicketSender(ticket));
            }
        }
        catch (Exception e) {
            CommonFunctions.handleError(ctx, e);
        }
        finally {
            _batchList = null;
        }
    }
    
    /**
     * Static, so every handler shares one pool constructed with 10, and background sends from all
     * instances compete for it.
     */
    static ThreadPool _threadPool =  new DefaultThreadPool(10);

    /**
     * Static initializers run in source order, so the field above is already set when this block
     * casts it; the cast depends on that field holding a DefaultThreadPool.
     */
    static
    {
        ((DefaultThreadPool) _threadPool).setThreadGroup(new ThreadGroup("BackgroundProcessThreadGroup"));
    }

    /**
     * An inner, non-static class, so each sender keeps its KernelHandler and calls that instance's
     * sendTicket on a pool thread; callers build the ticket fully before handing it over and do
     * not touch it afterwards.
     */
    private final class ThreadedTicketSender implements Runnable {
            private final JobTicket _ticket;
            public ThreadedTicketSender (JobTicket _ticket) {
                this._ticket = _ticket;
            }

            public void run () {
                sendTicket (_ticket);
            }
    } 
    
    /**
     * Background counterpart of sendActionTicket for delete tickets: it always uses the "delete"
     * operation, discards the reply and swallows every exception, so a failed background delete is
     * not reported to anyone.
     */
    private void sendTicket (JobTicket ticket) {
        try {
            TicketWrapper ticketWrap = CommonFunctions.exportTicket(ticket);
            String ticketXML = ticketWrap.getExportString();
            String fcsURL = ticketWrap.getActionURL();
            String contextURL = ticket.getMCSInfo().getContextConnect();
            // The check for a missing or empty context URL is needed because every URL starts with
            // "", so without it an empty context URL would always null out the FCS URL.
            if (fcsURL != null && !FcsResources.isNull(contextURL) && fcsURL.startsWith(contextURL)) {
                // A URL under the context's own connect URL is replaced by null, and that null is
                // what sendTicketWarp receives as the FCS URL.
                fcsURL = null;
            }
            VersionMap.sendTicketWarp("delete", ticketXML, fcsURL, ticket.getMCSInfo().getCookieString(), null);
        } catch (Exception e) {/*ignore all*/}
    }
    
    /**
     * Any exception is rethrown wrapped in an FcsException.
     */
    private String sendActionTicket (JobTicket ticket, String optype) throws FcsException {
        // Exports the ticket to XML, sends it with the given operation name and returns the raw
        // reply, which callers wrap in a JobReceipt to parse typed responses.
        try {
            TicketWrapper ticketWrap = CommonFunctions.exportTicket(ticket);
            String ticketXML = ticketWrap.getExportString();
            String fcsURL = ticketWrap.getActionURL();
            String contextURL = ticket.getMCSInfo().getContextConnect();
            // The check for a missing or empty context URL is needed because every URL starts with
            // "", so without it an empty context URL would always null out the FCS URL.
            if (fcsURL != null && !FcsResources.isNull(contextURL) && fcsURL.startsWith(contextURL)) {
                fcsURL = null;
            }
            return VersionMap.sendTicketWarp(optype, ticketXML, fcsURL, ticket.getMCSInfo().getCookieString(), null);
        } catch (Exception e) {
            throw new FcsException(e);
        }
    }
    
    /**
     * Lazily creates the batch map, which abort and commit reset to null; fcsRemoveFile reaches
     * the batch only through here.
     */
    private HashMap<String,ArrayList<FileTransaction>> getPendingList() {
        if (_batchList == null)
            _batchList = new HashMap<String, ArrayList<FileTransaction>>();
        return _batchList;
        
        
    }

    /**
     * Returns the live list stored in the map, so the caller's additions land in the batch; a
     * location name seen for the first time gets a new empty list.
     */
    private ArrayList<FileTransaction> getLocationList (String locName) {
        HashMap coll = getPendingList();
        if (!coll.containsKey(locName))
            coll.put(locName, new ArrayList<FileTransaction>());
        return (ArrayList<FileTransaction>)coll.get(locName);
    }

    /**
     *  mreplicate command, replicates several files of a store in one request and returns the new hashnames separated by "|".
     */
    public String mreplicate (Context ctx, String[] args) throws Exception {
        
        // mreplicate copies several files of one store to new_location and returns their new
        // hashnames in input order. args: store, target location, compression choice, file count,
        // then eight values per file.
        CommonFunctions.setUpAuth(ctx);
        
        try {
            
            CommonFunctions.checkTrace(ctx);
                    
            String store          = args[0];       // fcs store  
            String new_location   = args[1];       // target location
            String desiredCompression  = args[2]; 
            // nbFiles sizes the lists and drives the result loop; each file then takes 8 args
            // starting at index 4.
            int nbFiles           = Integer.parseInt(args[3]); 
  
            boolean isZipStream = ZIP_CHECKOUT.equals(desiredCompression);
            
            Logger.log ("client request to zip stream :" + isZipStream);

            ArrayList sbos        = new ArrayList(nbFiles);
            ArrayList tbos        = new ArrayList(nbFiles);
            int offset = 4;
            
            String filename, format, location, oid, new_ofid, hashname;
            long size;
            String checksum;
            // The loop also stops when a full group of 8 is missing: for nbFiles 2 the last index
            // read is 4+1*8+7 = 19, so args.length must be at least 20, and since the result loop
            // reads nbFiles targets, args must carry every group.
            for(int i=0; (i<nbFiles) && ((i*8+offset+7) < args.length); i++) {
                oid           = args[offset+i*8+0];  // source fcs oid
                new_ofid      = args[offset+i*8+1];  // target fcs oid
                format        = args[offset+i*8+2];
                filename      = args[offset+i*8+3];
                size          = new Long(args[offset+i*8+4]).longValue(); 
                hashname      = args[offset+i*8+5];
                location      = args[offset+i*8+6];  // source location
                checksum      = args[offset+i*8+7];
                
                // Get BO info 
                BusinessObjectProxy srcBO = new BusinessObjectProxy(oid, format, filename);
                srcBO.setStore(store);
                srcBO.setLocationOverride(location);
                srcBO.setHashName(hashname);
                srcBO.setSize(size);
                srcBO.setChecksum(checksum);
                sbos.add(srcBO);
            
                BusinessObjectProxy tgBO = new BusinessObjectProxy(new_ofid, format, filename);
                // Every target keeps the source store; only the location changes, to new_location.
                tgBO.setStore(store);
                tgBO.setLocationOverride(new_location);
                tbos.add(tgBO);
            }
            // Location info for the target location is passed to replicateWithCallback, as in
            // replicate.
            bosLocationSt srcInfo = CommonFunctions.getLocationInfo(ctx, store, new_location);
            JobReceipt<CheckinResponse> receipt = null;
            StreamMngmtPolicy mPolicy = new StreamMngmtPolicy();
            // MultipleFileCopy is set for every request here; only the zip policy depends on the
            // compression choice.
            mPolicy.copyPolicy = StreamCopyPolicy.MultipleFileCopy;
            if ( isZipStream ) { 
                mPolicy.zipPolicy = StreamCompressionPolicy.ForceZIP;
                receipt = new JobReceipt<CheckinResponse>(CheckoutHandler.replicateWithCallback(ctx, "", sbos, tbos, srcInfo, mPolicy), CheckinResponse::new);
            }
            else {   
                // keep the objects zipped or unzipped as per their extension.
                mPolicy.zipPolicy = StreamCompressionPolicy.FileExtension;
                receipt  = new JobReceipt<CheckinResponse>(CheckoutHandler.replicateWithCallback(ctx, "", sbos, tbos, srcInfo, mPolicy), CheckinResponse::new);              
            }
            List<CheckinResponse> responses = receipt.getResponses();
            // construct the mapping of the source files to the hashnames received from target FCS.
            StringBuffer strBuf = new StringBuffer(nbFiles*55);
            CheckinResponse cresp;
            String new_hashname;
            HashMap<String, String> map = new HashMap<String, String>(3*nbFiles);
            
            // Each response carries its oid and format as additional values, so the key
            // format+filename+oid lets results arrive in any order; format "generic", file "a.txt"
            // and oid "1.2" give the key "generica.txt1.2".
            for(int i=0; i<responses.size(); i++) {
                cresp = responses.get(i);
                new_hashname = cresp.getHashName();
                oid = cresp.getAdditionalValue(XMLTags.BUSINESS_OBJECT_ID_TAG);
                format = cresp.getAdditionalValue(XMLTags.FORMAT_TAG);
                filename = cresp.getFileName();
                map.put(format+filename+oid, new_hashname);
            }
            
            // Results are emitted in tbos order, one per file joined with "|"; a file whose key
            // has no matching response is appended as "null".
            for(int i=0; i<nbFiles; i++) {
                BusinessObjectProxy tgBO = (BusinessObjectProxy)tbos.get(i);
                oid  = tgBO.getOID();
                format = tgBO.getFormat();
                filename = tgBO.getFileName();
                new_hashname = (String)map.get(format+filename+oid);
                strBuf.append(new_hashname);
                if ( (i+1) < nbFiles )
                    strBuf.append("|");
            }  
            return strBuf.toString();
        } catch (Exception e) {
            throw CommonFunctions.handleError(ctx, e);
        }
    } 
}
