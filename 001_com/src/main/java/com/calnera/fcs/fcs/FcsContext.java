/*
 * Holds the state of one request: the servlet request and response, cookies, job ticket and
 * receipt, the items with the current one, a single active protocol tied to a location name,
 * cached locations, user parameters, a workspace directory, a check-in keep-alive thread and a
 * probe. dispose releases the protocol, workspace, thread and probe, and finalize also calls it.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.RequestData;
import com.calnera.fcs.common.Resources;
import com.calnera.fcs.fcs.probe.Probe;
import com.calnera.jdl.Cookie;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FcsContext {
	private Protocol _currentProtocol;

	/**
	 * Items in the order added; addNewItem also makes the newest one current.
	 */
	private ArrayList<Item> _items = new ArrayList<Item>();

	private String _errorPage = "";

	/**
	 * Raw Cookie header, forwarded as-is on the external integration's HTTP requests.
	 */
	private String _cookiesStr = null;

	/**
	 * Stays null when the request carried no cookies.
	 */
	private Cookie[] _cookies = null;

	private String _currentLocationName;

	private HttpServletResponse _resp;

	private HttpServletRequest _req;

	private JobTicket _ticket;

	private JobReceipt _receipt;

	private Item _currentItem;

	private File _workspaceDir;

	private ArrayList<UserParam> _userParams = new ArrayList(); 
	
	/**
	 * Read through syncChecksum; when true, the external integration requests checksums and wraps
	 * its streams.
	 */
	private boolean _syncChecksumEnabled = false;

	private KeepAliveThread checkinKeepAliveThread = null;
	
	/**
	 * Locations cached by name so getLocation builds each one once.
	 */
	private HashMap<String, Location> _locations = new HashMap();
	
	private String userName;

	private boolean isDebug;
	
	private boolean networkChecksum;
	
	private Probe probe = new Probe();
	
	public FcsContext() {

	}

	public FcsContext(HttpServletRequest request, HttpServletResponse response)
	{
		_req = request;
		_resp = response;

		convertCookies(_req.getCookies());
		_cookiesStr = _req.getHeader("Cookie");
	}

	public Probe getProbe() {
		return probe;
	}

	public void setProbe(Probe probe) {
		this.probe = probe;
	}

	public void setTicket(JobTicket ticket) {
		_ticket = ticket;
	}

	public void setReceipt(JobReceipt receipt) {
		_receipt = receipt;
	}

	/**
	 * Names starting with '$' are skipped; the others are copied with domain, name and value.
	 */
	private void convertCookies(javax.servlet.http.Cookie[] cookies)
	{
		if (cookies == null)
			return;

		ArrayList cookieList = new ArrayList();
		for (int i = 0; i < cookies.length; i++)
		{
			if (cookies[i].getName().charAt(0) == '$')
			{
				continue;
			}
			cookieList.add(new Cookie(cookies[i].getDomain(), cookies[i].getName(), cookies[i].getValue()));
		}

		_cookies = new Cookie[cookieList.size()];
		cookieList.toArray(_cookies);
	}

	/**
	 * The added item becomes the current one.
	 */
	public void addNewItem(Item item) {
		_currentItem = item;
		_items.add(item);
	}

	public ArrayList<Item> getItems()
	{
		return _items;
	}

	public Item getCurrentItem() {
		return _currentItem;
	}

	public void setProtocol(String locationName, Protocol protocol)
	{
		_currentLocationName = locationName;
		_currentProtocol = protocol;
	}

	/**
	 * A non-null name different from the current one closes the current protocol and returns null;
	 * with current "A", getProtocol("B") disposes it and returns null, while getProtocol("A") or
	 * getProtocol(null) returns it.
	 */
	public Protocol getProtocol(String locationName)
	{
		if (locationName != null && !locationName.equals(_currentLocationName))
			disposeProtocol();
		return _currentProtocol;
	}

	public Protocol getProtocol()
	{
		return getProtocol(null);
	}

	public String encodeURL(String url)
	{
		return _resp.encodeURL(url);
	}

	/**
	 * Stops the keep-alive thread, closes the protocol, which may end a pending upload, and
	 * deletes the workspace; clearing probe keeps a second call from ending it twice.
	 */
	public void dispose()
	{
		stopCheckinKeepAliveThread();
		disposeProtocol();
		removeDir(_workspaceDir);

		if(probe != null) probe.end();
		
		probe = null;
	}

	/**
	 * Clearing in finally means a later getProtocol returns null even when closing failed.
	 */
	private void disposeProtocol()
	{
		try
		{
			if (_currentProtocol != null)
			{
				// If closeProtocol throws, the error is only logged and the fields are still cleared.
				_currentProtocol.closeProtocol();
			}
		} catch (Exception ex)
		{
			Logger.log(ex);
		} finally
		{
			_currentLocationName = null;
			_currentProtocol = null;
		}
	}

	/**
	 * Deletes contents depth-first so each directory is empty before its own delete.
	 */
	private void removeDir(File dir)
	{
		if (dir == null || !dir.exists() || !dir.isDirectory())
			return;

		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			File file = files[i];
			if (file.isDirectory())
				removeDir(file);
			file.delete();
		}

		dir.delete();
	}

	public void setErrorPage(String page)
	{
		_errorPage = page;
	}

	public String getErrorPage()
	{
		return _errorPage;
	}

	public Cookie[] getCookies()
	{
		return _cookies;
	}

	public String getCookiesString()
	{
		return _cookiesStr;
	}
	
	public void setCookiesString(String cookiesStr)
	{
		_cookiesStr = cookiesStr;
	}

	public HttpServletResponse getResponseObject()
	{
		return _resp;
	}

	public HttpServletRequest getRequestObject()
	{
		return _req;
	}

	public JobTicket getTicket()
	{
		return _ticket;
	}

	public JobReceipt getReceipt()
	{
		return _receipt;
	}

	public void setCurrent(Item item)
	{
		_currentItem = item;
	}

	public void setSyncChecksum(boolean value)
	{
		_syncChecksumEnabled = value;
	}
	public boolean syncChecksum()
	{
		return _syncChecksumEnabled ;
	}
	/**
	 * Created on first call under the workspace root with a random suffix, and deleted by dispose.
	 */
	public String getWorkspaceDir()
	{
		if (_workspaceDir == null)
		{
			_workspaceDir = new File(Resources.getWorkspaceRoot() + File.separator + "fcs"
					+ Resources.nextRand());
			_workspaceDir.mkdirs();
		}
		return _workspaceDir.getAbsolutePath();
	}

	@Override
	public void finalize()
	{
		dispose();
	}

	/**
	 * A pair already present with the same name and value is skipped; the same name with a
	 * different value is kept as a second entry.
	 */
	public void addUserParam(String name, String value)
	{
		Logger.log(this, "User Parameter Name:" + name + " Value:" + value);
		UserParam param = new UserParam(name, value);
		if( !_userParams.contains(param) )
		{
			_userParams.add(param);
		}
	}

	public static class UserParam
	{
		private String _name;
		private String _value;
		public UserParam(String name, String value)
		{
			_name = name;
			_value = value;
		}
		public String getName()
		{
			return _name;
		}

		public String getValue()
		{
			return _value;
		}
		/**
		 * Two params are equal only when both name and value match.
		 */
		@Override
		public boolean equals(Object ob)
		{
			UserParam other = (UserParam)ob;
			return (_name.equals(other._name) && _value.equals(other._value) );
		}

	};

	public ArrayList<UserParam> getExtraUserParams()
	{
		return _userParams;
	}

	/**
	 * Needs the ticket set with setTicket beforehand.
	 */
	public String getFcsURL() {
		return _ticket.getFcsURL();
	}

	public String getTenant() {
		return _ticket.getMCSInfo().getTenant();
	}

	/**
	 * Must be called before startCheckinKeepAliveThread; start and stop do nothing until it has
	 * run.
	 */
	public void initCheckinKeepAliveThread(PrintWriter writer) {
		checkinKeepAliveThread = new KeepAliveThread(Resources.getCheckinKeepAlivePeriod());
		checkinKeepAliveThread.setPrintWriter(writer);
	}

	public void startCheckinKeepAliveThread() {
		if (checkinKeepAliveThread != null)
			checkinKeepAliveThread.start();
	}
	public void stopCheckinKeepAliveThread() {
		if (checkinKeepAliveThread != null)
			checkinKeepAliveThread.stopThread();
	}
	/**
	 * Returns the cached location for the request's location name, or creates and caches a new
	 * one.
	 */
	public Location getLocation(RequestData req) throws FcsException
	{
		String locName = req.getLocationName();
		Location loc = (Location)_locations.get(locName);
		if( loc != null )
			return loc;
		loc = new Location(this, req.getLocationName(), false);
		_locations.put(locName, loc);
		return loc;
	}

	public void addLocation(Location loc)
	{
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
		isDebug = debug;
	}

	public boolean isNetworkChecksum() {
		return networkChecksum;
	}

	public void setNetworkChecksum(boolean networkChecksum) {
		this.networkChecksum = networkChecksum;
	}
}
