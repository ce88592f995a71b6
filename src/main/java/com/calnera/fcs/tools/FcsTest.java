/*
 * Runs a round-trip test against a storage service for each configuration that
 * FcsSecurity.getConfigs returns: check in a generated file, check it out, then delete it. The
 * static locname, filename, format and size describe that file and are shared by every step. Each
 * step builds its own ticket through createTicket, which turns one configuration map into a
 * Location described by a small XML element. The steps must run in this order, because checkout
 * and delete address the file by the hash name from the checkin response. With an empty
 * configuration list, run returns without contacting the service.
 */
package com.calnera.fcs.tools;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.probe.NopeFCSProbeOutputStreamSource;
import com.calnera.fcs.probe.VirtualFCSProbeInputStreamSource;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.DeleteData;
import com.calnera.fcs.common.FcsSecurity;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.MCSInfo;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.fcs.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Round-trip test per storage config: check in a generated file, check it out, then delete it. Any
 * mismatch throws.
 */
public class FcsTest implements CloudTags {
    /**
     * Ignores args and always targets the loopback address on port 7024.
     */
    public static void main(final String[] args) throws Exception {
        final String fcsurl = "http://127.0.0.1:7024/fcs";
        run(fcsurl);
    }
    
    /**
     * Public and mutable, and read on every call, so a change made before run affects the request
     * names, the path suffix and the locationName element.
     */
    public static String locname = "testlocation";
    private static String filename = "testfilename";
    private static String format = "testformat";
    /**
     * Used as the generated file's length, as the expected checkin size and as the checkout
     * transfer size.
     */
    private static long size = 2048;
    
    public static void run(final String fcsurl) throws Exception {
        // Each map must supply "path" and "protocol"; s3 configs also supply the s3_ keys read in
        // createTicket.
        final List<HashMap<String, String>> configs = FcsSecurity.getConfigs();
        
        for (final HashMap<String, String> hashMap : configs) {
            
            // checkin
            JobTicket ticket = createTicket("checkin", fcsurl, hashMap);
            final CheckinData data = new CheckinData(locname, locname, true, "");
            // A single request is sent, so the correlation ID is the fixed "0".
            data.setCorelationID("0");
            ticket.addRequest(data);
            final String jobticket = ticket.getExportStr();
            // The generated input carries the expected filename, format and size of 2048, which
            // the checks below compare against the receipt.
            final VirtualFCSProbeInputStreamSource parts = new VirtualFCSProbeInputStreamSource(filename, format, size);
            final String payload = FcsClient.checkin(jobticket, ticket.getActionURL(), "", null, parts, null, null, true, null, false);
            // The supplier gives JobReceipt a way to create a CheckinResponse for each response it
            // parses from the payload.
            final List<CheckinResponse> res2 = new JobReceipt<CheckinResponse>(payload, () -> new CheckinResponse()).getResponses();
            // One request was sent, so exactly one response is expected.
            if (res2.size() != 1) {
                throw new Exception("Invalid return, expected 1 file, got "+res2.size());
            }
            final CheckinResponse res = res2.get(0);
            if (res.getSizeInLong() != size) {
                throw new Exception("Invalid size, expected "+size+", got "+ res.getSizeInLong());
            }
            // equals is called on the expected value, so a missing format gives a mismatch
            // exception rather than a NullPointerException.
            if (!format.equals(res.getAdditionalValue("format"))) {
                throw new Exception("Invalid format, expected "+format+", got "+ res.getAdditionalValue("format"));
            }
            if (!filename.equals(res.getFileName())) {
                throw new Exception("Invalid filename, expected "+filename+", got "+ res.getFileName());
            }
            
            // checkout
            ticket = createTicket("checkout", fcsurl, hashMap);
            // Checkout addresses the file by the hash name and checksum returned by checkin.
            final CheckoutData cdata = new CheckoutData(locname, locname, res.getHashName(), filename, "", size, "", res.getChecksum(), true, false, new HashMap<String, String>());
            ticket.addRequest(cdata);
            // Transfer total and file count describe the single 2048-byte file being checked out.
            ticket.setTotalTransferBytes(size);
            ticket.setFileCount(1);
            final String ticketStr = ticket.getExportStr();
            final NopeFCSProbeOutputStreamSource res1 = new NopeFCSProbeOutputStreamSource();
            // Passes if checkout returns without throwing; the content is not compared.
            FcsClient.checkout(ticketStr, ticket.getActionURL(), "", null, res1, null);

            // delete
            ticket = createTicket("delete", fcsurl, hashMap);
            final DeleteData ddata = new DeleteData(locname, locname, res.getHashName());
            ddata.setForce();
            ticket.addRequest(ddata);
            // The reply from sendTicket is not checked, so only an exception marks the delete as
            // failed.
            FcsClient.sendTicket("delete", ticket.getExportStr(), ticket.getActionURL(), "", null, null);
        }
    }

    /**
     * Builds the ticket for one action against one configuration; run calls it three times per
     * configuration, so every ticket is built fresh.
     */
    private static JobTicket createTicket(final String action, final String fcsurl, final HashMap<String, String> hashMap) throws Exception {
        final String cloudUrl = "";
        String extraURL = "";
        final String streamUrl = "";

        String path = hashMap.get("path");
        final String protocol = hashMap.get("protocol");
        
        // The pod ID goes into both the S3 parameter block and the storage path.
        final String podid = FcsSecurity.getExtra("podid");
        // Only s3 configs get external parameters; for every other protocol externalParams stays
        // empty.
        if ("s3".equals(protocol)) {
            final String bucket = hashMap.get("s3_bucketname");
            final String s3_driver = hashMap.get("s3_driver");
            final String s3_vendor = hashMap.get("s3_vendor");
            final String s3_endpoint = hashMap.get("s3_endpoint");
            // Builds the S3 parameters as one XML string that becomes the text of the
            // externalParams element below.
            extraURL = "<S3ProtocolParams><S3BucketName>"+ bucket + "</S3BucketName><DSCloudPodId>"+podid+"</DSCloudPodId><ComputeSvcDriver>"+s3_driver+ "</ComputeSvcDriver><ComputeSvcRegion>"+(String)hashMap.get("s3_region")+"</ComputeSvcRegion><ComputeSvcVendor>"+s3_vendor+"</ComputeSvcVendor><ComputeSvcURL>"+s3_endpoint+"</ComputeSvcURL><S3SvcURL>"+(String)hashMap.get("s3_url")+"</S3SvcURL></S3ProtocolParams>";
        }
        // With path "/data" and podid "p1" on a Unix separator, this gives
        // "/data/p1/testlocation".
        path += File.separatorChar + podid + File.separatorChar + locname;
        final String tenant = "localtest";
        final String user = "localtest";
        
        // The main JobTicket
        final JobTicket ticket = new JobTicket();
        ticket.setMCSUrl(fcsurl);
        final MCSInfo mcsinfo = ticket.getMCSInfo();
        mcsinfo.setTenant(tenant);
        mcsinfo.setUserName(user);
        mcsinfo.setContextConnect(fcsurl);
        ticket.setAction(action);        
        ticket.setFcsURL(fcsurl + "/servlet/fcs");

        // The "value" element gathers the location settings and is handed to Location at the end.
        final DocumentBuilder builder = FcsXMLUtils.newDocumentBuilder();
        final Document doc = builder.newDocument();
        final Element node = doc.createElement("value");
        doc.appendChild(node);
        
        FcsXMLUtils.setElementValue(node, "path", path);
        FcsXMLUtils.setElementValue(node, "protocol", protocol);
        // These flags have the same values for every configuration; only path, protocol,
        // externalParams and the prefixes vary.
        FcsXMLUtils.setElementValue(node, "isFileInFile", false);
        FcsXMLUtils.setElementValue(node, "isExternal", false);
        FcsXMLUtils.setElementValue(node, "externalParams", extraURL);
        FcsXMLUtils.setElementValue(node, "checksum", true);
        FcsXMLUtils.setElementValue(node, "checksumwarnonly", false);
        FcsXMLUtils.setElementValue(node, "locationName", locname);
        FcsXMLUtils.setElementValue(node, "fcsURL", fcsurl);
        
        // Starts empty, so protocols other than "file" add no pathPrefix elements.
        List<String> pp = new ArrayList<String>();
        if ("file".equals(protocol)) {
            // Prefixes come from the configured path, not from the extended one built above.
            pp = CloudTags.getPrefixList(hashMap.get("path"));
        }
        for (final String ppi : pp) {
            // Each prefix becomes its own pathPrefix child, placed after the fixed settings.
            final Element n2 = doc.createElement("pathPrefix");
            n2.setTextContent(ppi);
            node.appendChild(n2);
        }
        
        final Location location = new Location(node);
        // Each ticket carries exactly one location.
        ticket.addLocation(location);
        
        return ticket;
    }
    
}
