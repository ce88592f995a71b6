/*
 * Reads system FCS settings by running "print system fcssetting" through MQL with one setting
 * name, and throws a MatrixException carrying the command error when the command fails.
 * isFastSyncOn is true only for "on", in any case. The two numeric getters turn newlines into
 * spaces, trim, and parse an int, so a non-numeric reply raises NumberFormatException.
 */
package com.calnera.fcs.backend;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public final class Settings {
    private static final String REQUEST = "print system fcssetting $1"; 
    private static final String FASTSYNC    = "bucketsync";
    private static final String MAX_FILE    = "syncmaxfilenum";
    private static final String SYNCMAXSIZE     = "syncmaxsize";
    private static final String ON          = "on";    
    
    public static boolean  isFastSyncOn(final Context context  ) throws MatrixException{
	MQLCommand cmd = new MQLCommand();
	if(! cmd.executeCommand(context, REQUEST, new String[]{ FASTSYNC })  )
	    throw new MatrixException(cmd.getError());
	String resp = cmd.getResult().trim();
	if(ON.equalsIgnoreCase(resp)){
	    return true;
	}else
	    return false;
    } 
    
    //syncmaxfilenum
    public static int    getSyncMaxFile(final Context context  ) throws MatrixException{
	MQLCommand cmd = new MQLCommand();
	if(! cmd.executeCommand(context, REQUEST, new String[]{ MAX_FILE })  )
	    throw new MatrixException(cmd.getError());
	String resp = cmd.getResult().replace('\n',' ').trim();
	return Integer.parseInt(resp);
    }
    
    public static int    getSyncMaxSize(final Context context  ) throws MatrixException{
	MQLCommand cmd = new MQLCommand();
	if(! cmd.executeCommand(context, REQUEST, new String[]{ SYNCMAXSIZE })  )
	    throw new MatrixException(cmd.getError());
	String resp = cmd.getResult().replace('\n',' ').trim();
	return Integer.parseInt(resp);
    }

}
