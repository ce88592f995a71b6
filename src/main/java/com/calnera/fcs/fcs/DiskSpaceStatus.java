/*
 * Answers disk-space status requests carried in a job ticket. get parses the XML into a JobTicket,
 * takes each DiskSpaceStatusData request, resolves its Location through the context and adds one
 * DiskSpaceStatusResponse per request to a single JobReceipt. For "file" locations the totals come
 * from the file stores that hold the prefix directories under the location path; for any other
 * protocol size is -1 and available is 0. DiskSpaceStatusResponse writes and reads its values as
 * child elements named available, size and location, so compute and load must keep the same tag
 * names.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.RequestData;
import com.calnera.fcs.common.RequestResponse;
import com.calnera.fcs.copy.FcsXMLUtils;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class DiskSpaceStatus {

    /**
     * Request type identified by the "diskspacestatus" root tag; it carries nothing beyond what
     * RequestData holds, so compute adds no elements.
     */
    public static class DiskSpaceStatusData extends RequestData {
        public DiskSpaceStatusData(String name, String url) {
            super(name, url);
        }

        public DiskSpaceStatusData(Element el) {
            super(el);
        }

        @Override
        public void compute(Element el) {
        }

        @Override
        public String getRootTag() {
            return "diskspacestatus";
        }
    }

    public static class DiskSpaceStatusResponse extends RequestResponse {

        /**
         * Total bytes summed over distinct file stores, or -1 when the location is not file-based.
         */
        private long size;
        private long available;
        private String location;

        @SuppressWarnings("unused")
        public DiskSpaceStatusResponse() {
        }

        public DiskSpaceStatusResponse(long size, long available, final String location) {
            this.size = size;
            this.available = available;
            this.location = location;
        }

        @Override
        protected void compute(Element root) {
            FcsXMLUtils.setElementValue(root, "available", available);
            FcsXMLUtils.setElementValue(root, "size", size);
            FcsXMLUtils.setElementValue(root, "location", location);
        }

        @Override
        protected void load(Element el) throws FcsException {
            available = FcsXMLUtils.getElementValueLong(el, "available");
            size = FcsXMLUtils.getElementValueLong(el, "size");
            location = FcsXMLUtils.getElementValue(el, "location");

        }

        public long getSize() {
            return size;
        }

        public long getAvailable() {
            return available;
        }

        public String getLocation() {
            return location;
        }

    }

    /**
     * Returns a receipt holding one response per disk-space request found in xml; requests of
     * other types in the ticket are ignored here.
     */
    public static JobReceipt<? extends RequestResponse> get(FcsContext context, String xml) throws FcsException, IOException {
        JobTicket JobTicket = new JobTicket(xml, context);
        JobReceipt JobReceipt = new JobReceipt<>(JobTicket, context);
        for (DiskSpaceStatusData request : JobTicket.getRequests(DiskSpaceStatusData.class)) {
            long size = 0;
            long available = 0;
            Location l = context.getLocation(request);
            if (l.getProtocol().equals("file")) {
                // Stores already counted, compared with FileStore.equals. Example: prefixes "a"
                // and "b" both on one 500 GB volume give size 500 GB, not 1000 GB.
                List<FileStore> alreadyLoaded = new ArrayList<>();
                List<String> prefixes = l.getPrefix();
                String storePath = l.getPath();
                for (String prefix : prefixes) {
                    Path path = Paths.get(storePath, prefix);
                    // Prefix directories that do not exist add nothing, so a location with no
                    // existing prefix reports size 0 and available 0.
                    if (!Files.exists(path))
                        continue;
                    FileStore store = Files.getFileStore(path);
                    // several prefixes may share one file store; count each store once
                    if (!alreadyLoaded.contains(store)) {
                        alreadyLoaded.add(store);
                        // Usable space is what this JVM can write, which may be less than the
                        // store's unallocated space.
                        available += store.getUsableSpace();
                        size += store.getTotalSpace();
                    }
                }
            } else {
                // -1 marks the size as unknown for non-file protocols; available stays 0.
                size = -1l;
            }
            // The response names the location by its name, not by its path.
            JobReceipt.addResponse(new DiskSpaceStatusResponse(size, available, l.getName()));
        }

        return JobReceipt;
    }
}
