/*
 * Copies the files described by a job ticket from a source to a destination, choosing for each
 * request between a local stream copy, a configured Synchronizer class, or a remote transfer
 * through FcsClient. processMCopy builds the JobTicket and a JobReceipt, then for each
 * FileCopyData compares the embedded ticket URL with the job's own URL to pick the path. Local
 * copies go through _localCopy. Remote ones use checkin in pushing mode, checkoutRange when
 * several channels are chosen, or a plain checkout. A static ChannelNumberChooser shared by all
 * calls sets the channel count, CopyMonitor forwards progress to the logger and an optional
 * keep-alive thread, and the MultiChannel stream wrappers open their Item's stream only when it is
 * first used.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.StatusMonitor2;
import com.calnera.client.fcs.http.FcsBadDBChecksumException;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.FcsTransportUtil;
import com.calnera.fcs.common.FileCopyData;
import com.calnera.fcs.common.FileMapItem;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobReceiptContainer;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.MCSInfo;
import com.calnera.fcs.fcs.probe.CheckinProbe;
import com.calnera.fcs.fcs.probe.CheckoutProbe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MCopyService {

    /**
     * Set once in the static initializer, either to an instance of the class named by the
     * channel-number-chooser resource or to DefaultChannelNumberChooser, and then shared by every
     * call of processMCopy.
     */
    static ChannelNumberChooser cnc;

    static {

        // A null or empty name selects the default chooser without trying to load anything.
        String cncName = FcsResources.getChannelNumberChooser();
        if (cncName != null && cncName.length() != 0) {
            try {
                // The named class must be a ChannelNumberChooser subclass with a no-argument
                // constructor; a failure here, or in the probe call with null arguments that
                // follows, goes to the catch block.
                cnc = Class.forName(cncName).asSubclass(ChannelNumberChooser.class).getDeclaredConstructor().newInstance();

                // Check that cnc.getNumberOfChannel is implemented
                cnc.getNumberOfChannel(null, null, null, 0, null);
            } catch (Throwable t) {
                // Throwable is caught so that a bad class name, or a chooser that throws on null
                // arguments, logs the cause and falls back to the default instead of failing class
                // initialization.
                Logger.log(t);
                Logger.log("Error when instancing " + cncName + "\nUse Default ChannelNumberChooser", 4);
                cnc = new DefaultChannelNumberChooser();
            }
        } else
            cnc = new DefaultChannelNumberChooser();
    }

    /**
     * This class is used to report file copy status.
     *
     *
     */
    public static final class CopyMonitor implements StatusMonitor2, FcsTransportUtil {

        private static final String SERVICE_NAME = "Client";
        /**
         * May be null; endFile and updateStatus check for null before forwarding, so progress
         * reaches a keep-alive thread only when one was supplied.
         */
        KeepAliveThread keepAlive;

        public CopyMonitor(KeepAliveThread keepAlive) {
            this.keepAlive = keepAlive;
        }

        /**
         * This method is called when the file copy begin.
         *
         * @param nbBytes
         *            total size of the files.
         */
        public void start(long nbBytes, int nbfiles) {
            // Logged at level 1, the same level debug uses.
            Logger.log(SERVICE_NAME, null, "Synchronisation download start for " + nbfiles + " files" + " (" + nbBytes + " Bytes)", 1);
        }

        public void startFile(String filename, long nbBytes) {
            Logger.log(SERVICE_NAME, null, "file download start for " + filename + " (" + nbBytes + " Bytes)", 1);
        }

        public void endFile() {
            // Notifies the keep-alive thread, when one is present, before the end of the file is
            // logged.
            if (keepAlive != null)
                keepAlive.endFile();
            Logger.log(SERVICE_NAME, null, "file download end", 1);
        }

        /**
         * This method shall be called everytime a bunch of bytes are copied.
         *
         * @param n
         *            number of bytes copied.
         */
        public void updateStatus(int n) {
            if (keepAlive != null)
                keepAlive.updateStatus(n);
            // Logged at level 0, below the debug level, because this runs for every copied chunk.
            Logger.log(SERVICE_NAME, null, "Download of " + n + " Bytes", 0);

        }

        /**
         * This method is called when the file copy end.
         */
        public void end() {
            Logger.log(SERVICE_NAME, null, "Synchronisation download end", 1);
        }

        /**
         * Logs a debug message.
         *
         * @param message
         *            the message to log
         */
        public void debug(String message) {
            Logger.log(SERVICE_NAME, null, message, 1);
        };

        /**
         * Logs an information message.
         *
         * @param message
         *            the message to log
         */
        public void info(String message) {
            Logger.log(SERVICE_NAME, null, message, 2);
        };

        /**
         * Logs the given warning.
         *
         * @param warning
         *            the warning to log
         */
        public void warn(String warning) {
            Logger.log(SERVICE_NAME, null, warning, 3);
        };

        /**
         * The FcsTransportUtil callback only routes to updateStatus, so both interfaces report
         * through the same keep-alive and logging path.
         */
        @Override
        public void update(int nbBytes) throws FcsException {
            updateStatus(nbBytes);
        }

    }

    /**
     * Runs an MCopy job for the given verb and returns a receipt with one checkin response per
     * copied file. In pushing mode it instead returns, straight away, the checkin response of the
     * first remote request, wrapped in a JobReceiptContainer. Any exception that is not already an
     * FcsException is wrapped in one.
     */
    public static JobReceipt<CheckinResponse> processMCopy(FcsContext fcsContext, String verb, KeepAliveThread keepAlive) throws FcsException {

        // The checkin probe wraps the context's current probe and replaces it, so later code that
        // reads fcsContext.getProbe sees the file count, size and zip flag set here.
        CheckinProbe probe = new CheckinProbe(fcsContext.getProbe());
        CopyMonitor monitor = new CopyMonitor(keepAlive);
        fcsContext.setProbe(probe);
        JobReceipt<CheckinResponse> responsec = null;
        try {
            JobTicket job = new JobTicket(verb, fcsContext);
            probe.setNbFile(job.getFileCount());
            probe.setSize(job.getTotalTransferBytes());

            responsec = new JobReceipt<>(job, fcsContext);
            Logger.log(fcsContext, "MCopy processing");
            // A null job URL becomes an empty string so the URL comparison below never meets null.
            String jobURL = job.getFcsURL();
            if (jobURL == null)
                jobURL = "";

            Iterator<FileCopyData> c = job.getRequests(FileCopyData.class).iterator();
            // When set, network checksums are requested in both directions for remote copies.
            boolean doCKSumCHK = job.doCKSumCHK();
            if (doCKSumCHK)
                Logger.log(fcsContext, "MCopy performing CKSUM Check");
            while (c.hasNext()) {
                FileCopyData filecopyData = c.next();
                MCopyOutputStreamSource source = new MCopyOutputStreamSource(fcsContext, filecopyData);

                HashMap<String, String> embededTicketMap = filecopyData.getEmbededTicketMap();
                String url = embededTicketMap.get("url");
                if (url == null)
                    url = "";

                String fdlURL = embededTicketMap.get("FdlUrl");

                // Example: if the job URL is X, a request URL equal to X or to X followed by
                // "/checkout" means the source is this same server, so the files are copied
                // locally instead of over HTTP.
                if (url.equals(jobURL) || url.equals(jobURL + "/checkout")) {
                    Logger.log(fcsContext, "MCopy src FCS URL matches dest FCS URL doing local file copy");
                    _localCopy(filecopyData, fcsContext, job.getMCSInfo(), responsec, monitor);
                } else {
                    // A configured transferClass replaces the built-in remote transfer; a new
                    // instance is created for each request, and the class must subclass
                    // Synchronizer and have a no-argument constructor.
                    if (FcsResources.get("transferClass", null) != null) {
                        Synchronizer tm = Class.forName(FcsResources.get("transferClass", null)).asSubclass(Synchronizer.class).getDeclaredConstructor().newInstance();
                        tm.doSync(filecopyData, fcsContext, job.getMCSInfo(), responsec, monitor);
                    } else {
                        Logger.log(fcsContext, "MCopy doing remote file copy");
                        String cookies = fcsContext.getCookiesString();
                        String jobTicket = embededTicketMap.get(FcsClient.resolveFcsParam("jobTicket"));
                        // parseBoolean gives false for a missing key, so a ticket without
                        // pushingMode pulls the files.
                        boolean pushingMode = Boolean.parseBoolean(embededTicketMap.get("pushingMode"));

                        boolean zip = "zip".equals(job.getStreamHandlerType());
                        probe.setZip(zip);

                        // parameters stays null for every client call below.
                        Map<String, String> parameters = null;
                        HashMap<String, String> extraOptions = new HashMap<>();
                        int nbChan;
                        // The warn-only flag is taken from the first map item of the request only.
                        extraOptions.put("dbcheckoutchecksumwarnonly", Boolean.toString(source.getMapItem(0).isDbCheckSumWarnOnly()));
                        if (doCKSumCHK) {
                            extraOptions.put("networkcheckoutchecksum", Boolean.TRUE.toString());
                            extraOptions.put("networkcheckinchecksum", Boolean.TRUE.toString());
                        }
                        // In pushing mode the files are sent to the remote URL with checkin
                        // instead of being fetched from it.
                        if (pushingMode) {
                            // change reference to node source Location
                            filecopyData.setLocationName(filecopyData.getSrcLocationName());
                            Logger.log(fcsContext, "MCopy in pushing mode");
                            String checkinResponse;
                            checkinResponse = FcsClient.checkin(jobTicket, url, cookies, parameters, source, null, monitor, true, extraOptions, zip);
                            Logger.log(fcsContext, "MCopy done ...");
                            // Returning here ends processMCopy: later requests are not processed
                            // and the probe's per-file counts are not updated.
                            return new JobReceiptContainer<>(checkinResponse);
                        } else if (!FcsResources.isNull(fdlURL) && (nbChan = cnc.getNumberOfChannel(source.getMapItem(0).getSrcFileName(),"","",source.getMapItem(0).getFileSize(),fdlURL)) > 1) {

                            // Reached only when an FdlUrl is present and the chooser, given the
                            // first file's name and size, returns more than one channel; nbChan is
                            // assigned inside that condition. Example: with 3 channels, three
                            // Items are created, each with its own output wrapper and input
                            // wrapper.
                            Logger.log(fcsContext, "Multichannel Mcopy with " + nbChan + "channels");
                            List<Item> multiItems = new ArrayList<>(nbChan);
                            List<MultiChannelOutputStream> wrapperMultiStream = new ArrayList<>(nbChan);
                            List<MultiChannelInputStream> wrapperMultiInput = new ArrayList<>(nbChan);

                            // File-in-file storage is turned off for the destination location
                            // before the per-channel Items are created.
                            fcsContext.getLocation(filecopyData).setFileInFile(false);

                            for (int i = 0; i < nbChan; i++) {
                                Item newItem = Item.newItem(filecopyData, fcsContext);
                                multiItems.add(newItem);
                                // Each channel item is registered with the context and also kept
                                // in multiItems so it can be removed once the transfer ends.
                                fcsContext.addNewItem(newItem);
                                wrapperMultiStream.add(new MultiChannelOutputStream(newItem));
                                wrapperMultiInput.add(new MultiChannelInputStream(newItem));
                            }

                            // Zip is on when either the job's stream handler type is zip or the
                            // embedded ticket has any zip entry.
                            FcsClient.checkoutRange(fdlURL, cookies, source, source.getMapItem(0).getSrcFileName(), null, monitor, source.getMapItem(0).getFileSize(), wrapperMultiStream, wrapperMultiInput, nbChan, ((embededTicketMap.get("zip") != null) || zip), extraOptions);

                            // Channel items are removed only after checkoutRange returns; if it
                            // throws, this loop does not run.
                            for (Item item : multiItems) {
                                item.remove(true, false, null);
                            }

                        } else {
                            // Single-channel remote pull, used when there is no FdlUrl or the
                            // chooser returns one channel or fewer.
                            FcsClient.checkout(jobTicket, url, cookies, parameters, source, null, monitor, true, extraOptions);
                        }

                        int i = 0;
                        FileMapItem mapItem = null;
                        // Walks the map items until getMapItem returns null, adding each file's
                        // size to the probe and its checkin response to the receipt; only the
                        // checkout and multichannel paths reach this loop.
                        while ((mapItem = source.getMapItem(i++)) != null) {
                            probe.addFile(mapItem.getFileSize());
                            responsec.addResponse(mapItem.getCheckinResponse());
                        }
                    }
                }
            }
        } catch (FcsException ce) {
            // Rethrown unchanged so that it is not wrapped a second time.
            throw ce;
        } catch (Exception e) {
            throw new FcsException(e);
        }
        Logger.log(fcsContext, "MCopy done ...");
        return responsec;
    }

    /**
     * Copies each file of one request from its source location to its destination on this server.
     * A separate FcsContext is used for the source side, so its probe and its disposal do not
     * depend on the caller's context. Files whose source and destination location are the same and
     * whose size is above the hard-link threshold are linked instead of streamed when the protocol
     * supports it.
     */
    private static void _localCopy(FileCopyData data, FcsContext fcsContext, MCSInfo mcInfo, JobReceipt<CheckinResponse> response, CopyMonitor monitor) throws FcsException {
        JobTicket job = fcsContext.getTicket();
        // The source context gets its own checkout probe, with user and tenant copied from the
        // caller, plus the caller's cookies and source location.
        FcsContext src = new FcsContext();
        CheckoutProbe probe = new CheckoutProbe(src.getProbe());
        src.setProbe(probe);
        probe.setVerb("localMcopy");
        probe.setUser(fcsContext.getProbe().getUser());
        probe.setTenant(fcsContext.getProbe().getTenant());
        probe.setNbFile(job.getFileCount());
        probe.setSize(job.getTotalTransferBytes());

        src.setCookiesString(fcsContext.getCookiesString());
        src.addLocation(fcsContext.getLocation(data.getSrcLocationName()));

        // Becomes true once any file has finished, and is passed to dispose in finally, including
        // when a later file throws.
        boolean commit = false;
        try {
            Location srcLocation = src.getLocation(data.getSrcLocationName());
            Location destLocation = fcsContext.getLocation(data.getLocationName());
            monitor.start(job.getTotalTransferBytes(), job.getFileCount());
            for (FileMapItem item : data.getFiles()) {
                Item srcItem = Item.getItem(srcLocation, item.getSrcHashName(), src, item.getSrcFileName(), item.getFileSize());
                // When a DB checksum is expected, the source item is told to compute one and is
                // given the expected value and the warn-only flag.
                if (item.isDbCheckSumEnabled()) {
                    srcItem.computeDBChecksum(true);
                    srcItem.setDBCheckSum(item.getDbChecksum());
                    srcItem.dBchecksumWarnOnly(item.isDbCheckSumWarnOnly());
                }
                src.setCurrent(srcItem);

                long fileSize = item.getFileSize();
                String fileName = item.getSrcFileName();
                boolean doCopy = true;
                monitor.startFile(fileName, fileSize);

                if (srcLocation.getName().equals(destLocation.getName())) {
                    // A negative threshold disables hard links. Example: with a threshold of 1000,
                    // a 1000-byte file is streamed and a 1001-byte file is linked.
                    if (FcsResources.getHardLinkThreshold() >= 0 && fileSize > FcsResources.getHardLinkThreshold()) {
                        Logger.log(fcsContext, "Intra FCS copy, create a hardlink");
                        try {
                            if (srcItem.getProtocol().supportHardLink()) {
                                item.createHardLink(fcsContext, srcItem);
                                doCopy = false;
                            } else {
                                Logger.log(fcsContext, "src protocol does not support harlink !");
                            }
                            Logger.log(fcsContext, "file size:" + item.getFileSize() + " hardlink");
                        } catch (Throwable t) {
                            // A failed hard link is only logged; doCopy is still true, so the file
                            // is then streamed.
                            Logger.log(fcsContext, "Hard link creation failed " + t.toString());
                        }
                    }
                }
                if (doCopy)
                    try {
                        InputStream srcStream = srcItem.getInputStream();
                        OutputStream destStream = item.getOutputStream(fcsContext, item.getSrcFileName());
                        // Stream from src file to dest file
                        try {
                            FcsTransportUtil.transport(srcStream, destStream, monitor);
                        } catch (Exception e) {
                            // On a transport failure both streams are closed quietly before the
                            // first exception is rethrown, so errors raised by close never replace
                            // it.
                            try {
                                srcStream.close();
                            } catch (Exception ignored) {
                            }
                            try {
                                destStream.close();
                            } catch (Exception ignored) {
                            }
                            throw e;
                        }
                        srcStream.close();
                        // A DB checksum mismatch surfaces when the destination is closed; in
                        // warn-only mode it is logged at level 3 and the file counts as copied.
                        try {
                            destStream.close();
                        } catch (FcsBadDBChecksumException e) {
                            if (!item.isDbCheckSumWarnOnly()) {
                                throw new FcsException("Error in the checkout of " + fileName, e);
                            }
                            Logger.log(e.getMessage() + " for file " + fileName, 3);
                        }
                    } catch (Exception e) {
                        // Every failure, including the FcsException thrown above, is wrapped in a
                        // new FcsException.
                        throw new FcsException(e);
                    }
                monitor.endFile();
                CheckinResponse cr = item.getCheckinResponse();
                response.addResponse(cr);
                commit = true;
            }

        } finally {
            // The source context is disposed even on failure, and it commits if at least one file
            // completed.
            src.dispose(commit);
        }
        // Skipped when any file throws, so the end of the copy is logged only after every file has
        // succeeded.
        monitor.end();
    }

    /**
     * Sink for one channel, handed to checkoutRange; the Item's output stream is opened on the
     * first write, so a channel that never receives bytes never opens one.
     */
    static class MultiChannelOutputStream extends OutputStream {
        private Item item;
        private OutputStream out;

        public MultiChannelOutputStream(Item item) {
            this.item = item;
        }

        @Override
        public void write(int b) throws IOException {
            init();
            out.write(b);
        }

        @Override
        public void write(byte[] bp, int off, int len) throws IOException {
            init();
            out.write(bp, off, len);
        }

        private void init() {
            if (out == null) {
                try {
                    out = item.getOutputStream("");
                } catch (FcsException e) {
                    // init declares no checked exceptions, so the FcsException reaches the writer
                    // as a RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void close() throws IOException {
            // Closing a wrapper whose stream was never opened does nothing.
            if (out != null) {
                out.close();
                out.flush();
            }
        }
    }

    /**
     * Source for one channel, handed to checkoutRange; the Item's input stream is opened on the
     * first read.
     */
    static class MultiChannelInputStream extends InputStream {
        private Item item;
        private InputStream in;

        public MultiChannelInputStream(Item item) {
            this.item = item;
        }

        @Override
        public int read() throws IOException {
            init();
            return in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            init();
            return in.read(b, off, len);
        }

        private void init() {
            if (in == null) {
                try {
                    in = item.getInputStream();
                } catch (FcsException e) {
                    // Wrapped for the same reason as in the output wrapper: init declares no
                    // checked exceptions.
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void close() throws IOException {
            // Nothing is closed if no read ever happened.
            if (this.in != null)
                this.in.close();
        }
    }
}
