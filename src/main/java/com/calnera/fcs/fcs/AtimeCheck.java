package com.calnera.fcs.fcs;

import com.calnera.fcs.common.AtimeCheckData;
import com.calnera.fcs.common.AtimeCheckResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;

/**
 * Tells for each file whether it was read within the request's time limit: 1 when it was, 0 when
 * its last access is older, -1 when the access time is unknown or the file is missing.
 */
public class AtimeCheck {

	public static JobReceipt<AtimeCheckResponse> AtimeCheckDataInternal(FcsContext ctx, String ticketString) throws FcsException {
		try {
			JobTicket ticket = new JobTicket(ticketString, ctx);
			JobReceipt<AtimeCheckResponse> receipt = new JobReceipt<AtimeCheckResponse>(ticket, ctx);
			long now = FcsResources.getCurrTime();
			for (AtimeCheckData data : ticket.getRequests(AtimeCheckData.class)) {
				AtimeCheckResponse response = new AtimeCheckResponse();
				for (String hashName : data.getHashNamesList()) {
					long atime;
					try {
						atime = Item.getItem(data, hashName, ctx).getAtime();
					} catch (FcsException e) {
						Logger.log(ctx, "AtimeCheck: " + hashName + " " + e.getMessage());
						atime = -1;
					}
					response.addValue(atime < 0 ? -1 : (atime >= now - data.getTimeLimit() ? 1 : 0));
				}
				receipt.addResponse(response);
			}
			return receipt;
		} catch (FcsException e) {
			throw e;
		} catch (Exception e) {
			throw new FcsException(e);
		}
	}
}
