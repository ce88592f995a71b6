/*
 * Holds the state of one FCS request and releases it at the end: the HTTP request and response,
 * the job ticket with its named locations, the checkin items and current item, user parameters,
 * flags and key names. It caches one Protocol for the location last asked for, creates a temporary
 * workspace directory on first use, and bounds through a counter how many async tasks the request
 * may run. dispose ends the probe, stops the checkin keep-alive thread, closes the cached protocol
 * and deletes the workspace, so it belongs after the request's work is done.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.RequestData;
import com.calnera.fcs.fcs.probe.CheckinProbe;
import com.calnera.fcs.fcs.probe.Probe;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The FcsContext class keeps all context data of a particular user's request.
 * It could be used as object container.
 */
public class FcsContext {
	/**
	 * Every item added through addNewItem, in order; setCurrent changes the current item without
	 * adding to this list.
	 */
	private ArrayList<Item> checkinItems;
    private Item _currentItem;
    
    private File _workspaceDir;
    /**
     * Locations keyed by name and filled by addLocation; lookups for any other name fail.
     */
    private HashMap<String,Location> _locations;
    /**
     * Protocol for _currentLocationName; it is reused while calls target the same location and
     * closed before switching to another one.
     */
    private Protocol _currentProtocol;
    private String _currentLocationName;
    private String userName;
    private String contextConnect;
    private boolean isDebug;
    private boolean networkChecksum;
    
    private JobTicket _ticket;
    
    private HttpServletRequest _req;
    private HttpServletResponse _resp;
    private String _errorPage;
    private String _cookiesStr;
    private boolean _syncChecksumEnabled;
    
    private KeepAliveThread checkinKeepAliveThread;

    private Probe probe;
    private String mcsKeyName = "";
    private String fcsKeyName = "";
    private boolean localContext;
    /**
     * Async slots left for this request, starting from FcsResources.nbLocalAsyncOp() and changed
     * only under the object lock.
     */
    private int nbThreadAvaillable;

    private boolean noHTML;
    private boolean legacyAlgorithm;

    private boolean forceSymetricKey;
    
    private FcsVersion ticketVersion = FcsVersion.getCurrentVersion();
    
    /**
     * Extra user parameter; equals compares both name and value, so addUserParam can skip exact
     * duplicates.
     */
    static public class UserParam {
		private String _name;
    	private String _value;
    	
    	public UserParam(String name, String value) {
    		_name = name;
    		_value = value;
    	}
    	public String getName() {
    		return _name;
    	}
    	public String getValue() {
    		return _value;
    	}
    	@Override
    	public boolean equals(Object obj) {
    		UserParam o  = (UserParam)obj;
    		return _name.equals(o._name) && _value.equals(o._value);
    	}
    }
    private ArrayList<UserParam> _userParams;
    
    public FcsContext() {
    	checkinItems = new ArrayList<Item>();
    	_errorPage = "";
        _syncChecksumEnabled = false;
        _userParams = new ArrayList<UserParam>();
        _locations = new HashMap<String, Location>();
        probe = new Probe();
        mcsKeyName = "";
        fcsKeyName = "";
        nbThreadAvaillable = FcsResources.nbLocalAsyncOp();
    }

    public FcsContext(HttpServletRequest httpReq, HttpServletResponse httpResp) {
    	this();
        _req = httpReq;
        _resp = httpResp;
        // Keeps the raw Cookie header, which is null when the request carries none.
        _cookiesStr = _req.getHeader("Cookie");
    }

    public Probe getProbe() {
		return probe;
	}
    public void setProbe(Probe probe) {
		this.probe = probe;
	}
    
    public void setTicket(JobTicket ticket) {
		this._ticket = ticket;
	}
    
	public void addNewItem(Item obj)
    {
    	_currentItem = obj;
    	checkinItems.add(obj);
    }
    public ArrayList<Item> getCheckinItems() {
    	return checkinItems;
    }
    public Item getCurrentItem()
    {
    	return _currentItem;
    }
    
    /**
     * Returns the cached protocol without locking when the location matches or is null. Otherwise,
     * under the lock, it checks the name again, closes the previous protocol through
     * disposeProtocol and builds a new one with Protocol.getProtocol. Alternating between
     * locations A and B therefore closes and reopens a protocol on each switch.
     */
    public Protocol getProtocol(Location location) throws FcsException
    {
    	if (_currentProtocol != null) {
	    	if (location == null || location.getName().equals(_currentLocationName)) {
	    		return _currentProtocol;
	    	}
    	}
    	synchronized (this) {
	    	if (location.getName().equals(_currentLocationName)) {
	    		return _currentProtocol;
	    	}
	    	disposeProtocol();
	        _currentProtocol = Protocol.getProtocol(this, location);
	        _currentLocationName = location.getName();
	        return _currentProtocol;
    	}
    }

    public String encodeURL(String url) {
        return _resp.encodeURL(url);
    }

    public void dispose() throws FcsException {
    	dispose(Probe.Status.S_OK);
	}
    public void dispose(boolean succeeded) throws FcsException {
    	dispose(succeeded ? Probe.Status.S_OK : Probe.Status.E_FAIL);
	}
    /**
     * Ends the probe with the given status and drops it, then stops the keep-alive thread, closes
     * the protocol and deletes the workspace directory.
     */
    public void dispose(Probe.Status status) throws FcsException {
    	if (probe != null) {
    		probe.end(status);
    	}
    	probe = null;
    	stopCheckinKeepAliveThread();
    	disposeProtocol();
        removeDir(_workspaceDir);
    }
    /**
     * Times closeProtocol and adds that time to the probe only when the probe is a CheckinProbe.
     * Clearing both fields lets the next getProtocol create a fresh protocol.
     */
    public void disposeProtocol() throws FcsException {
    	if (_currentProtocol != null) {
    		long start = System.nanoTime();
    		_currentProtocol.closeProtocol();
    		long end = System.nanoTime();
    		if (probe != null && probe instanceof CheckinProbe) {
    			((CheckinProbe)probe).addWriteTime(end - start);
    		}
    		_currentLocationName = null;
    		_currentProtocol = null;
    	}
    }
    
    /**
     * Deletes depth first: each subdirectory is emptied recursively before the entry itself is
     * deleted, and the directory goes last. A null, missing or non-directory argument is ignored.
     */
    private void removeDir(File dir)
    {
    	if (dir == null || !dir.exists() || !dir.isDirectory())
    	{
    		return;
    	}
    	File[] files  = dir.listFiles();
    	for(int i = 0; i < files.length; i++)
    	{
    		File aFile = files[i];
    		if (aFile.isDirectory())
    			removeDir(aFile);
    		
    		aFile.delete();
    	}
    	dir.delete();    	
    }

    public void setErrorPage(String errorPage) {
    	_errorPage = errorPage;
    }
    public String getErrorPage() {
    	return _errorPage;
    }
    public String getCookiesString() {
    	return _cookiesStr;
    }
    public void setCookiesString(String cookiesStr) {
    	_cookiesStr = cookiesStr;
    }
    public HttpServletResponse getResponseObject() {
    	return _resp;
    }
    public HttpServletRequest getRequestObject() {
        return _req;
    }
    public JobTicket getTicket() {
    	return _ticket;
    }
    
    public void setCurrent(Item obj)
    {
    	_currentItem = obj;
    }
    
    public void setSyncChecksum(boolean state) {
    	_syncChecksumEnabled = state;
    }
    public boolean syncChecksum() {
    	return _syncChecksumEnabled;
    }
    
    /**
     * On the first call, creates the directory under the workspace root, named fcs plus
     * FcsResources.nextRand(). Later calls return the same absolute path, and dispose deletes the
     * directory.
     */
    public String getWorkspaceDir() {
    	if (_workspaceDir == null) {
    		_workspaceDir = new File(FcsResources.getWorkspaceRoot() + File.separator + "fcs" + FcsResources.nextRand());
            _workspaceDir.mkdirs();
    	}
    	return _workspaceDir.getAbsolutePath();
    }
    /**
     * Logs every call but stores a name-value pair only once, because contains relies on
     * UserParam.equals.
     */
    public void addUserParam(String name, String value) {
    	Logger.log(this, "User Parameter Name:"+name+" Value:"+value);
    	UserParam temp = new UserParam(name, value);
    	if (!_userParams.contains(temp)) {
    		_userParams.add(temp);
    	}
    }
    public ArrayList<UserParam> getExtraUserParams() {
    	return _userParams;
    }
    /**
     * This method and the two after it read from the ticket, so setTicket must have been called
     * first.
     */
    public String getFcsURL() {
    	return _ticket.getFcsURL();
    }
    public String getTenant() {
    	return _ticket.getMCSInfo().getTenant();
    }
    public String getTenantUid() {
    	return _ticket.getMCSInfo().getTenantUid();
    }
    /**
     * The thread is only created here; startCheckinKeepAliveThread starts it, and start and stop
     * do nothing if this method was never called.
     */
    public void initCheckinKeepAliveThread(PrintWriter pw) {
        checkinKeepAliveThread = new KeepAliveThread(FcsResources.getCheckinKeepAlivePeriod());
        checkinKeepAliveThread.setPrintWriter(pw);
    }
    public void startCheckinKeepAliveThread() {
    	if(checkinKeepAliveThread != null) {
    		checkinKeepAliveThread.start();
    	}
    }
    public void  stopCheckinKeepAliveThread() {
    	if(checkinKeepAliveThread != null) {
    		checkinKeepAliveThread.stopThread();
    	}
    }
	public Location getLocation(RequestData item) throws FcsException {
		return getLocation(item.getLocationName());
	}
	/**
	 * Throws FcsException naming the location when no location of that name was added from the
	 * ticket.
	 */
	public Location getLocation(String locationName) throws FcsException {
		Location l = _locations.get(locationName);
		if (l != null) {
			return l;
		}
		throw new FcsException("No location " + locationName + " in ticket");
	}
	/**
	 * A location with the same name replaces the earlier one.
	 */
	public void addLocation(Location loc) {
		_locations.put(loc.getName(), loc);
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public boolean isDebug() {
		return isDebug;
	}
	public void setDebug(boolean debug) {
		this.isDebug = debug;
	}
	public boolean isNetworkChecksum() {
		return networkChecksum;
	}
	public void setNetworkChecksum(boolean b) {
		this.networkChecksum = b;
	}
	public String getContextConnect() {
		return contextConnect;
	}
	public void setContextConnect(String contextConnect) {
		this.contextConnect = contextConnect;
	}
	public String getMCSKeyName() {
		return mcsKeyName;
	}
	public void setMCSKeyName(String string) {
		mcsKeyName = string;
	}
	public String getFCSKeyName() {
		return fcsKeyName;
	}
	public void setFCSKeyName(String string) {
		fcsKeyName = string;
	}
	public boolean isLocalContext() {
		return localContext;
	}
	public void setLocalContext(boolean localContext) {
		this.localContext = localContext;
	}

	/**
	 * Takes one per-request slot if any remain. With a limit of 2, two calls succeed (leaving 1,
	 * then 0) and the third returns false until releaseAsyncOP adds a slot back.
	 */
	public synchronized boolean canAsyncOP() {
		if (nbThreadAvaillable == 0) {
			Logger.log("Async", "Limit of thread per request reached");
			return false;
		}
		nbThreadAvaillable--;
		Logger.log("Async", this, "Available Thread per request: " + nbThreadAvaillable +" remaining");
		return true;
	}
	public synchronized void releaseAsyncOP() {
		Logger.log("Async", this, "Thread per request released");
		nbThreadAvaillable++;
	}
	public boolean isNoHTML() {
		return noHTML;
	}
	public void setNoHTML(boolean noHTML) {
		this.noHTML = noHTML;
	}
	public FcsVersion getTicketVersion() {
		return ticketVersion;
	}
	public void setTicketVersion(FcsVersion ticketVersion) {
		this.ticketVersion = ticketVersion;
	}
	public boolean isLegacyAlgorithm() {
		return legacyAlgorithm;
	}
	public void setLegacyAlgorithm(boolean legacyAlgorithm) {
		this.legacyAlgorithm = legacyAlgorithm;
	}
	public boolean isForceSymetricKey() {
		return forceSymetricKey;
	}
	public void setForceSymetricKey(boolean forceSymetricKey) {
		this.forceSymetricKey = forceSymetricKey;
	}
}
