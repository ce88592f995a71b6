/*
 * Answers a file-ping job by parsing the job ticket, looking up each FilePingData request as an
 * Item and adding one response per request with the item's existence and size. doIt only reads the
 * "jobTicket" request parameter and hands it to filePingInternal, which can also be called
 * directly with a context. Any exception raised while parsing or checking is wrapped in an
 * FcsException, so a single failing request fails the whole receipt instead of producing a partial
 * one.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FilePingData;
import com.calnera.fcs.common.FilePingResponse;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * FilePing checks whether the files named in a job ticket exist and reports
 * their sizes.
 */
public class FilePing implements Dispatche {

    static public JobReceipt<FilePingResponse> filePingInternal(FcsContext ctx, String jobTicketStr) throws FcsException {

        try {
            JobTicket ticket = new JobTicket(jobTicketStr, ctx);
            JobReceipt<FilePingResponse> receipt = new JobReceipt(ticket, ctx);
            for (FilePingData data : ticket.getRequests(FilePingData.class)) {
                Item item = Item.getItem(data, data.getHashName(), ctx);
                boolean exists = false;
                long size = 0;

                exists = item.exists();
                // Size is only asked for when the item exists; a missing item reports size 0.
                if (exists) {
                    size = item.getSize();
                }

                // The response carries the hash name as returned by the item, paired with the
                // original request.
                FilePingResponse resp = new FilePingResponse(data, item.getHashName(), exists, size);
                receipt.addResponse(resp);

                Logger.log(ctx, "FilePing: " + data.getHashName() + " exist=" + exists);
            }
            return receipt;
        } catch (Exception e) {
            throw new FcsException(e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public JobReceipt<FilePingResponse> doIt(FcsServlet servlet, String servletName, FcsContext ctx,
            HttpServletRequest req, HttpServletResponse res) throws FcsException {
        String jobTicketStr = FcsServlet.getParam(req, "jobTicket", null);
        return filePingInternal(ctx, jobTicketStr);
    }

}
