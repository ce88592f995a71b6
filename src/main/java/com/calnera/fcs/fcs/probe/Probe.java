/*
 * Collects the timing, sizes and identity of one request; end converts its timers and hands the
 * probe to ProbeCentral. The copy constructor lets a generic probe become a CheckinProbe or
 * CheckoutProbe with every field kept, including the running timer. toString renders label=value
 * pairs joined by '|' for logging.
 */
package com.calnera.fcs.fcs.probe;

import com.calnera.fcs.common.FcsResources;

public class Probe {
    public enum Status {
        S_OK,
        S_FALSE,
        E_FAIL
    }
    
	/**
	 * Only changed through setSize; CheckinProbe sets it to the sum of its file sizes at end.
	 */
	private long size=0;
	
	/**
	 * The wait fields are added to by subclasses and divided by 1,000,000 in end, the same factor
	 * that turns duration from nanoseconds into milliseconds.
	 */
	protected long diskWait=0;
	protected long netWait=0;
    protected long diskSize=0;
    protected long netSize=0;
	
	private long start=0;
	/**
	 * Holds a raw System.nanoTime reading until end turns it into elapsed milliseconds, so
	 * getDuration before end returns a timestamp, not a length.
	 */
	private long duration=0;
	private String verb="";
	private String tenant="global";
	private String user="";
	private String protocol="";
    private int nbFile=0;
    private boolean zip;
    private Status status;
	private long avWait;
	private String ipClient;
	private String admTenant;

	// constructor
	public Probe() {
		// start is wall-clock milliseconds, the value AuditLog writes as the timestamp.
		start = System.currentTimeMillis();
		duration = System.nanoTime();	
	}
	public Probe (Probe original) {
		size = original.size;
		diskWait = original.diskWait;
		netWait = original.netWait;
		diskSize = original.diskSize;
		netSize = original.netSize;
		start = original.start;
		duration = original.duration;
		verb = original.verb;
		tenant = original.tenant;
		user = original.user;
		protocol = original.protocol;
		nbFile = original.nbFile;
		zip = original.zip;
		status = original.status;
		avWait = original.avWait;
		ipClient = original.ipClient;
		admTenant = original.admTenant;
	}
	
	/**
	 * Meant to be called once: a second call would subtract from an already converted duration and
	 * divide the waits again. Example: nanoTime 5,000,000,000 at creation and 5,250,000,000 here
	 * gives a duration of 250 ms.
	 */
	public void end(Status status) {
		duration = (System.nanoTime()-duration)/1000000;
        this.diskWait /= 1000000;
        this.netWait /= 1000000;
        this.status = status;
        ProbeCentral.add(this);
	}
	
	public long getDiskSize(){
		return diskSize;
	}

    public long getNetSize(){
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
		if (!FcsResources.isNull(tenant)) //If tenant is null, the default global tenant is kept.
			this.tenant = tenant;
	}
	
	public String getUser() {
		return user;
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	
	public String getVerb() {
		return verb;
	}
	
	public String getProtocol() {
		return protocol;
	}
	
	public void setVerb (String verb) {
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
	
	public void setZip(boolean zip) {
	    this.zip = zip;
	}
	
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		addValue(builder, "Tenant", tenant);
		addValue(builder, "Verb", verb);
		addValue(builder, "User", user);
		addValue(builder, "protocol", protocol);
		addValue(builder, "Size", size);
		addValue(builder, getDiskSizeLabel(), diskSize);
        addValue(builder, getNetSizeLabel(), netSize);
		addValue(builder, "Start", start);
		addValue(builder, "Duration", duration);
		addValue(builder, getDiskWaitLabel(), diskWait);
		addValue(builder, getNetWaitLabel(), netWait);
		addValue(builder, "Zipped", zip);
		addValue(builder, "NBFile", nbFile);
		// Only S_OK counts as success; a probe that was never ended has a null status and reports
		// false.
		addValue(builder, "Success", status == Status.S_OK);
		// AVWait is reported only for check-ins, and only when antivirus checks are enabled.
		if (FcsResources.doAVCheck () && verb.equals("checkin"))
		    addValue(builder, "AVWait", avWait);    
		if (getAdmTenant() != null)
		    addValue(builder, "admtenant" , getAdmTenant());
		if (getIpClient() != null)
		    addValue(builder, "IP", getIpClient());
		// At least fourteen pairs are always appended before this, so the builder is never empty
		// and this drops only the final '|'.
		builder.setLength(builder.length()-1);
		return builder.toString();
	}
	
	private void addValue(StringBuilder builder, String label, Object value) {
		// A subclass returning null from a label getter drops that pair from the output.
		if (label == null) return;
		builder.append(label);
		builder.append('=');
		builder.append(value);
		builder.append('|');
	}
	
	public String getNetSizeLabel() {
	    return "NetSize";
	}
	
	public String getNetWaitLabel() {
	    return "NetWait";
	}
	    
	public String getDiskSizeLabel() {
	        return "DiskSize"; 
	}
	
	public String getDiskWaitLabel() {
	    return "DiskWait";
	}
	
	public Status getStatus() {
        return status;
    }
	
	public void setAVWait(long time) {
	    avWait = time;
	}
	
	public void setIpClient(String ipClient) {
	    this.ipClient = ipClient;
	}
	
	public String getIpClient() {
	    return this.ipClient;
	}
	
	public String getAdmTenant() {
        return admTenant;
    }
    
    public void setAdmTenant(String admTenant) {
        this.admTenant = admTenant;
    }
}
