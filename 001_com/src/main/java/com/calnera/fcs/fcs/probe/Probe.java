/*
 * Records timing and size figures for one operation. The no-argument constructor stamps the start
 * time in milliseconds, and setters fill in verb, tenant, file count, size and zip flag. end()
 * turns the start time into a duration and passes the probe to ProbeCentral.add. The disk and
 * network wait and size counters have getters but no setters here, so only code with protected
 * access can change them. toString renders the fields as one pipe-separated Key=value line.
 */
package com.calnera.fcs.fcs.probe;

import com.calnera.fcs.common.Resources;

public class Probe {

    private long size = 0;

    protected long diskWait = 0;
    protected long netWait = 0;
    protected long diskSize = 0;
    protected long netSize = 0;

    /**
     * Epoch milliseconds, set by the no-argument constructor or by setStart; end() measures the
     * duration from it.
     */
    private long start = 0;

    private long duration = 0;
    private String verb = "";
    /**
     * Stays "global" unless setTenant gets a value that Resources.isNull does not reject.
     */
    private String tenant = "global";
    private int nbFile = 0;
    private boolean zip = false;


    public Probe() {
        start = System.currentTimeMillis();
    }


    /**
     * Takes the start time along with the counters, so the copy measures from the original's
     * start.
     */
    public Probe(Probe pIn) {
        size = pIn.size;
        diskWait = pIn.diskWait;
        netWait = pIn.netWait;
        diskSize = pIn.diskSize;
        netSize = pIn.netSize;
        start = pIn.start;
        duration = pIn.duration;
        verb = pIn.verb;
        tenant = pIn.tenant;
        nbFile = pIn.nbFile;
        size = pIn.size;
    }

    /**
     * Call once the operation finishes: with start 1000 and a current time of 1250 the duration is
     * 250. Each further call recomputes from the same start and passes the probe to
     * ProbeCentral.add again.
     */
    public void end() {
        duration = System.currentTimeMillis() - start;
        ProbeCentral.add(this);
    }

    public long getDiskSize() {
        return diskSize;
    }

    public long getNetSize() {
        return netSize;
    }

    public int getNbFile() {
        return nbFile;
    }

    public void setNbFile(int nbFile) {
        this.nbFile = nbFile;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        if (!Resources.isNull(tenant))
            this.tenant = tenant;
    }
    public String getVerb() {
        return verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {

        this.size = size;
    }

    public long getDiskWait() {
            return diskWait;
    }

    public long getNetWait() {
        return netWait;
    }

    public long getDuration() {
        return duration;
    }

    public void setZip(boolean zip){
        this.zip=zip;
    }


    public String toString() {

        StringBuffer text = new StringBuffer();

        text.append("Tenant=" + tenant + "|");
        text.append("Verb=" + verb + "|");
        text.append("Size=" + size + "|");
        text.append("DiskSize=" + diskSize + "|");
        text.append("NetSize=" + netSize + "|");
        text.append("Start=" + start + "|");
        text.append("Duration=" + duration + "|");
        text.append("DiskWait=" + diskWait + "|");
        text.append("NetWait=" + netWait + "|");
        text.append("Zipped="+zip+"|");
        text.append("NBFile="+nbFile);


        return text.toString();
    }


}
