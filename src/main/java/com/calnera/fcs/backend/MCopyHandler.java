/*
 * Builds one job ticket that copies files from source business objects to destination ones through
 * file collaboration servers. createMCopyTicket takes the destination store and preferred location
 * from the first destination proxy, then uses groupBySrcLocation to group source/destination pairs
 * by source location. It walks each group: small files share one checkout ticket that is exported
 * into one file copy item, and each large file gets its own checkout ticket plus a media URL.
 * Pairs with no copy URL go to a direct copy ticket with an embedded checkin ticket. The multi
 * copy ticket is returned when it has items, otherwise the direct copy ticket.
 */
package com.calnera.fcs.backend;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.CopyData;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.FileCopyData;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.MediaRequestData;
import com.calnera.fcs.common.StreamCompressionPolicy;
import com.calnera.fcs.common.StreamMngmtPolicy;
import com.calnera.fcs.common.XMLTags;
import com.calnera.jdl.bosBusinessObjectFile;
import com.calnera.jdl.bosFCSReturnSt;
import com.calnera.jdl.bosLocationSt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.FcsSupport;
import matrix.db.MQLCommand;
import matrix.db.Policy;
import matrix.db.TicketParam;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

public class MCopyHandler {

	/**
	 * Pairs a source proxy with its destination proxy so that repeats inside one location group
	 * can be found through a hash map. The hash is taken over the OID, file name and format of
	 * both proxies, while equality defers to the proxies' own equals.
	 */
	public static final class BOPPair{
		final BusinessObjectProxy srcBOP; 
		final BusinessObjectProxy destBOP;

		@Override
		public int hashCode() {
			// The six values are joined without separators and the string's hash is used.
			StringBuffer sb = new StringBuffer(40);
			sb.append(this.srcBOP.getOID());
			sb.append(this.srcBOP.getFileName());
			sb.append(this.srcBOP.getFormat());

			sb.append(this.destBOP.getOID());
			sb.append(this.destBOP.getFileName());
			sb.append(this.destBOP.getFormat());

			return sb.toString().hashCode();
		}



		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			BOPPair other = (BOPPair) obj;

			if (this.destBOP == null) {
				if (other.destBOP != null)
					return false;
			} else if (!this.destBOP.equals(other.destBOP))
				return false;

			if (this.srcBOP == null) {
				if (other.srcBOP != null)
					return false;
			} else if (!this.srcBOP.equals(other.srcBOP))
				return false;

			return true;
		}
		public BOPPair(BusinessObjectProxy srcBOP, BusinessObjectProxy destBOP) {
			super();
			this.srcBOP = srcBOP;
			this.destBOP = destBOP;
		}

	}


	/**
	 * Used as the grouping key in groupBySrcLocation. Since HashMap.put keeps the first key
	 * instance when an equal key is already present, each group holds the location object of the
	 * first pair seen for that name.
	 */
	public static final class bosLocationWrap{
		//holds a bosLocationSt object.
		//differs from bosLocationSt in that hashCode() and equals() have
		//been defined for comparison by location name
		private String locationName;
		public bosLocationSt location;
		public bosLocationWrap(bosLocationSt location){
			this.location = location;
			// A null location leaves the name null, so all such pairs fall into one group whose
			// hash is 31 (31 * 1 + 0).
			if (null != this.location)
				this.locationName = this.location.locationName;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = (prime * result)
			+ ((locationName == null) ? 0 : locationName.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			bosLocationWrap other = (bosLocationWrap) obj;
			if (locationName == null) {
				if (other.locationName != null)
					return false;
			} else if (!locationName.equals(other.locationName))
				return false;
			return true;
		}
	};


	/**
	 * Build multi copy ticket
	 * @param context user context
	 * @param ticketURL partial URL to which ticket is embeded to request
	 * @param srcBOPs list of source bops
	 * @param destBOPs list of destination bops
	 * @return built multiCopyTicket, or the direct copy ticket if the multi copy ticket has no items
	 * @throws Exception
	 */
	public static JobTicket createMCopyTicket(Context   context, 
			String    ticketURL,
			List <BusinessObjectProxy>  srcBOPs,
			List <BusinessObjectProxy>  destBOPs,
			boolean isForceSyncMode,
			StreamMngmtPolicy policy
	) throws Exception
	{
		// Empty input yields null rather than a ticket or an exception, so callers must handle
		// null.
		if(destBOPs.size()==0 || srcBOPs.size()==0){
			Logger.log("MCopyHandler.processCopy called for nothing");
			return null;
		}
		CommonFunctions.setUpAuth(context);
		TicketParam  param                   = new TicketParam(ticketURL);
		// Collects only the direct copy requests built when no copy URL exists for a source
		// location; it is returned only if the multi copy ticket ends up empty.
		JobTicket    copyTicket              = CommonFunctions.createTicket(context, "copy", param);//direct copy ticket.
		bosBusinessObjectFile cacheFileStub  = null;
		// When on, the checksum check is set on both the multi copy ticket and the direct copy
		// ticket further down.
		boolean               addCKSumCheck  = FcsSupport.isSyncCKSumCHKOn(context);//if true adds checksum check to the multi copy and copy tickets
		BusinessObjectProxy   srcBOP         = null;//curent source BOP loop iterator
		BusinessObjectProxy   destBOP        = null;//curent dest BOP loop iterator
		String 				  source         = null;//hash name of the current source BOP

		JobTicket     multiCopyTicket    = CommonFunctions.createTicket(context, "multiCopy", param);//return ticket.
		
		// Only this first destination decides the store and location name used for every file copy
		// item, so all destinations are treated as sharing them.
		BusinessObjectProxy firstDestBopProxy = destBOPs.get(0);
		if (null==firstDestBopProxy){
			Logger.log("MCopyHandler.processCopy null BOP passed");
			return null;
		}
		
		String    the_destStore           =  firstDestBopProxy.getStore();
		String    the_destLocation_name   = firstDestBopProxy.getLocationOverride();

		// With no store on the proxy, the store is read from the object's policy through MQL,
		// trimmed. A failed command raises a MatrixException carrying the command's error.
		if (FcsResources.isNull(the_destStore)){
			BusinessObject the_destBOP = new BusinessObject(firstDestBopProxy.getOID());
			Policy the_dest_policy = the_destBOP.getPolicy(context);
			MQLCommand cmd = new MQLCommand();
			if(! cmd.executeCommand(context, "print policy $1 select $2 dump $3", new String[]{the_dest_policy.getName(), "store", "|"})  )
				throw new MatrixException(cmd.getError());
			the_destStore = cmd.getResult().trim();
		}

		bosLocationSt prefered_bos_location   = CommonFunctions.getPreferedLocation(context, the_destStore, the_destLocation_name);
		// An explicit location override wins. Otherwise the preferred location's name is used, and
		// the store name stands in when that name is empty too.
		if ( FcsResources.isNull(the_destLocation_name) &&  (null != prefered_bos_location) ){
			the_destLocation_name = prefered_bos_location.locationName;
			if (FcsResources.isNull(the_destLocation_name))
				the_destLocation_name = the_destStore;
		}
		
		// Both tickets get the same multi copy URL, resolved against the preferred location.
		String url = FcsSupport.getURL(context, "multiCopy", true ,null, prefered_bos_location, ticketURL);
		multiCopyTicket.setFcsURL( url  );//assign the multi copy handler path as URL
		copyTicket.setFcsURL( url );
		boolean fcs_location_changed = false;
		CommonFunctions.addLocation(multiCopyTicket,prefered_bos_location);//initialize with the prefered dest location

		HashMap<bosLocationWrap , ArrayList<BOPPair>> bopGroupLocationMap = groupBySrcLocation(context, srcBOPs, destBOPs);

		Iterator<bosLocationWrap> iterator = bopGroupLocationMap.keySet().iterator();
		
		if (addCKSumCheck){
			CommonFunctions.addCKSumCHK(multiCopyTicket, addCKSumCheck);
			CommonFunctions.addCKSumCHK(copyTicket, addCKSumCheck);
		}
		ArrayList<Boolean> zipBools = new ArrayList<Boolean>();
		while (iterator.hasNext()){
			// Reset for each location group, so small files from different source locations never
			// share a checkout ticket.
			JobTicket currentCheckoutTicket = null;
			//source group;
			bosLocationWrap locationWrapped  = iterator.next();
			ArrayList<BOPPair> source_group =   bopGroupLocationMap.get(locationWrapped);
			bosLocationSt wrapped_location = locationWrapped.location;
			if (null == source_group){
				continue;
			}
			if ( 0 == source_group.size() ){
				continue;
			}

			Iterator<BOPPair> sg_It = source_group.iterator();//the source group iterator
			FileCopyData fcsFileCopy = null;//file copy item that carries the embedded checkout ticket
			boolean checkoutTicketCreated = false;
			long   totalBytes=0;
			int i = 0;//index of the file within the checkout ticket
			// Map.put returns the earlier value for an equal pair, so the second and later
			// occurrences in this group are logged and skipped.
			HashMap<BOPPair , String> handledPairs = new HashMap<BOPPair, String>(33);
			
						
			while (sg_It.hasNext()){
				String checksum = null;
				BOPPair pair = sg_It.next();
				srcBOP = pair.srcBOP;
				destBOP = pair.destBOP;

				if (null != handledPairs.put(pair, "checked")){
					Logger.log("BOP pair duplicate found ...");
					continue;
				}
				
				source = srcBOP.getHashName();
				String srcFileName=srcBOP.getFileName();				
				checksum = srcBOP.getChecksum();
				Long     thisFileSize = srcBOP.getFileSize();

				// A checkout through a cache file stub is made when the hash name is missing, or
				// when the location wants a database checksum and none is known. The returned
				// record then supplies the hash name, size, file name and checksum.
				if (FcsResources.isNull(source) || (FcsResources.isNull(checksum) && wrapped_location.isDBChecksum)) {//we need to get the checksum			
					cacheFileStub = context.getInterface().allocBusinessObjectFile(context.getSession(), srcBOP.getOID());
					// This changes the location override on the caller's source proxy.
					srcBOP.setLocationOverride(wrapped_location.locationName);
					bosFCSReturnSt fcsRecord = null;
					try{
						fcsRecord = cacheFileStub.checkoutFCSNew( srcBOP.getBosBop(), true );
						source = fcsRecord.hashName;
						thisFileSize = new Long(fcsRecord.size);
						srcFileName = fcsRecord.fileName;
						checksum = fcsRecord.checksum;
						
					}finally{
						// Runs even when the checkout throws, so the stub is always freed and the
						// field cleared.
						context.getInterface().freeBusinessObjectFile(context.getSession(), cacheFileStub);cacheFileStub = null;
					}
				}

				if (fcs_location_changed){
					CommonFunctions.addLocation(multiCopyTicket, wrapped_location);
					fcs_location_changed = false;
				}
				if (null == fcsFileCopy)
					fcsFileCopy = new FileCopyData(wrapped_location.locationName, srcBOP.getStore(), the_destLocation_name, the_destStore);
				// A null copy URL sends the pair to the direct copy branch below instead of a
				// checkout.
				String svr = FcsSupport.getURL(context, "copy", true ,(null == prefered_bos_location) ? null : prefered_bos_location.locationName, wrapped_location , null);
				boolean isSyncZIP = false;

				// When zip sync is on, FileExtension policy zips only across sites and only files
				// not already compressed, and any other policy always zips. When zip sync is off,
				// only ForceZIP zips.
				if(FcsSupport.isZipSyncOn(context)){
					if( policy.zipPolicy == StreamCompressionPolicy.FileExtension){
						String	srcSite = FCSURLSolver.getLocationSite(context, wrapped_location.locationName);
						String	destSite = FCSURLSolver.getLocationSite(context, the_destLocation_name);	
						Logger.log("src site :" + srcSite + " dest site :" + destSite );
						if( srcSite.equals(destSite) ){ //intra site
							 Logger.log ("processCopy Intra-site  -> nonzip checkout");
							 isSyncZIP = false;
						}else{//inter site
							
							if(!FcsSupport.isCompressedFile(context, srcFileName) ){
								 Logger.log ("processCopy Inter-site file "+srcFileName+" not compressed -> zip checkout");
								 isSyncZIP = true;
							}
						}
					}else{//Always force zip
						isSyncZIP = true;
					}
				}else{	//compression policy is only valid if fcs zip is off
					if (policy.zipPolicy == StreamCompressionPolicy.ForceZIP){
						Logger.log("processCopy force Zip stream handler");
						isSyncZIP = true;
					}
					
				}
				zipBools.add(isSyncZIP);

				if(null != svr ){
					// The setting is in megabytes of 1,000,000 bytes, and the cast to long keeps
					// the product from overflowing int. For example, 100 gives a threshold of
					// 100,000,000 bytes, and a file of exactly that size counts as large.
					boolean is_large_sync_file = thisFileSize.longValue() >= ((long)Settings.getSyncMaxSize(context)) * 1000000;

					if (!is_large_sync_file){//small files share one checkout ticket per location
						if ( null == currentCheckoutTicket ){
							checkoutTicketCreated = true;
							currentCheckoutTicket = CommonFunctions.createTicket(context, "checkout", param);
							currentCheckoutTicket.setFcsURL(svr);
						}
						if ( isSyncZIP ){
							// The handler type is set on the shared ticket, so once any small file
							// in the group zips, the whole group's checkout uses zip.
							currentCheckoutTicket.setStreamHandlerType ("zip");
						}
						CommonFunctions.addLocation(currentCheckoutTicket,wrapped_location);
						// The running index i names the file inside the shared ticket, and after
						// the loop it becomes the ticket's file count.
						currentCheckoutTicket.addRequest(new CheckoutData(wrapped_location.locationName, wrapped_location.storeName, source, srcFileName, Integer.toString(i), thisFileSize.longValue(), null, checksum, wrapped_location.isDBChecksum, wrapped_location.isDBChecksumWarnOnly, new HashMap<String, String>()));
						totalBytes += thisFileSize.longValue();
						i++;
						fcsFileCopy.addToFilesMap(srcFileName, source, thisFileSize.longValue(), checksum, wrapped_location.isDBChecksum, wrapped_location.isDBChecksumWarnOnly, destInfo(destBOP));
					}else{//large file: own checkout ticket and FDL embedded in a separate file copy item
						JobTicket checkoutTicket = CommonFunctions.createTicket(context, "checkout", param);
						checkoutTicket.setFcsURL(svr);
						CommonFunctions.addLocation(checkoutTicket,wrapped_location);
						// A large file's ticket carries the source path in the slot where the
						// small-file branch puts the index.
						checkoutTicket.addRequest(new CheckoutData(wrapped_location.locationName, wrapped_location.storeName, source, srcFileName, srcBOP.getPath(), thisFileSize.longValue(), null, checksum, wrapped_location.isDBChecksum, wrapped_location.isDBChecksumWarnOnly, new HashMap<String, String>()));
						checkoutTicket.setTotalTransferBytes(thisFileSize.longValue());
						checkoutTicket.setFileCount(1);
						
						// The FDL format follows the version of the server at the multi copy URL:
						// older than R417 means the old format. VersionMap caches the version
						// after the first lookup.
						boolean useOldFdlFormat =  VersionMap.getFCSVersion(url, context).IsStrictlyOlderVersionThan(FcsVersion.R417);
						ArrayList<BusinessObjectProxy> lst = new ArrayList<BusinessObjectProxy>();
						lst.add(srcBOP);
						String[] generated_FDLURL = MediaRequestData.getMediaURLS(context, null, lst, 1000 * FcsResources.getMaxTicketAge() , useOldFdlFormat);

						HashMap<String,String> embededTicket = new HashMap<String, String>();
						if ( isSyncZIP ){
							embededTicket.put("zip", "true");
							checkoutTicket.setStreamHandlerType ("zip");
						}
						// The embedded map holds the action URL, the exported ticket under the
						// resolved jobTicket parameter name, the FDL URL and, if zipping, a zip
						// flag.
						TicketWrapper ticketWrap = CommonFunctions.exportTicket( checkoutTicket );
						embededTicket.put("url" , ticketWrap.getActionURL());
						embededTicket.put(FcsClient.resolveFcsParam("jobTicket"), ticketWrap.getExportString());
						embededTicket.put("FdlUrl", generated_FDLURL[0]);
						FileCopyData onefcsFileCopy  = new FileCopyData(wrapped_location.locationName, srcBOP.getStore(), the_destLocation_name, the_destStore);
						onefcsFileCopy.addToFilesMap(srcFileName, source, thisFileSize.longValue(), checksum, wrapped_location.isDBChecksum, wrapped_location.isDBChecksumWarnOnly, destInfo(destBOP));
						
						onefcsFileCopy.setEmbededTicket(embededTicket);
						multiCopyTicket.addRequest(onefcsFileCopy);
					}
					// Both the preferred destination and the source location are added after every
					// pair that has a copy URL.
					CommonFunctions.addLocation(multiCopyTicket,prefered_bos_location);
					CommonFunctions.addLocation(multiCopyTicket,wrapped_location);
				}else{//no copy url: direct copy with an embedded checkin ticket
					// A checkin ticket aimed at the preferred location is exported and embedded
					// into a CopyData entry on the direct copy ticket, along with the destination
					// OID and format.
					currentCheckoutTicket = CommonFunctions.createTicket(context, "checkin", param);
					currentCheckoutTicket.setFcsURL(multiCopyTicket.getFcsURL());
					CommonFunctions.addLocation(currentCheckoutTicket,prefered_bos_location);//initialize with the prefered dest location
					currentCheckoutTicket.addRequest(new CheckinData(prefered_bos_location.locationName, prefered_bos_location.storeName));

					HashMap<String,String> embededTicket = new HashMap<String, String>();
					TicketWrapper ticketWrap = CommonFunctions.exportTicket( currentCheckoutTicket );
					embededTicket.put("url" , ticketWrap.getActionURL());
					embededTicket.put(FcsClient.resolveFcsParam("jobTicket"), ticketWrap.getExportString());
					copyTicket.addRequest(new CopyData(wrapped_location.locationName,wrapped_location.storeName,  prefered_bos_location.locationName,  prefered_bos_location.storeName,  srcFileName,    source,  thisFileSize.longValue(),   embededTicket,  destBOP.getOID(), destBOP.getFormat()));
					CommonFunctions.addLocation(copyTicket,prefered_bos_location);//initialize with the prefered dest location
					CommonFunctions.addLocation(copyTicket,wrapped_location);
				}
			}//while of src bops

			//embed the shared checkout ticket of this location and add the file copy item to the multi copy ticket
			if ( checkoutTicketCreated ){
				// The shared ticket gets the byte total and file count of the small files only,
				// then is embedded in the group's single file copy item.
				currentCheckoutTicket.setTotalTransferBytes(totalBytes);
				currentCheckoutTicket.setFileCount(i);
				HashMap<String,String> embededTicket = new HashMap<String, String>();
				TicketWrapper ticketWrap = CommonFunctions.exportTicket( currentCheckoutTicket );
				embededTicket.put("url" , ticketWrap.getActionURL());
				embededTicket.put(FcsClient.resolveFcsParam("jobTicket"), ticketWrap.getExportString());
				fcsFileCopy.setEmbededTicket(embededTicket);
				multiCopyTicket.addRequest(fcsFileCopy);
			}
		}//while locations

		//if the multi copy ticket has nothing make do with the copy ticket.
		JobTicket return_Ticket;
		// Prefers the multi copy ticket, falls back to the direct copy ticket, and throws when
		// neither got any request.
		if ( multiCopyTicket.getItemsCount() > 0 ){
			return_Ticket = multiCopyTicket;
		}else if( copyTicket.getItemsCount() > 0 ){
			return_Ticket = copyTicket;
		}else {
			throw new Exception("Invalid copy request");
		}
		
		return return_Ticket;
	}
	
	/**
	 * The destination object and format of a copied file.
	 */
	private static HashMap<String, String> destInfo(BusinessObjectProxy destBOP) {
		// Attached to every file entry so the receiving side knows which destination object and
		// format the file belongs to.
		HashMap<String, String> info = new HashMap<String, String>();
		info.put(XMLTags.BUSINESS_OBJECT_ID_TAG, destBOP.getOID());
		info.put(XMLTags.FORMAT_TAG, destBOP.getFormat());
		return info;
	}

	/**
	 * Walks both lists in step and stops at the shorter one, so extra entries in either list are
	 * ignored. Pairs keep their input order within a group, but the order of groups follows the
	 * HashMap and is unspecified.
	 */
	protected static HashMap<bosLocationWrap, ArrayList<BOPPair>> groupBySrcLocation(final Context   context, 
			final List <BusinessObjectProxy> srcBOPs, 
			final List <BusinessObjectProxy> destBOPs) throws Exception{
		//group the source/destination pairs by location of the source
		HashMap<bosLocationWrap,ArrayList<BOPPair>> hm = new HashMap<bosLocationWrap,ArrayList<BOPPair>>(33);

		Iterator<BusinessObjectProxy> srcBOP_itr = srcBOPs.iterator();
		Iterator<BusinessObjectProxy> destBOP_itr = destBOPs.iterator();
		while(srcBOP_itr.hasNext() && destBOP_itr.hasNext()){
			ArrayList<BOPPair> curr = null;
			BusinessObjectProxy srcBOP = srcBOP_itr.next();
			BusinessObjectProxy destBOP = destBOP_itr.next();
			bosLocationSt location_info;
			// A source with no store has its location resolved from the proxy itself. Otherwise it
			// is resolved from the store and the location override.
			if (FcsResources.isNull( srcBOP.getStore() ) ){
				location_info = CommonFunctions.getLocationInfo(context, srcBOP);
			}else{
				location_info = CommonFunctions.getLocationInfo(context, srcBOP.getStore(), srcBOP.getLocationOverride());
			}

			bosLocationWrap locationWrapped = new bosLocationWrap(location_info);
			curr = hm.get( locationWrapped );

			if (null == curr){
				curr = new ArrayList<BOPPair>(5);
			}
			curr.add( new BOPPair(srcBOP, destBOP ) );
			hm.put(locationWrapped, curr);
		}
		return hm;
	}

}
