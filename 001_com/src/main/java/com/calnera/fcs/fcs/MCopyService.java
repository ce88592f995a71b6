/*
 * Runs a multi-copy job: it parses the job ticket and handles its FileCopyData requests one by
 * one, collecting CheckinResponse entries into a JobReceipt. A request whose URL points at another
 * FCS is downloaded through FcsClient, either as a plain checkout or as a multichannel range
 * download. In both cases the files are written into Items that MCopyOutputStreamSource creates on
 * demand. A request for this FCS is copied between local locations by _localCopy, which uses a
 * hard link when it can. A ChannelNumberChooser built once at class load and a logging-only status
 * monitor are shared by every call.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.StatusMonitor2;
import com.calnera.client.fcs.http.FcsBadDBChecksumException;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FileCopyData;
import com.calnera.fcs.common.FileMapItem;
import com.calnera.fcs.common.FileMapItemIterator;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.MCSInfo;
import com.calnera.fcs.common.MediaRequestData;
import com.calnera.fcs.common.Resources;
import com.calnera.fcs.common.TransportUtil;
import com.calnera.fcs.fcs.probe.CheckinProbe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MCopyService
{
   /**
    * Set once in the static block and shared by all calls; when it returns 1 or fewer channels, a
    * remote copy falls back to a plain checkout.
    */
   static ChannelNumberChooser cnc;

   static { 
      // A null or empty class name from Resources selects DefaultChannelNumberChooser without
      // attempting to load anything.
      String chooser = Resources.getChannelNumberChooser();
      if(chooser != null && chooser.length() !=0){
 
         try { 
            Class c = Class.forName(chooser);
           
            // asSubclass throws ClassCastException when the configured class does not implement
            // ChannelNumberChooser; the catch below then installs the default chooser.
            Class<? extends ChannelNumberChooser> cncc = c.asSubclass(ChannelNumberChooser.class);
	   
	    Constructor<? extends ChannelNumberChooser> mc = cncc.getDeclaredConstructor();   
            cnc  =  (ChannelNumberChooser) mc.newInstance();

            // Trial call with null and zero arguments, so a class that loads but fails when used
            // is rejected here rather than during a copy.
            cnc.getNumberOfChannel(null, null, null, 0, null);  // just to check that the clas load ok
          
         }
         catch (Throwable t) { 

            // Catching Throwable also covers linkage errors from Class.forName, so the class
            // always ends up with a usable chooser.
            Logger.log(t);
            Logger.log("Error when instancing "+chooser+"\n" + "Use Default ChannelNumberChooser", 4);
	    cnc = new DefaultChannelNumberChooser();
         }
      } else {
         cnc = new DefaultChannelNumberChooser();
      }
   }

   /**
    * Passed to every remote checkout and range checkout; it only writes progress to the Logger,
    * with byte updates at level 0 and warnings at level 3.
    */
   private static final fakeMonitor _monitor = new fakeMonitor();
   static final class fakeMonitor implements StatusMonitor2 {
      public void start(long totalBytes, int numFiles) {
         Logger.log("Client", null, "Synchronisation download start for " + numFiles + " files (" + totalBytes + " Bytes)", 1);
      }

      public void startFile (String file, long size) {
         Logger.log("Client", null, "file download start for " + file   + " (" + size  + " Bytes)", 1);
      }

      public void endFile ()  {
         Logger.log("Client", null, "file download end", 1);
      }
      
      public void updateStatus(int bytesWritten) {
         Logger.log("Client", null, "Download of " + bytesWritten + " Bytes", 0);
      }
      
      public void end() {
         Logger.log("Client", null, "Synchronisation download end", 1);
      }
      
      public void debug(String msg) {
         Logger.log("Client", null, msg, 1);
      }
      
      public void info(String msg) {
         Logger.log("Client", null, msg, 2);
      }
      public void warn(String msg) {
         Logger.log("Client", null, msg, 3);
      }
   }

   /**
    * Returns the receipt after every request has been processed in ticket order; any failure is
    * rethrown as FcsException, and the keep-alive thread is stopped in every case.
    */
   public static JobReceipt processMCopy(FcsContext fcsContext, String ticketString)
      throws com.calnera.fcs.common.FcsException
   {

      JobReceipt receipt = null;
      Object fcsResource = null;
      KeepAliveThread pingThread = null;

      // The previous probe is wrapped inside the new CheckinProbe rather than discarded.
      fcsContext.setProbe(new CheckinProbe(fcsContext.getProbe()));
      long pingPeriod = Resources.getKeepAlivePeriod();

      try {
         // Keep-alive pings are sent only when a positive period is configured and there is a
         // response writer to send them on.
         if (pingPeriod > 0 && fcsContext.getResponseObject() != null)
         {
            pingThread = new KeepAliveThread(pingPeriod);
            PrintWriter out = fcsContext.getResponseObject().getWriter();
            pingThread.setPrintWriter(out);
            pingThread.start();
         }

         JobTicket ticket = new JobTicket(ticketString, fcsContext);
         receipt = new JobReceipt(ticket, fcsContext);

         Logger.log(fcsContext, "MCopy processing");

         String fcsURL = ticket.getFcsURL();
         Iterator iterator = ticket.getRequests(FileCopyData.class).iterator();
	 // When set, each remote checkout adds "networkcheckoutchecksum" to its informationMap.
	 boolean doCKSumCHK = ticket.doCKSumCHK();
	 if(doCKSumCHK)
	    Logger.log(fcsContext, "MCopy performing CKSUM Check");

         // Counts processed requests, local ones included; only the first remote checkout uses the
         // ticket as issued, and later ones refresh the job ticket or FDL URL first.
         int urlCount=0;
         while (iterator.hasNext())
         {
            FileCopyData request = (FileCopyData)iterator.next();
            // Only the remote branch reads this source; each getNextOutputStream call creates an
            // Item and writes the destination hash name back into the matching map item.
            MCopyOutputStreamSource source = new MCopyOutputStreamSource(fcsContext,request);
            
            HashMap ticketMap = request.getEmbededTicketMap();
            String url = (String)ticketMap.get("url");

            String fdlurl = (String)ticketMap.get("FdlUrl");

            // file copy is on a different FCS
            if (!url.equals(fcsURL) && !url.startsWith(fcsURL) )
            {
               // Remote when url neither equals nor starts with this FCS URL; for example, fcsURL
               // "A" and url "A/x" is treated as local.
               Logger.log(fcsContext, "MCopy doing remote file copy");


               String mymcsURL = ticket.getMCSInfo().getURL(); 

               String myURL = url;

               String jt  = (String)ticketMap.get( FcsClient.resolveFcsParam( "jobTicket" ) );
               Map urlMap=null;
               HashMap informationMap=new HashMap();
               // The first map item's settings (warn-only flag, file name, format, oid, size)
               // stand for the whole request.
               informationMap.put("dbcheckoutchecksumwarnonly", Boolean.toString (source.getMapItem(0).getDbCheckSumWarnOnly()));
	       if (doCKSumCHK ) {
     	          informationMap.put("networkcheckoutchecksum", Boolean.TRUE.toString());
	       }
               int channels = 0;

               // channels is assigned only when an FDL URL exists, because || short-circuits; it
               // stays 0 otherwise. A result of 0 or 1 from the chooser also takes the
               // single-stream path.
               if(Resources.isNull(fdlurl) || (channels = cnc.getNumberOfChannel(source.getMapItem(0).getSrcFileName(),source.getMapItem(0).getDestFormat(),source.getMapItem(0).getDestOid(),source.getMapItem(0).getFileSize(),fdlurl)) <=1 ) { // no fdl ticket or normal copy , not multichannel

                  if(!(urlCount == 0)) 
		  jt = JobTicket.refresh(jt);
               
               
                  // The client asks the source for one output stream per file in map order; urlMap
                  // is passed as null.
                  FcsClient.checkout (jt,myURL, fcsContext.getCookiesString(), urlMap, source,mymcsURL, _monitor, true,informationMap);
               } else { // multichannel mcopy
                  Logger.log(fcsContext, "Multichannel Mcopy with "+channels+"channels");
                  if(!(urlCount == 0))
                     fdlurl = MediaRequestData.refresh(fdlurl);
	          
                  // One Item per channel, each registered with the context; the output and input
                  // lists are index-aligned with the items and are handed to checkoutRange.
                  ArrayList<Item> items = new ArrayList<Item>(channels);
	          ArrayList<OutputStream> outputs = new ArrayList<OutputStream>(channels);
   	          ArrayList<InputStream> inputs = new ArrayList<InputStream>(channels);
	          for(int i = 0 ; i < channels ; i++) { 
		     Item item  = Item.newItem(request,fcsContext);
	             items.add(item);
                     fcsContext.addNewItem(item);	   

                     outputs.add(item.getOutputStream(""));
                     inputs.add(item.getInputStream());
	          }
 
                  FcsClient.checkoutRange(fdlurl, fcsContext.getCookiesString(), source,source.getMapItem(0).getSrcFileName(),mymcsURL, _monitor, source.getMapItem(0).getFileSize(), outputs, inputs, channels, (ticketMap.get("zip") !=null) , informationMap);

                  // The per-channel items are removed once checkoutRange has returned.
                  for(int i = 0; i < channels ; i++) {
                     Item item = items.get(i);
                     item.remove();
                  }
               }



               // take the FCS hashName

               int index = 0;
               // Stops at the first null, which getMapItem returns past the last index; hash names
               // were filled in as the checkout consumed streams.
               FileMapItem mapItem;
               while ( (mapItem =source.getMapItem(index++)) != null) {
	  
                  String srcFileName = mapItem.getSrcFileName();
                  long size = mapItem.getFileSize();

                  // theses contains the destination FCS fileName and hashName
                  String hashName = mapItem.getDestHashName();

                  // take the location name and the record
                  CheckinData checkinData =
                  mapItem.getCheckinData(request.getLocationName(), request.getStoreName());

                  receipt.addResponse(new CheckinResponse(checkinData, hashName, srcFileName, size, "", ""));
               }

            }
            // Intra FCS file copy
            else {

              Logger.log(fcsContext, "MCopy src FCS URL matches dest FCS URL doing local file copy");
              // Local copies add their responses straight into the same receipt.
              _localCopy(request, fcsContext, ticket.getMCSInfo(), receipt);

            }
            urlCount++;
         }

      } catch(Exception e) {
         // handleError always throws, so the final log line and the return run only after success.
         handleError(e);
      }
      finally
      {
         // Runs whether or not the copy failed, so the ping thread never outlives the request.
         if (pingThread != null)
            pingThread.stopThread();
      }

      Logger.log(fcsContext, "MCopy done ...");

      return receipt;

   } // processMCopy

   /**
    * handleError
    *
    * Examines the passed exception and handles the appropriate way of dealing with it.
    * Throws an appropriate type of exception according to the type of exception given
    */
   private static void handleError(Exception ex)
      throws com.calnera.fcs.common.FcsException
   {
      // An FcsException passes through unchanged; any other exception is wrapped, keeping it as
      // the cause.
      if (ex instanceof com.calnera.fcs.common.FcsException)
         throw (com.calnera.fcs.common.FcsException)ex;
      else
         throw new com.calnera.fcs.common.FcsException(ex);

   } // handleError

   /**
    * _localCopy
    *
    * Copies the files of a request between locations of this FCS,
    * using a hard link when possible, and adds a checkin response
    * for each file to the receipt.
    *
    * @param  request          request.
    * @param  receipt          receipt receiving the checkin responses.
    */
   private static void _localCopy(FileCopyData request, 
				  FcsContext parentCtx, 
				  MCSInfo mcsInfo,
				  JobReceipt receipt)
      throws FcsException
   {

      // The child context shares the ticket and cookies but holds the source items separately from
      // the destination items in parentCtx; it is disposed in the finally block.
      JobTicket ticket = parentCtx.getTicket();

      // separate context for the source items
      FcsContext ctx = new FcsContext();
      ctx.setCookiesString(parentCtx.getCookiesString());
      ctx.setTicket(ticket);
      try
      {
         // Both locations are read from the same ticket's location info, one through each context.
         Location srcLocation = new Location(parentCtx, request.getSrcLocationName(), false);
         Location destLocation = new Location(ctx,request.getLocationName(), false);
 
         FileMapItemIterator iterator = new FileMapItemIterator(request);
         while(iterator.hasNext()) {
            FileMapItem fileItem = (FileMapItem)iterator.next();

            // The destination item is new in the parent context; the source item is looked up by
            // its stored hash name, file name and size.
            Item destItem = Item.newItem(request,parentCtx);

            Item srcItem = Item.getItem(srcLocation, fileItem.getSrcHashName(),  ctx,fileItem.getSrcFileName(),fileItem.getFileSize());
	    // With DB checksums enabled, both sides get the same expected checksum and warn-only flag,
	    // so the check applies on read and on write.
	    if(fileItem.getDbCheckSumEnabled()) {
	       destItem.computeDBChecksum(true);
	       destItem.setDBCheckSum(fileItem.getDbChecksum());
	       destItem.dBchecksumWarnOnly(fileItem.getDbCheckSumWarnOnly());

	       srcItem.computeDBChecksum(true);
	       srcItem.setDBCheckSum(fileItem.getDbChecksum());
	       srcItem.dBchecksumWarnOnly(fileItem.getDbCheckSumWarnOnly());
	    }

            // Each context's current item must be set before its streams are opened below.
            ctx.setCurrent(srcItem);
            parentCtx.setCurrent(destItem);

            parentCtx.addNewItem(destItem);

            long size = fileItem.getFileSize();
            String srcFileName = fileItem.getSrcFileName();
            // The size reported in the response is the map item's size, not the byte count
            // actually transported.
            long respSize = fileItem.getFileSize();

            boolean doCopy = true;

            if (srcLocation.getName().equals(destLocation.getName()))   // copy to the same location
            {
               // Linking needs a non-negative threshold and a size strictly above it; with
               // threshold 1000, a 1000-byte file is copied and a 1001-byte file is linked, while
               // a negative threshold always copies.
               if (Resources.getHardLinkThreshold() >= 0 && size > Resources.getHardLinkThreshold())
               {
                  Logger.log( parentCtx, "Intra FCS copy, create a hardlink" );
                  doCopy = false;
                  String hardLinkSrcFileName = fileItem.getSrcFileName();
                  com.calnera.util.lock.Lockable lock = null;
                  try
                  {
                     Protocol srcProtocol = srcItem.getProtocol();
                        
                     // check the protocol support hardlinks
                     if (srcProtocol.supportHardLink())
                     {
                        // The hard link is created in the destination path and its hash name is
                        // assigned to destItem, so no stream copy is needed.
                        srcProtocol.open(fileItem.getSrcHashName());
                        String destHashName = srcProtocol.createHardLink(hardLinkSrcFileName, destLocation.getPath());
                        destItem.setFileAndHashNames(hardLinkSrcFileName, destHashName);
                     }
                     else
                     {
                        Logger.log( parentCtx, "src protocol does not support harlink !" );
                        // Does not support hard link, fall back to copy
                        doCopy = true;
                     }
                     Logger.log( parentCtx, "file size:" + fileItem.getFileSize() + " hardlink" );
                  } 
                  catch (Throwable ex)
                  {
                     // Any failure, including Errors, falls back to a normal stream copy instead
                     // of failing the request.
                     Logger.log( parentCtx, "Hard link creation failed "+ex.getMessage());
                     doCopy = true;
                  }
               }
            }

            if (doCopy)
            {
               InputStream in = null;
               OutputStream out = null;
               try
               {
                  // Get a streams
                     
                  in =  srcItem.getInputStream();
                  out = destItem.getOutputStream(fileItem.getSrcFileName());
                  // Copy the streams
                  destItem.setSize(TransportUtil.transport(in, out));
                  // Nulling in after closing keeps the IOException handler from closing it a
                  // second time.
                  in.close();
                  in = null;
                  try {
                     // Closing the output may verify the DB checksum; with warn-only set, a
                     // mismatch is only logged at level 3 and the copy stands.
                     out.close();
                  }catch (FcsBadDBChecksumException bcke) {
                     boolean warnOnly=destItem.isDBChecksumWarnOnly();

                     if(!warnOnly) { 
                        throw new FcsException ("Error in the checkout of " + srcFileName, bcke);   
                     }  
                     Logger.log(bcke.getMessage() + " for file " + srcFileName, 3); 
                  } 
               }
               catch (IOException e)
               {
                  // Streams are closed quietly so the original IOException is the one rethrown.
                  if (in != null) {
                     try { in.close(); } catch (IOException ignore) { }
                  }
                  if (out != null) {
                     try { out.close(); } catch (IOException ignore) { }
                  }
                  throw new FcsException(e);
               }

            }

            // Set either by the hard link or when the output stream was written.
            String destHashName = destItem.getHashName();
            CheckinData checkinData = fileItem.getCheckinData(request.getLocationName() , request.getStoreName());
            receipt.addResponse(new CheckinResponse(checkinData, destHashName ,srcFileName, respSize, "", ""));

         }
      }
      finally {
         // Disposes the source context even when the copy failed.
         ctx.dispose();
      }

   }






} // MCopyService
