/*
 * Decides, per source file, whether to replicate it into another store before a copy. It triggers
 * those replications through CheckoutHandler.replicate and returns the source list with replicated
 * copies put in place of the originals. Sources whose location override equals their destination's
 * are left out of replication. The rest are grouped by identifier, and each group is checked
 * against its destination's location and store and whether the store is offline.
 */
package com.calnera.fcs.backend;

import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.mcs.ReplicationTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;

/**
 * 
 * This class decides if replication is required through mcs and issues the replication
 *
 */
public class ReplicateThroughStore implements ReplicationTrigger {

    public ReplicateThroughStore(){
    }

    /**
     * @return the source BOPs, replaced by their replicated copies where a replication was set up
     */
    @Override
    public ArrayList<BusinessObjectProxy> check(Context context, String ticketURL, ArrayList<BusinessObjectProxy> srcBOPs, ArrayList<BusinessObjectProxy> destBOPs) throws Exception{

	// Maps the key OID + format + file name to the proxy to return. It starts with a clone of
	// every source and is overwritten with the copy proxy where replication is needed; sources
	// sharing a key end up with the same entry.
	ArrayList<BusinessObjectProxy> replicaBops;
	HashMap<String,BusinessObjectProxy> initializedReplicationBOP;

	initializedReplicationBOP    = new HashMap<String,BusinessObjectProxy>();
	replicaBops      = new ArrayList<BusinessObjectProxy>(srcBOPs.size());
	HashMap<String,BusinessObjectProxy> destBOPByKey = new HashMap<String,BusinessObjectProxy>();
	// destBOPs is read by the same index, so it must hold at least as many entries as srcBOPs.
	for (int i = 0 ; i < srcBOPs.size() ; i++){
	    BusinessObjectProxy srcBOP     =    srcBOPs.get(i);
	    BusinessObjectProxy destBOP    = destBOPs.get(i);
	    //the replication mapping
	    initializedReplicationBOP.put(srcBOP.getOID() + srcBOP.getFormat() + srcBOP.getFileName(),(BusinessObjectProxy)srcBOP.clone());

	    String srcLocation  = srcBOP.getLocationOverride();
	    String destLocation = destBOP.getLocationOverride();

	    // A matching non-null override means no replication, and the source keeps its clone in the
	    // output.
	    if ( null != srcLocation && srcLocation.equals(destLocation) ) {//do nothing discard the source bop identified
	    	Logger.log("ReplicateThroughStore BOP skipped srcLocation=dstLocation");
	    } else{
	    	replicaBops.add(srcBOP);
	    	destBOPByKey.put(srcBOP.getOID() + srcBOP.getFormat() + srcBOP.getFileName(), destBOP);
	    }
	}

	HashMap<String, ArrayList<BusinessObjectProxy>> storeMappedBOPS = BusinessObjectProxy.groupByIdentifier(replicaBops, true);

	for (String currentEntry : storeMappedBOPS.keySet()){
	    // Only the entry for the current identifier is read from the returned map.
	    List<BusinessObjectProxy.BopInOutPair>  mcs_Entry = (List<BusinessObjectProxy.BopInOutPair>) BusinessObjectProxy.checkAndGroupReplicationList(context, storeMappedBOPS.get(currentEntry), currentEntry).get(currentEntry);

		if(null!=mcs_Entry){
		    ArrayList<BusinessObjectProxy> toReplicate_inBops = new ArrayList<BusinessObjectProxy>();
		    ArrayList<BusinessObjectProxy> toReplicate_outBops = new ArrayList<BusinessObjectProxy>();
		    
		    for (int i=0;i<mcs_Entry.size();i++){		    	
		    	BusinessObjectProxy Inbop = mcs_Entry.get(i).getInBop();
		    	BusinessObjectProxy oldDestBop = destBOPByKey.get(Inbop.getOID() + Inbop.getFormat() + Inbop.getFileName());
		    	String oldDestinationLocationName = oldDestBop.getLocationOverride();
		    	boolean isReplicationNeeded=false;
		    	if (!FcsResources.isNull(oldDestinationLocationName)){
		    		// Replication is needed when the destination has a location and either that
		    		// location or its store differs from the group identifier, unless that store
		    		// is offline.
		    		if (!currentEntry.equals(oldDestinationLocationName)||!((oldDestBop.getStore()).equals(currentEntry))){
						//skip the replication if the current store is offline
						if(CommonFunctions.isStoreOffline(context, currentEntry))
						{
							Logger.log("ReplicateThroughStore " + currentEntry + " is offline", 3);
						}
						else
						{
							isReplicationNeeded=true;
						}
		    		}
		    	}
		    	if(isReplicationNeeded){
					// Already replicated copies issue no new request, but the mapping still
					// switches to the copy.
					if (!mcs_Entry.get(i).getCopyBop().isReplicated()){
						toReplicate_inBops.add(Inbop);
						toReplicate_outBops.add(mcs_Entry.get(i).getCopyBop());
					}
					//add the replication info to initializedReplicationBOP
					BusinessObjectProxy replicateBOP = (BusinessObjectProxy) mcs_Entry.get(i).getInBop();
					initializedReplicationBOP.put(replicateBOP.getOID() + replicateBOP.getFormat() + replicateBOP.getFileName(), mcs_Entry.get(i).getCopyBop());
		    	}
		    }
		    // One replicate call per identifier group, with in and out lists aligned by index.
		    if (toReplicate_inBops.size()>0)
		    	CheckoutHandler.replicate(context, ticketURL, toReplicate_inBops, toReplicate_outBops);
		}//if non null entry
	}

	//Propogate Replication Info to the source Bops
	ArrayList<BusinessObjectProxy> fullSrcBOPs = new ArrayList<BusinessObjectProxy>(initializedReplicationBOP.entrySet().size() );
	// The output has the same length and order as srcBOPs, each slot holding a clone or a
	// replicated copy.
	for(int i = 0 ; i < srcBOPs.size(); i++){
	    BusinessObjectProxy currBOP = srcBOPs.get(i);
	    fullSrcBOPs.add(initializedReplicationBOP.get(currBOP.getOID() + currBOP.getFormat() + currBOP.getFileName()));
	}
	
	return fullSrcBOPs; 
    }
}
