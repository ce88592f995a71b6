/*
 * Logs a warning when a ticket or request carries an FcsVersion that the running server's version
 * does not report as MLC-compatible. Nothing is thrown, so processing continues either way. Both
 * methods compare against FcsVersion.getCurrentVersion() and differ only in the wording of the
 * message.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.FcsVersion;

public class MLCHandler{
  
    public static void doTicketWarning(FcsVersion ticketFcsVersion){
        
        FcsVersion serverFcsVersion = FcsVersion.getCurrentVersion();
        if(!serverFcsVersion.IsMLCCompatibleWith(ticketFcsVersion)) {
            Logger.log("MLC Warning - Ticket received from unsupported release. Ticket version is " + ticketFcsVersion.getVersionString() +". Server version is " +  serverFcsVersion.getVersionString() + ". ", 3);
        }        
    }
    
    public static void doRequestWarning(FcsVersion requestFcsVersion){
        
        FcsVersion serverFcsVersion = FcsVersion.getCurrentVersion();
        if(!serverFcsVersion.IsMLCCompatibleWith(requestFcsVersion)) {
            Logger.log("MLC Warning - Request received from unsupported release. Client version is " + requestFcsVersion.getVersionString() +". Server version is " +  serverFcsVersion.getVersionString() + ". ", 3);
        }        
    }

}
