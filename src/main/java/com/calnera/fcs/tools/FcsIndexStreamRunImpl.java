/*
 * Runnable for a background thread that downloads the ticket's export through FcsClient.checkout
 * into an FcsIndexOutputStream bound to the given input stream, so another thread can read the
 * result while it arrives. The context map passes zipStream as "true". Any Throwable from the
 * checkout is caught and logged, so the thread ends quietly.
 */
package com.calnera.fcs.tools;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;

import java.util.HashMap;
import java.util.Map;

public class FcsIndexStreamRunImpl implements Runnable {
    public FcsIndexInputStream inputStream;
    public JobTicket ticketWrapper;

    public FcsIndexStreamRunImpl(FcsIndexInputStream inputStream, JobTicket ticketWrapper){
        this.inputStream = inputStream;
        this.ticketWrapper = ticketWrapper;
    }


    @Override
    public void run() {
        FcsIndexOutputStream outputStream = new FcsIndexOutputStream(inputStream);
        Map filesReceived = null;
        Map<String, String> mcontext = new HashMap<>();
        mcontext.put("zipStream", "true");
        try {
            FcsClient.checkout(ticketWrapper.getExportStr(), ticketWrapper.getActionURL(), null, mcontext, outputStream, null, null, true, filesReceived);
        } catch (Throwable e) {
            Logger.log(e);
        }
    }
}
