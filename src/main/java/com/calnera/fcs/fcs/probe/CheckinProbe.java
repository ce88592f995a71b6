/*
 * Counts a check-in as network reads and disk writes, the reverse of the mapping in CheckoutProbe.
 */
package com.calnera.fcs.fcs.probe;

import java.util.ArrayList;

public class CheckinProbe extends FileProbe {
    public CheckinProbe(Probe original) {
        super(original);
    }
    
    @Override
    public void addReadTime(long time) {
        netWait += time;
    }
    
    @Override
    public void addWriteTime(long time) {
        diskWait += time;
    }
    
    @Override
    public void addReadSize(long size) {
        netSize += size;
    }
    
    @Override
    public void addWriteSize(long size) {
    	diskSize += size;
    }
    
    /**
     * Total size and file count come from the sizes collected through addFile, replacing any
     * earlier setSize or setNbFile values, before the base end converts timers and reports the
     * probe.
     */
    @Override
    public void end(Status status) {
    	long size = 0;
    	ArrayList<Long> fileSizes = getFileSizes();
    	for (Long fileSize : fileSizes)
    		size += fileSize;
    	setSize(size);
    	setNbFile(fileSizes.size());
        super.end(status);
    }
}
