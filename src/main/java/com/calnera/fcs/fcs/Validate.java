package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobReceiptContainer;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.ValidateFsData;
import com.calnera.fcs.common.ValidateResponse;
import com.calnera.fcs.common.ValidateTransferData;
import com.calnera.fcs.common.ValidateTransfertTargetData;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * It consists in static methods to perform validation actions on different
 * objects supported by FCS.
 */
public class Validate {

    /**
     * Validate the presence of the remote FS.
     *
     * @param context
     *            The current FCS context.
     * @param tickets
     *            The job ticket describing the locations to validate.
     *
     * @return each ValidateResponse holds only the validation status (SUCCEEDED
     *         or the error), for each subrequest corresponding to the provided
     *         ticket.
     */
    public static JobReceipt<ValidateResponse> ValidateFsInternal(FcsContext context, String tickets) throws FcsException {
        // Declared outside the loop so the finally block can remove the test item. Items of
        // earlier requests are removed when the next request starts.
        Item item = null;

        JobReceipt<ValidateResponse> receipt = null;
        try {
            JobTicket ticket = new JobTicket(tickets, context);
            receipt = new JobReceipt<>(ticket, context);
            for (ValidateFsData data : ticket.getRequests(ValidateFsData.class)) {
                // Each request writes 8192 random bytes, then reads them back into a second buffer
                // of the same size.
                byte[] data1 = new byte[8192];
                byte[] data2 = new byte[8192];

                // fill
                Random rnd = new Random();
                // Random content makes a matching read-back unlikely unless the bytes really went
                // through the store.
                rnd.nextBytes(data1);

                // write
                CheckinData checkinData = new CheckinData(data.getLocationName(), data.getStoreName());
                if (item != null) {
                    try {
                        item.remove(true, false, null);
                    } catch (Exception e1) {
                    }
                }
                item = Item.newItem(checkinData, context);
                try (OutputStream strm = item.getOutputStream("validateFs.tst");) {
                    strm.write(data1);
                }

                context.disposeProtocol();

                // read
                int count = 0;
                int iteration = 0;
                int offset = 0;
                try (InputStream strm = item.getInputStream();) {
                    // Reads until the stream ends or 8192 bytes are gathered, so data returned in
                    // several chunks is accumulated. Once offset reaches 8192, the read asks for 0
                    // bytes, which returns 0 and ends the loop.
                    while ((count = strm.read(data2, offset, 8192 - offset)) > 0 && offset < 8192) {
                        iteration++;
                        offset += count;
                    }
                }

                // A stream that ends before 8192 bytes fails this location.
                if (offset != 8192)
                    // FAILED
                    throw new FcsException("Read/Write unexpected Size");

                // compare
                if (!Arrays.equals(data1, data2))
                    // FAILED
                    throw new FcsException("Read/Write unexpected Content");

                // validate OK
                receipt.addResponse(new ValidateResponse("SUCCEEDED"));
                Logger.log(context, "Validation FS of " + data.getLocationName() + " SUCCEEDED");

            }
        } catch (Exception e) {
            // The first exception ends the loop. Later requests get no response, and the error
            // text becomes the last response. A ticket that cannot be read has no receipt.
            if (receipt == null)
                throw new FcsException(e);
            receipt.addResponse(new ValidateResponse(e.toString()));
        } finally {
            try {
                // Removal errors are swallowed so they cannot replace the validation result. With
                // no request processed, item is still null here and the resulting exception is
                // swallowed too.
                item.remove(true, false, null);
            } catch (Exception e1) {
            }
        }
        return receipt;
    }

    /**
     * This method is used to provide validation of a couple of remote
     * locations, the one making the request (currently validated) and a
     * collaborator.
     *
     * @param context
     *            The current FCS context.
     * @param tickets
     *            The job ticket describing the locations to validate.
     *
     * @return a list of ValidateResponse, hold the formatted SUCCEEDED or
     *         error comment at each subrequest encoded in provided ticket.
     */

    public static JobReceipt<ValidateResponse> ValidateTransferInternal(FcsContext context, String tickets) throws FcsException {
        JobReceipt<ValidateResponse> receipt = null;
        try {
            JobTicket ticket = new JobTicket(tickets, context);
            receipt = new JobReceipt<>(ticket, context);
            for (ValidateTransferData data : ticket.getRequests(ValidateTransferData.class)) {
                HashMap<String, String> embededTicketMap = data.getEmbededTicketMap();
                String targeturl = embededTicketMap.get("url");
                // Forwards the embedded job ticket to the URL given in the same embedded map. The
                // target is asked to run validateTransferTarget.
                String response = FcsClient.sendTicket("validateTransferTarget",
                        embededTicketMap.get(FcsClient.resolveFcsParam("jobTicket")), targeturl, null, null, null);
                // The returned receipt is the one built from the target's response. A later
                // request replaces the receipt of an earlier one.
                receipt = new JobReceiptContainer<>(response);
            }
        } catch (Exception e) {
            if (receipt == null)
                throw new FcsException(e);
            receipt.addResponse(new ValidateResponse(e.toString()));
        }
        return receipt;
    }

    /**
     * Validate this location as a transfer target.
     *
     * @param context
     *            The current FCS context.
     * @param tickets
     *            The job ticket describing the locations to validate.
     *
     * @return each ValidateResponse holds only the validation status (SUCCEEDED
     *         or the error), for each subrequest corresponding to the provided
     *         ticket.
     */
    public static JobReceipt<ValidateResponse> ValidateTransferTargetInternal(FcsContext  context, String tickets) throws FcsException {
        JobReceipt<ValidateResponse> receipt = null;
        try {
            JobTicket ticket = new JobTicket(tickets, context);
            receipt = new JobReceipt<>(ticket, context);
            // Reaching this location is the whole check: each request succeeds without further
            // I/O.
            for (ValidateTransfertTargetData data : ticket.getRequests(ValidateTransfertTargetData.class)) {

                // validate OK
                receipt.addResponse(new ValidateResponse("SUCCEEDED"));
                Logger.log(context, "Validation Tranfer target of " + data.getLocationName() + " SUCCEEDED");
            }
        } catch (Exception e) {
            if (receipt == null)
                throw new FcsException(e);
            receipt.addResponse(new ValidateResponse(e.toString()));
        }
        return receipt;
    }
}
