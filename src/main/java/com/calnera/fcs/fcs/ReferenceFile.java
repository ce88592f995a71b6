/*
 * Registers files that already live outside the store. For each reference request in the job
 * ticket, an item is created from its URL and a check-in response with the new hash name, file
 * name and size is added to the receipt.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.RefFileData;

/**
 * 
 * Links externally stored files into FCS by reference.
 * 
 */
public class ReferenceFile {

	public static JobReceipt<CheckinResponse> ReferenceFileInternal(FcsContext ctx, String inXML)
			throws FcsException {

		JobTicket jsom = new JobTicket(inXML, ctx);
		JobReceipt<CheckinResponse> jrom = new JobReceipt<CheckinResponse>(jsom, ctx);

		for (RefFileData data : jsom.getRequests(RefFileData.class)) {

			Item item = Item.createFromUrl(ctx, data);
			data.setAdditionalValue("format", data.getFormat());

			jrom.addResponse(new CheckinResponse(data, item.getHashName(), data.getFilename(), item.getSize(),
					data.getCorelationID(), "", false));
		}
		return jrom;
	}
}
