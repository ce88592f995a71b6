/*
 * Tracks one file-collaboration server by URL, recording its version and the clock offset between
 * this machine and that server. Construction runs refreshTimeDiff at once, so building an agent
 * for a remote URL makes a network round trip. An unset URL or "localhost" means the local server
 * and uses the current version with no network call.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.copy.Security;

import java.io.StringReader;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class FcsAgent extends Agent {
	private String url;
	private FcsVersion version;
	/**
	 * Shared agent for the local side, built with a null URL, so it takes the no-network branch.
	 */
	protected static FcsAgent localAgent = new FcsAgent(null);
	protected FcsAgent(String _url) {
		url=_url;
		refreshTimeDiff();
	}
	
	/*
	 * 
	 * Invoked Ticket Service from Fcs Server to get the value of fcs server time
	 * 
	 */
	
	@Override
	public void refreshTimeDiff()
	{
		if ((FcsResources.isNull(url) || url.equals("localhost") )) {
			version = FcsVersion.getCurrentVersion();
		} else {
			try {
				HashMap<String, String> headerKV = new HashMap<String, String>();
				// The reply is Mime64-decoded, decrypted and inflated, in that order, before it is
				// parsed; headerKV is read after the call for the ds_fcsversion entry.
				String contents = FcsXMLUtils.inflate(Security.deCrypt(Mime64.decode(FcsClient.sendTicket("fcsInit", "", url + "/fcsInit",
					null, headerKV, null))));
				Logger.log(contents);
				InputSource is = new InputSource(new StringReader(contents));  
				Element e=FcsXMLUtils.newDocumentBuilder().parse(is).getDocumentElement();
				version = FcsVersion.getFcsVersionFromString(headerKV.get("ds_fcsversion"));
				if( !version.IsStrictlyOlderVersionThan(FcsVersion.R420) )	//Now it is able to get fcsserver time
				{
					// Example: a local time of 1000 and a server time of 900 give _timeDiff = 100.
					// For servers older than R420 this step is skipped and the previous _timeDiff
					// is kept.
					_timeDiff = FcsResources.getCurrTime() - FcsXMLUtils.getElementValueLong(e, "mcsServerTime"); 
				}
				Logger.log("Time diff is: "+_timeDiff);			
			} catch (Exception ex) {
				// Any failure, including an unreachable server or a bad reply, falls back to the
				// current version and a zero offset instead of throwing.
				Logger.log("Can't connect to: " + url, 3);
				version = FcsVersion.getCurrentVersion();
				_timeDiff = 0;
			}
		}
	}
	
	/**
	 * Get FCS server version.
	 */
	public FcsVersion getVersion() {
		return version;
	}
	
    	public static FcsVersion getFCSVersion(String url) throws Exception {
    		// The agent returned by getFcsAgent is cast to FcsAgent, so this only works when that
    		// lookup yields an FcsAgent.
    		FcsAgent agent = (FcsAgent)getFcsAgent(url);
    		return agent.getVersion();
    	}
}
