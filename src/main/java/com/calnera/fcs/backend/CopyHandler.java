/*
 * Builds one FCS job ticket that copies files from source business objects to destination business
 * objects. Sources and destinations are paired by position, and pairing stops at the end of the
 * shorter list. For each pair the source and destination locations are resolved. If the file
 * server gives a copy URL, a nested checkout ticket goes into a CopyData on the copy ticket;
 * otherwise a nested checkin ticket goes into a CopyData on the checkin ticket. The copy ticket is
 * returned when it has any items, then the checkin ticket; when neither has items, an exception is
 * thrown.
 */
package com.calnera.fcs.backend;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.CopyData;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.StreamCompressionPolicy;
import com.calnera.fcs.common.StreamMngmtPolicy;
import com.calnera.jdl.bosBusinessObjectFile;
import com.calnera.jdl.bosFCSReturnSt;
import com.calnera.jdl.bosLocationSt;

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

public class CopyHandler {

	/**
	 * Create a copy ticket.
	 *
	 * @param context the eMatrix <code>Context</code> object
	 * @param contextConnect contextConnect used for the copy ticket URL
	 * @param sources list of source bops
	 * @param dests list of destination bops
	 * @param detached not used
	 * @param zipPolicy configuration of zip policy for stream management
	 * @return the copy ticket
	 * @throws Exception if the ticket could not be created
	 */
	public static JobTicket createCopyTicket(Context context,
			String contextConnect, List<BusinessObjectProxy> sources,
			List<BusinessObjectProxy> dests, boolean detached,
			StreamMngmtPolicy zipPolicy) throws Exception {

		// Auth is set up before any file server is contacted.
		CommonFunctions.setUpAuth(context);

		// The same empty TicketParam is shared by the two outer tickets and every nested ticket.
		// Both outer tickets use the "copy" action.
		TicketParam params = new TicketParam();
		JobTicket copyTicket = CommonFunctions.createTicket(context, "copy", params);
		JobTicket checkinTicket = CommonFunctions.createTicket(context, "copy", params);

		boolean isFirst = true;
		Iterator<BusinessObjectProxy> iter1 = sources.iterator();
		Iterator<BusinessObjectProxy> iter2 = dests.iterator();
		while (iter1.hasNext() && iter2.hasNext()) {

			BusinessObjectProxy copyData = iter1.next();
			BusinessObjectProxy checkinData = iter2.next();

			bosLocationSt srcLocInfo, destLocInfo;
			String store = checkinData.getStore();
			String locationOverride = checkinData.getLocationOverride();

			// A source without a store is located through its file's checkout location; otherwise
			// the store and override lookup is used.
			if (FcsResources.isNull(copyData.getStore())) {

				srcLocInfo = CommonFunctions.getLocationInfo(context, copyData);

			} else {
				srcLocInfo = CommonFunctions.getLocationInfo(context, copyData
						.getStore(), copyData.getLocationOverride());

			}

			// A destination without a store takes the store of its policy. The MQL result is
			// trimmed and used as the store name.
			if (FcsResources.isNull(store)) {
				Policy policy = new BusinessObject(checkinData.getOID()).getPolicy(context);
				MQLCommand mql = new MQLCommand();
				if (!mql.executeCommand(context,
										"print policy $1 select store dump $2", new String[] {
											policy.getName(), "|" })) {
					throw new MatrixException(mql.getError());
				}
				store = mql.getResult().trim();


			}

			destLocInfo = CommonFunctions
				.getPreferedLocation(context, store, locationOverride);

			// The first pair fixes the URL of the copy and checkin tickets, taken from its
			// destination location.
			if (isFirst) {
				copyTicket.setFcsURL(FcsSupport.getURL(context, "copy", true, null, destLocInfo, contextConnect));
				checkinTicket.setFcsURL(copyTicket.getFcsURL());
				isFirst = false;
				CommonFunctions.addLocation(copyTicket, destLocInfo);
				CommonFunctions.addLocation(copyTicket, srcLocInfo);

			}

			// A non-null URL means this source can be copied directly toward the destination
			// location; null selects the checkin path below.
			String copyRespURL = FcsSupport.getURL(context,
												"copy", true, destLocInfo.locationName,
												srcLocInfo, null);

			String hashName = copyData.getHashName();
			String fileName = copyData.getFileName();
			String checksum = copyData.getChecksum();

			long fileSize = copyData.getFileSize();

			// When the hash name is missing, or when the checksum is missing and the source
			// location keeps checksums in the database, a checkout call fetches the hash, size,
			// name and checksum.
			if (FcsResources.isNull(hashName)
					|| (FcsResources.isNull(checksum) && srcLocInfo.isDBChecksum)) {
				bosBusinessObjectFile fileStub = context.getInterface()
					.allocBusinessObjectFile(context.getSession(),
											copyData.getOID());

				// The override is cleared for a store location and set to the location name
				// otherwise, so the checkout reads from the resolved source.
				copyData
					.setLocationOverride((srcLocInfo.isStore) ? "" : srcLocInfo.locationName);
				bosFCSReturnSt observed = fileStub.checkoutFCSNew(copyData
					.getBosBop(), true);

				hashName = observed.hashName;
				fileSize = new Long(observed.size);
				fileName = observed.fileName;
				checksum = observed.checksum;

			}

			// With zip sync on and the FileExtension policy, a pair within one site is not zipped.
			// A pair across sites is zipped only when the file is not already compressed. With zip
			// sync on and any other policy, the file is zipped. With zip sync off, only ForceZIP
			// zips.
			boolean zipit = false;

			if (FcsSupport.isZipSyncOn(context)) {
				if (zipPolicy.zipPolicy == StreamCompressionPolicy.FileExtension) {
					// if src site id and dest site id Are not for same site
					// then check if src file is compressed or not
					String srcSite = FCSURLSolver.getLocationSite(context,
																srcLocInfo.locationName);
					String destSite = FCSURLSolver.getLocationSite(context,
																	destLocInfo.locationName);
					Logger.log("src site :" + srcSite + " dest site :"
								+ destSite);

					if (srcSite.equals(destSite)) {
						// no zip checkout
						Logger.log("processCopy Intra-site  -> nonzip checkout");
						zipit = false;
					} else if (!FcsSupport.isCompressedFile(context, fileName)) {
						Logger.log("processCopy Inter-site file "+fileName+" not compressed -> zip checkout");
						// zip checkout
						zipit = true;
					}
				} else {
					zipit = true;
				}
			} else {//no zip sync - check forcezip
				if (zipPolicy.zipPolicy == StreamCompressionPolicy.ForceZIP) {
					// zip checkout
					Logger.log("processCopy force Zip stream handler");
					zipit = true;
				} else {
					zipit = false;
				}
			}

			// The nested checkout ticket is exported, and its URL and export string travel inside
			// the CopyData. This lets the destination pull the file from the source.
			if (copyRespURL != null) {

				JobTicket sub = CommonFunctions.createTicket(context, "checkout", params);
					if (zipit)
					sub.setStreamHandlerType("zip");
					sub.setFcsURL(copyRespURL);

				CommonFunctions.addLocation(sub, srcLocInfo);

				CheckoutData data = new CheckoutData(srcLocInfo.locationName,
													srcLocInfo.storeName, hashName, fileName, copyData
													.getPath(), fileSize,
													null, checksum, srcLocInfo.isDBChecksum,
													srcLocInfo.isDBChecksumWarnOnly, new HashMap<String, String>());

				sub.addRequest(data);
				HashMap<String, String> ticketData = new HashMap<String, String>();
				// The nested ticket declares one file of fileSize bytes.
				sub.setTotalTransferBytes(fileSize);
				sub.setFileCount(1);
				TicketWrapper tw = CommonFunctions.exportTicket(sub);

				ticketData.put("url", tw.getActionURL());
				ticketData.put(FcsClient.resolveFcsParam("jobTicket"), tw
							   .getExportString());

				copyTicket.addRequest(new CopyData(srcLocInfo.locationName,
												srcLocInfo.storeName, destLocInfo.locationName,
												destLocInfo.storeName, fileName, hashName, fileSize,
												ticketData, checkinData.getOID(), checkinData.getFormat()));

				// Both locations are added again for every pair, so locations of later pairs also
				// reach the copy ticket.
				CommonFunctions.addLocation(copyTicket, destLocInfo);
				CommonFunctions.addLocation(copyTicket, srcLocInfo);

			} else {
				// no copy URL for this pair: wrap a checkin ticket instead

				JobTicket sub = CommonFunctions.createTicket(context,
				                                             "checkin",
				                                             params);

				// The nested checkin reuses the URL fixed by the first pair and carries only the
				// destination location.
				sub.setFcsURL(checkinTicket.getFcsURL());
				CommonFunctions.addLocation(sub, destLocInfo);
				CheckinData details = new CheckinData(destLocInfo.locationName,
					                                destLocInfo.storeName,
					                                destLocInfo.isDBChecksum, null);
				sub.addRequest(details);
				HashMap<String, String> ticketData = new HashMap<String, String>();
				TicketWrapper tw = CommonFunctions.exportTicket(sub);

				ticketData.put("url", tw.getActionURL());
				ticketData.put(FcsClient.resolveFcsParam("jobTicket"), tw
							   .getExportString());
				checkinTicket.addRequest(new CopyData(srcLocInfo.locationName,
													srcLocInfo.storeName, destLocInfo.locationName,
													destLocInfo.storeName, fileName, hashName, fileSize,
													ticketData, checkinData.getOID(), checkinData.getFormat()));

				CommonFunctions.addLocation(checkinTicket, destLocInfo);
				CommonFunctions.addLocation(checkinTicket, srcLocInfo);
			}

		} // while()

		// When pairs produce both kinds, only the copy ticket is returned.
		JobTicket out;
		if (copyTicket.getItemsCount() > 0) {
			out = copyTicket;
		} else {
			if (checkinTicket.getItemsCount() > 0) {
				out = checkinTicket;
			} else {
				throw new Exception("Invalid copy request");
			}
		}
		return out;

	}

}
