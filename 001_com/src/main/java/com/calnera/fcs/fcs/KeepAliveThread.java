/*
 * Background thread that writes a newline to a PrintWriter every period milliseconds until it is
 * stopped or the writer reports an error.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.Logger;

import java.io.PrintWriter;

class KeepAliveThread extends Thread{
    
    
    private boolean _localStop = false;
    private PrintWriter out = null;
    private long period = 0;
    
    public KeepAliveThread(long millis) {
        this.period = millis;
    }
    
    /**
     * Must be set before start(); run returns at once if the writer is null or the period is not
     * positive.
     */
    public void setPrintWriter (PrintWriter out) {
        this.out = out;
        
    }
    
    /**
     * The interrupt wakes the sleep so the loop ends, and join blocks the caller until run
     * returns; calling this from the thread itself would never return.
     */
    public void stopThread() {
        _localStop = true;
        this.interrupt();
        
        try {
            this.join();
        } 
        catch (InterruptedException ie) { 
            Logger.log(ie);
        }
    }
    
    public void run() {
        if (out == null) {
            return;
        }
        
        if (period <= 0) {
            return;
        }
        
        while (_localStop == false) {
            try {
                out.print("\n");
                out.flush();
                // PrintWriter hides IOExceptions, so checkError is the only sign the write failed.
                if (out.checkError()) {
                    _localStop = true;
                    break;
                }
                Thread.sleep(period); 
            }
            catch (Exception e){
                _localStop = true;
            }
        }        
    }
    
}
