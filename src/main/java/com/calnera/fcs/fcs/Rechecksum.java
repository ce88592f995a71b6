/*
 * Recomputes stored checksums for the items listed in a job ticket. Each item is looked up and its
 * content is read through once. The checksum obtained is saved on the item and returned in the
 * receipt together with the hash and file name.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.RechecksumData;
import com.calnera.fcs.common.RechecksumResponse;

import java.io.IOException;
import java.io.InputStream;

public class Rechecksum
{
    private static final int BUFFSIZE = 8192;

    public static JobReceipt<RechecksumResponse> rechecksumInternal(FcsContext ctx, String inXML)
            throws FcsException
    {
        try {
            JobTicket js = new JobTicket(inXML, ctx);
            JobReceipt<RechecksumResponse> jr = new JobReceipt<RechecksumResponse>(js, ctx);
            for (RechecksumData data : js.getRequests(RechecksumData.class)) {
                Item item = Item.getItem(data, data.getHashName(), ctx);
                ctx.setCurrent(item);
                fillChecksum(ctx, item);
                jr.addResponse(new RechecksumResponse(item.getHashName(), item.getFileName(), item.getDBCheckSumFromInputStream()));
                Logger.log(ctx, "Rechecksum: " + data.getHashName() + " Checksum=" + item.getDBCheckSumFromInputStream());
            }
            return jr;
        } catch (Exception e) {
            throw new FcsException(e);
        }
    }

    public static void fillChecksum(FcsContext ctx, Item item) throws Exception
    {
        // Enabled before getInputStream is called; the stream is then drained and closed before
        // the value is read back from getDBCheckSumFromInputStream.
        item.computeDBChecksum(true);

        runStream(item.getInputStream());
        item.setDBCheckSum(item.getDBCheckSumFromInputStream());
    }

    /**
     * Reads to the end, counting bytes but discarding them, and closes the stream even if a read
     * fails; fillChecksum ignores the returned count.
     */
    private static long runStream(InputStream doc) throws IOException
    {
        long result = 0;
        byte[] buffer = new byte[BUFFSIZE];
        try {
            for (;;) {
                int nrRead = doc.read(buffer, 0, BUFFSIZE);
                if (nrRead <= 0)
                    break;
                result += nrRead;
            }
        } finally {
            doc.close();
        }
        return result;
    }
}
