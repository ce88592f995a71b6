/*
 * Policy that expires a fixed duration after a timestamp taken when the policy is exported.
 * compactXML and compact each restamp the current time, so re-exporting the same object restarts
 * the window. validate passes the timestamp and duration to the MCS agent and fails with HTTP 410
 * Gone when it reports expiry.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.fcs.FcsContext;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class FileURLDurationPolicy extends AbstractFileURLPolicy {
	private long validityDuration;
	private long timeStamp;
	
	/**
	 * timeStamp stays 0 until the policy is exported, so getExpiration returns just the duration
	 * before then.
	 */
	public FileURLDurationPolicy(long duration) {
		validityDuration = duration;
	}
	
	protected FileURLDurationPolicy(Element e) {
		validityDuration = FcsXMLUtils.getElementValueLong(e, "duration");
		timeStamp = FcsXMLUtils.getElementValueLong(e, "timeStamp");
	}
	
	/**
	 * Both "duration" and "timeStamp" must be present, or Long.parseLong throws
	 * NumberFormatException.
	 */
	protected FileURLDurationPolicy(HashMap<String, String> info) {
		validityDuration = Long.parseLong(info.get("duration"));
		timeStamp = Long.parseLong(info.get("timeStamp"));
	}
	
	@Override
	protected void compactXML(Element add) {
		timeStamp = FcsResources.getCurrTime();
		FcsXMLUtils.setElementValue(add, "duration", validityDuration);
		FcsXMLUtils.setElementValue(add, "timeStamp", timeStamp);
	}
	
	@Override
	protected HashMap<String, String> compact() {
		HashMap<String, String> info = new HashMap<String, String>(2);
		timeStamp = FcsResources.getCurrTime();
		info.put("duration", Long.toString(validityDuration));
		info.put("timeStamp", Long.toString(timeStamp));
		return info;
	}
	
	@Override
	public void validate(FcsContext ctx) throws Exception {
		if (Agent.getMcsAgent(ctx).isExpired(timeStamp, validityDuration, false)) {
			String errorMessage = "the url has expired";
			throw new FcsException(errorMessage, HttpURLConnection.HTTP_GONE);
		}
	}
	
	@Override
	public void addLegacyValue(List<Serializable> obj) throws Exception {
		obj.add(FcsResources.getOldCurrTime());
		obj.add(validityDuration);
		obj.add(FcsResources.getCurrTime());
	}
	
	@Override
	public long getExpiration() {
		return timeStamp + validityDuration;
	}
}
