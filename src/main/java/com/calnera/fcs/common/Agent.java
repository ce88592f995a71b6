/*
 * Tracks processed jobs so that a job proxy is accepted at most once, and checks tickets and URLs
 * for expiry against the current time minus a per-agent time difference. punchIt rejects an
 * expired or already listed proxy with FcsException code 410 and otherwise adds it to the list.
 * After a configured number of accepted proxies, it prunes entries older than the maximum ticket
 * age. Static registries keep one FcsAgent per URL and one McsAgent per context connect string,
 * each created on first request; getAgents merges both registries for reporting.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.fcs.FcsContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Agent {
	/**
	 * Guarded by synchronizing on the list itself. Entries stay in insertion order until a cleanup
	 * sorts them.
	 */
	protected List<JobProxy> _processedList =new ArrayList<JobProxy>();
	
	private FcsContext fcsContext;
	
	/**
	 * Subtracted from FcsResources.getCurrTime() in every expiry check, so a positive value moves
	 * the effective "now" back.
	 */
	protected long _timeDiff = 0;
	/**
	 * Running total of pruned entries. Together with the list size, getAgents uses it to decide
	 * whether the local agent has been used.
	 */
	protected long _cleanupCount = 0;
	
	private static HashMap<String, FcsAgent> fcsAgents = new HashMap<String, FcsAgent>();
	private static HashMap<String, McsAgent> mcsAgents = new HashMap<String, McsAgent>();
	/**
	 * Counts proxies accepted since the last cleanup and is reset to 0 after each pruning.
	 */
	private AtomicInteger cleanupcounter = new AtomicInteger(0);
	
	public abstract void refreshTimeDiff();
	
	private boolean isPunched(JobProxy proxy, FcsVersion version) {
		return isExpired(proxy, version) || beenSeen(proxy);
	}
    
    protected boolean isExpired(JobProxy proxy, FcsVersion version) {
		if (!FcsResources.doExpirationCheck()) {
			return false;
		}
				
		long clientTimeDiff = getTimeDiff();
		if (version.IsStrictlyOlderVersionThan(FcsVersion.R215))
		{
			// older clients skip the expiration check
			return false;
		}
		
		boolean checkfailed = false;
		// Worked example: current time 1,000,000 ms and time difference 2,000 give now 998,000. A
		// ticket stamped 900,000 then has span 98,000, which exceeds a 60-second maximum of
		// 60,000, so it is expired. A span exactly equal to the maximum still passes.
		long now = FcsResources.getCurrTime() - clientTimeDiff;		
		long span = now - proxy._timeStamp;
		long ticketMaxAge = getJobMaxAgeMills();
		if ( checkfailed = (span > ticketMaxAge) ) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println("Ticket is expired");
			pw.println("Time Diff: " + clientTimeDiff);
			pw.println("Ticket time: " + proxy._timeStamp);
			pw.println("Now: " + now);
			pw.println("Span (adjusted ticket time): " + span);
			pw.println("Max Ticket Age: " + ticketMaxAge);
			pw.close();
			Logger.log(fcsContext, sw.toString(), 3);
		}
		
		return checkfailed;
	}
	
    private boolean beenSeen(JobProxy proxy) {
		// The check is skipped only when there is no context and the resource flag is off; with a
		// context it always runs.
		if (fcsContext == null && !FcsResources.doReceiptUnicityCheck()) {
			// unicity check disabled
			return false;
		}

		if (proxy._id == 0) {
			// no unicity check requested
			return false;
		}

		boolean already = false;
		
		int indexOf;
		JobProxy item = null;
		// The lock covers only the lookup, so logging happens outside it. indexOf relies on
		// JobProxy.equals to find the match.
		synchronized (_processedList) {
			indexOf = _processedList.indexOf(proxy);
			if (indexOf >= 0)
				item = _processedList.get(indexOf);
		}
		
		if ( indexOf >= 0 ) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println("The Job has already been processed\n");
			
			pw.println("Item: id=" + item._id + " timeStamp=" + item._timeStamp);
			pw.close();
			Logger.log(fcsContext, sw.toString(), 3);
			already = true;
		}
		
		return already;
	}

	/**
	 * The first check avoids locking for rejected proxies. The second check runs under the lock so
	 * that two threads carrying the same proxy cannot both add it.
	 */
	public void punchIt(JobProxy proxy, FcsVersion version ) throws FcsException {
		if (isPunched(proxy, version)) {
			throw new FcsException("Job has already been processed or is expired",410);
		} else {
			synchronized (_processedList) {
				if (!isPunched(proxy, version)) {
					_processedList.add(proxy);
				} else {
					throw new FcsException("Job has already been processed or is expired",410);
				}
			}
		}
		
		// clean up the list, when possible
		final int ticketCleanupCount = FcsResources.getTicketCleanupCount();
		// Reached only after a proxy has been accepted, so rejected proxies never count toward
		// cleanup.
		int count = cleanupcounter.addAndGet(1);
		if (count >= ticketCleanupCount) {
			synchronized (_processedList) {
				// Re-read under the lock so that a thread which waited while another thread
				// cleaned sees the reset counter and skips a second pruning.
				count = this.cleanupcounter.get();
				if (count >= ticketCleanupCount) {
					Logger.log(fcsContext, "Starting list cleanup with " + _processedList.size() + " items on list");
					Collections.sort(_processedList, DATE_COMPARATOR);
					// Cut-off time = now adjusted by the time difference minus the maximum age, in
					// milliseconds.
					long span = FcsResources.getCurrTime() - getTimeDiff() - getJobMaxAgeMills();
					// A probe for the binary search only; its id of -1 plays no part in the date
					// ordering.
					JobProxy key = new JobProxy(-1, span);
					int index = Collections.binarySearch(_processedList, key, DATE_COMPARATOR);
					if (index < 0) {						
						// binarySearch returns -(insertion point) - 1 when there is no exact
						// match. For example, -4 becomes 3, and the first three sorted entries are
						// then cleared.
						index = Math.abs(index) - 1;
					}
					_processedList.subList(0, index).clear();
					_cleanupCount += index;
					cleanupcounter.set(0);
					Logger.log(fcsContext, "Ending list cleanup with " + _processedList.size() + " items on list");
				}
			}
		}			
	}
	
	/**
	 * Removes the proxy so that the same proxy can be accepted again by punchIt.
	 */
	public void unPunchIt(JobProxy ticket) {
		List<JobProxy> list = _processedList;
		synchronized (_processedList) {
			if (list.contains(ticket)) {
				list.remove(ticket);
			}
		}
	}

    private long getJobMaxAgeMills() {
		// Converts the configured age from seconds to milliseconds, so 300 becomes 300,000.
		return FcsResources.getMaxTicketAge() * 1000L;
	}
	
    /**
     * Returns a new map, so callers cannot alter the registries. An MCS key equal to an FCS URL
     * replaces the FCS entry in this merged view.
     */
    public static HashMap<String,Agent> getAgents() {
    	HashMap<String,Agent> agents = new HashMap<String,Agent>();
    	synchronized (fcsAgents) {
    		agents.putAll(fcsAgents);
    	}
    	synchronized (mcsAgents) {
    		agents.putAll(mcsAgents);
    	}
    	// add a "Local" entry only when the local agent has been used
		if ((FcsAgent.localAgent._cleanupCount + FcsAgent.localAgent._processedList.size()) != 0) {
    		agents.put("Local", FcsAgent.localAgent);
    	}    	
    	return agents;
    }

    /**
     * The first lookup handles the common case. The second lookup, in a new locked block, catches
     * an agent that another thread added between the two blocks, so only one agent is ever stored
     * per key.
     */
    public static McsAgent getMcsAgent(FcsContext fcsContext) {
    	String key = fcsContext.getContextConnect();
    	McsAgent agent;
    	synchronized (mcsAgents) {
    		agent = mcsAgents.get(key);
    	}
    	if(agent != null)
    		return agent;
    	
    	synchronized (mcsAgents) {
    		agent = mcsAgents.get(key);
    		if(agent != null)
        		return agent;
	    	agent = new McsAgent(fcsContext);
	   		mcsAgents.put(key,agent);
		}    	
    	return agent;
    }
    
    public static FcsAgent getFcsAgent(String url) {
    	// When FcsResources.isNull(url) holds, the shared local agent is returned; it is never
    	// stored in the registry.
    	if (FcsResources.isNull(url)) {
    		return FcsAgent.localAgent;
    	}
    	FcsAgent agent;
    	synchronized (fcsAgents) {
    		agent = fcsAgents.get(url);
    	}
    	if(agent != null)
    		return agent;
    	
    	synchronized (fcsAgents) {
    		agent = fcsAgents.get(url);
    		if(agent != null)
        		return agent;
	    	agent = new FcsAgent(url);
	   		fcsAgents.put(url,agent);
		}    	
    	return agent;
    }
    
    /**
     * Expired when the adjusted now minus creationTime exceeds validityDuration. For example, an
     * adjusted now of 50,000, a creation time of 20,000 and a duration of 30,000 give span 30,000,
     * which is still valid.
     */
    public boolean isExpired(long creationTime, long validityDuration, boolean ignoreIfScreweUp) {
		if (!FcsResources.doExpirationCheck()) {
			return false;
		}
		
		long utcDiff = getTimeDiff();
		if (ignoreIfScreweUp && utcDiff < 0) {
			// negative time difference: skip the check without reporting
			return false;
		}

		boolean checkfailed = false;
		long now = FcsResources.getCurrTime() - utcDiff;		
		long span = now - creationTime;
		if ( checkfailed = (span > validityDuration) ) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println("url is expired");
			pw.println("Time Diff: " + utcDiff);
			pw.println("URL Creation time: " + creationTime);
			pw.println("Now: " + now);
			pw.println("Span (adjusted ticket time): " + span);
			pw.println("validity duration: " + validityDuration);
			pw.close();
			Logger.log(fcsContext, sw.toString(), 3);
		}		
		return checkfailed;
	}
		
    /**
     * Here time is an absolute deadline. Any adjusted now past it counts as expired, and a now
     * exactly equal to it does not.
     */
    public boolean isExpired(long time) {
		if (!FcsResources.doExpirationCheck()) {
			return false;
		}

		long utcDiff = getTimeDiff();
		
		boolean checkfailed = false;
		long now = FcsResources.getCurrTime() - utcDiff;		
		long span = now - time;
		if ( checkfailed = (span > 0) ) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println("url is expired");
			pw.println("Time Diff: " + utcDiff);
			pw.println("Max time: " + time);
			pw.println("Now: " + now);
			pw.println("Span (adjusted ticket time): " + span);
			pw.close();
			Logger.log(fcsContext, sw.toString(), 3);
		}		
		return checkfailed;
	}

    /**
     * Both counts are stored as strings for display.
     */
    public HashMap<String, String> about() {
    	HashMap<String, String> about = new HashMap<String, String>();
    	about.put("Cleaned Up Items",""+_cleanupCount);
    	about.put("Current Items",""+_processedList.size());
    	
    	return about;
    }
    
	public long getTimeDiff() {
		return _timeDiff;
	}
	
	/**
	 * Shared by every agent; cleanup uses it for both sorting and searching, and the binary search
	 * is only valid under that same ordering.
	 */
	private static final JobProxyComparator DATE_COMPARATOR = new JobProxyComparator(true);
}
