/*
 * Describes one file in a copy operation: its source name, hash name, size, stored checksum and
 * checksum flags, plus the boid and format values. One constructor takes plain values. The other
 * reads the tags that compute writes and also builds a CheckinData for the copy at the
 * destination. On the receiving side, getOutputStream, getInputStream or createHardLink assigns
 * destItem and registers it with the context as current and new. getCheckinResponse reads
 * destItem, so it must come after one of those three calls.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.fcs.fcs.Item;
import com.calnera.fcs.fcs.Location;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public final class FileMapItem implements XMLTags {
    private String srcFileName;
    private String srcHashName;
    private long fileSize;
    private String dbCheckSum;
    /**
     * Set only by the element constructor and passed to CheckinData; the value constructor leaves
     * this, srcLocation and checkinRequest null.
     */
    private String corelationid;
    private boolean dbCheckSumEnabled;
    private boolean dbCheckSumWarnOnly;
    private String srcLocation;
    private CheckinData checkinRequest;
    /**
     * Null until getOutputStream, getInputStream or createHardLink assigns it.
     */
    private Item destItem;
    private String boid;
    private String format;

    /**
     * info must be non-null; only its "boid" and "format" keys are read, and a missing key leaves
     * the field null.
     */
    public FileMapItem(String srcFileName, String srcHashName, long fileSize, String dbCheckSum, boolean dbCheckSumEnabled, boolean dbCheckSumWarnOnly, Map<String, String> info) {
        this.srcFileName = srcFileName;
        this.srcHashName = srcHashName;
        this.fileSize = fileSize;
        this.dbCheckSum = dbCheckSum;
        this.dbCheckSumEnabled = dbCheckSumEnabled;
        this.dbCheckSumWarnOnly = dbCheckSumWarnOnly;
        this.boid = info.get("boid");
        this.format = info.get("format");
    }

    public FileMapItem(Element e, String destLocation, String checkinName, String checkinType, Map<String, String> checkinInfo) {
        srcLocation = destLocation;
        fileSize = FcsXMLUtils.getElementValueLong(e, "size");
        srcFileName = FcsXMLUtils.getElementValue(e, "fileName");
        srcHashName = FcsXMLUtils.getElementValue(e, "hashName");
        dbCheckSum = FcsXMLUtils.getElementValue(e, "dbchecksum");
        dbCheckSumEnabled = FcsXMLUtils.getElementValueBoolean(e, "dbChecksumEnabled");
        dbCheckSumWarnOnly = FcsXMLUtils.getElementValueBoolean(e, "dbchecksumwarnonly");
        corelationid = FcsXMLUtils.getElementValue(e, "corelation");
        boid = FcsXMLUtils.getElementValue(e, "boid");
        format = FcsXMLUtils.getElementValue(e, "format");
        // boid and format go in first and checkinInfo is added after, so a "boid" or "format" key
        // in checkinInfo overrides the element's value in the checkin request, though not in the
        // boid and format fields.
        Map<String, String> info = new HashMap<String, String>();
        info.put("boid", boid);
        info.put("format", format);
        info.putAll(checkinInfo);
        checkinRequest = new CheckinData(checkinName, checkinType, corelationid, srcFileName, dbCheckSumEnabled, info, false, null, null, false);
    }

    /**
     * Appends a new copyItem child to copyXML with the tags the element constructor reads.
     * Location, correlation and checkin data are not written.
     */
    public void compute(Element copyXML, FileCopyData copyData) {
        Element child = copyXML.getOwnerDocument().createElement("copyItem");
        copyXML.appendChild(child);
        FcsXMLUtils.setElementValue(child, "hashName", srcHashName);
        FcsXMLUtils.setElementValue(child, "fileName", srcFileName);
        FcsXMLUtils.setElementValue(child, "size", fileSize);
        FcsXMLUtils.setElementValue(child, "dbchecksum", dbCheckSum);
        FcsXMLUtils.setElementValue(child, "dbChecksumEnabled", dbCheckSumEnabled);
        FcsXMLUtils.setElementValue(child, "dbchecksumwarnonly", dbCheckSumWarnOnly);
        FcsXMLUtils.setElementValue(child, "boid", boid);
        FcsXMLUtils.setElementValue(child, "format", format);
        // Each call appends this item's boid to the shared copyData.immutable buffer, so calling
        // compute once per item collects every boid in order.
        copyData.immutable.append(boid);
    }

    public boolean isDbCheckSumWarnOnly() {
        return dbCheckSumWarnOnly;
    }

    public boolean isDbCheckSumEnabled() {
        return dbCheckSumEnabled;
    }

    public String getSrcFileName() {
        return srcFileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getSrcHashName() {
        return srcHashName;
    }

    public String getDbChecksum() {
        return dbCheckSum;
    }

    /**
     * Needs destItem, so call it only after a stream or hard link has been opened. With no stored
     * checksum, the one computed while writing is used, once the write has ended.
     */
    public CheckinResponse getCheckinResponse() throws FcsException {
        try {
            // Blocks until the destination write or link has finished; any failure there is
            // rethrown wrapped in FcsException.
            destItem.waitCheckinEnd();
        } catch (Exception e) {
            throw new FcsException(e);
        }
        String checksum = dbCheckSum;
        if (FcsResources.isNull(checksum)) {
            checksum = destItem.getDBCheckSumFromOutputStream();
        }
        // The hash name comes from destItem, not from srcHashName, so it reflects the item
        // actually created.
        return new CheckinResponse(checkinRequest, destItem.getHashName(), fileSize, checksum);
    }

    public OutputStream getOutputStream(FcsContext ctx, String range) throws FcsException {
        // A new destination item is created from the prepared checkin request and becomes the
        // context's current item.
        destItem = Item.newItem(checkinRequest, ctx);
        ctx.setCurrent(destItem);
        ctx.addNewItem(destItem);
        Location source = ctx.getLocation((srcLocation));
        // The destination is the location named by the checkin request, while the source is
        // srcLocation from the element constructor.
        Location dest = ctx.getLocation(checkinRequest.getLocationName());
        // a filter on either side of a cross-location copy invalidates the stored checksum
        if (!source.getName().equals(dest.getName()) && (FcsResources.isNull(source.getFilterImplClass()) == false
                || FcsResources.isNull(dest.getFilterImplClass()) == false)) {
            // Clearing the field persists on this object, so getCheckinResponse later falls back
            // to the checksum computed from the output stream. Example: source and destination
            // with different names, where only the source has a filter class, take this branch;
            // two locations with the same name keep the stored checksum even if filtered.
            dbCheckSum = "";
        }
        destItem.setDBCheckSum(dbCheckSum);
        destItem.dBchecksumWarnOnly(dbCheckSumWarnOnly);
        // range is passed through unchanged to the destination item's stream.
        return destItem.getOutputStream(range);
    }

    public InputStream getInputStream(FcsContext ctx) throws FcsException {
        // The item is looked up at srcLocation by its hash name, file name and size rather than
        // created from the checkin request.
        destItem = Item.getItem(ctx.getLocation(srcLocation), srcHashName, ctx, getSrcFileName(), getFileSize());
        ctx.setCurrent(destItem);
        ctx.addNewItem(destItem);
        // Checksum computation is switched on or off first, and then the expected value and
        // warn-only flag are set.
        destItem.computeDBChecksum(dbCheckSumEnabled);
        destItem.setDBCheckSum(dbCheckSum);
        destItem.dBchecksumWarnOnly(dbCheckSumWarnOnly);
        return destItem.getInputStream();
    }

    public void createHardLink(FcsContext ctx, Item item) throws FcsException {
        // A hard link replaces a stream copy; the link built from item and checkinRequest becomes
        // destItem, so getCheckinResponse works afterwards.
        destItem = item.createHardLink(ctx, checkinRequest);
        ctx.setCurrent(destItem);
        ctx.addNewItem(destItem);
    }

}
