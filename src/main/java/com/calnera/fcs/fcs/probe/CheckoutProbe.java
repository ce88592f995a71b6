/*
 * Counts a checkout as disk reads and network writes, and keeps one string map per delivered
 * object; AuditLog.toJson turns each key into a JSON array with one entry per object.
 */
package com.calnera.fcs.fcs.probe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckoutProbe extends FileProbe {
    private List<Map<String, String>> checkoutObjects = new ArrayList<>();

    public CheckoutProbe(Probe original) {
        super(original);
    }

    @Override
    public void addReadTime(long time) {
        diskWait += time;
    }

    @Override
    public void addWriteTime(long time) {
        netWait += time;
    }

    @Override
    public void addReadSize(long size) {
        diskSize += size;
    }

    @Override
    public void addWriteSize(long size) {
        netSize += size;
    }


    /**
     * The caller's map is modified and stored by reference; filename and size overwrite any
     * entries with those keys, and size is kept as decimal text.
     */
    public void addCheckoutObjects(Map<String, String> objMap, String filename, long size) {
        objMap.put("filename", filename);
        objMap.put("size", Long.toString(size));
        checkoutObjects.add(objMap);
    }

    public List<Map<String, String>> getCheckoutObjects() {
        return checkoutObjects;
    }
};
