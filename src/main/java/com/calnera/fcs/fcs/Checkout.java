/*
 * Serves the checkout verb. It reads a job ticket from the request, picks an output handler for
 * the response and streams each requested file through it. doIt sets the context flags and probe,
 * then calls checkoutInternal. checkoutInternal turns the requests into items through an
 * FcsItemController, copies each item's input stream into the sink's next stream, and checks the
 * size and database checksum after each copy. doIt returns null, so the servlet sends no receipt
 * after a checkout. On failure the handler's onError runs before the error goes on as an
 * FcsException.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.FcsTransportUtil;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.RequestResponse;
import com.calnera.fcs.fcs.probe.CheckoutProbe;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the checkout: streams the files of the ticket's checkout requests into the
 * response.
 */
public class Checkout implements Dispatche {

	@Override
	public JobReceipt<? extends RequestResponse> doIt(FcsServlet servlet, String verb, FcsContext ctx, HttpServletRequest req, HttpServletResponse resp) throws FcsException {
		HttpOutputStreamSourceHandler out = null;
		try {
			// The network checksum is on only when the header is exactly the string true; the zip
			// case below turns it off again.
			ctx.setNetworkChecksum("true".equals(req.getHeader("networkcheckoutchecksum")));
			// The checkout probe wraps the probe already in the context, and checkoutInternal
			// tests for this type before it records each object.
			ctx.setProbe(new CheckoutProbe(ctx.getProbe()));
			ctx.setNoHTML(FcsServlet.getParamBoolean(req, "nohtml", false));

			// The ticket's constructor checks expiry and replay, and registers the locations.
			JobTicket ticket = new JobTicket(FcsServlet.getParam(req, "jobTicket", null), ctx);
			// The probe's size is the ticket's total byte count, set before any byte is sent.
			ctx.getProbe().setSize(ticket.getTotalTransferBytes());
			List<CheckoutData> list = ticket.getRequests(CheckoutData.class);

			// More than one request asks the handler for a multi-file response; the attachment
			// parameter defaults to false.
			out = HttpOutputStreamSourceHandler.getHandler(req, resp, ctx, list.size() > 1, FcsServlet.getParamBoolean(req, "attachment", false));
			// A zip entry has no room for a checksum footer.
			if (out instanceof ZipOutputStreamSourceHandler) {
				ctx.setNetworkChecksum(false);
				resp.setHeader("networkcheckoutchecksum", "false");
			}
			checkoutInternal(list.iterator(), ctx, out);
			// finish runs only after every file has been written; an exception before it goes to
			// onError instead.
			out.finish();
			return null;
		} catch (Exception e) {
			// out is still null when parsing the parameters or the ticket fails, so onError is
			// skipped then.
			if (out != null)
				out.onError();
			if (e instanceof FcsException)
				throw (FcsException) e;
			throw new FcsException(e);
		}
	}

	/**
	 * Writes each file into the next stream of the sink, in the order of the requests, and returns
	 * the number of bytes written.
	 */
	public static long checkoutInternal(Iterator<CheckoutData> it, FcsContext ctx, OutputStreamSource sink) throws FcsException {
		try {
			// The requests are copied into a list so that the i-th item can be matched by index
			// with its request's warn-only flag; this pairing relies on the controller yielding
			// one item per request, in order.
			List<CheckoutData> list = new ArrayList<CheckoutData>();
			while (it.hasNext())
				list.add(it.next());
			FcsItemController items = new FcsItemController(ctx, list.iterator());
			long total = 0;
			int i = 0;
			while (items.hasNext()) {
				Item item = items.next();
				item.dBchecksumWarnOnly(list.get(i++).getDBChecksumWarnOnly());
				ctx.setCurrent(item);
				// An override that FcsResources.isNull treats as missing falls back to the stored
				// file name, which also names the stream and the log messages.
				String name = FcsResources.isNull(item.getFileNameOverride()) ? item.getFileName() : item.getFileNameOverride();
				// The second argument tells the sink whether another stream will follow this one.
				OutputStream os = sink.getNextOutputStream(name, items.hasNext());
				long n = FcsTransportUtil.transport(item.getInputStream(), os, items);
				// The file's stream is closed before the item's size and checksum checks run, so
				// any failure below is raised after that file's bytes were handed to the sink.
				os.close();
				item.transportDone();
				item.validateTransferedSize(n);

				String computed = item.getDBCheckSumFromInputStream();
				String expected = item.getDBCheckSum();
				// A mismatch counts only when a checksum was computed from the stream and one is
				// stored; case is ignored, so AB12 and ab12 match. With warn-only set it is logged
				// at level 3 and the loop goes on, otherwise the whole checkout fails.
				if (computed != null && !FcsResources.isNull(expected) && !computed.equalsIgnoreCase(expected)) {
					String msg = "Checksum error on " + name + ": expected " + expected + ", computed " + computed;
					if (item.isDBChecksumWarnOnly())
						Logger.log(ctx, msg, 3);
					else
						throw new FcsException(msg);
				}
				if (ctx.getProbe() instanceof CheckoutProbe) {
					// The probe gets a copy of the item's extra info, or an empty map when the
					// item has none, so the item's own map is never passed to it.
					HashMap<String, String> info = item.getAdditionalinfo() == null ? new HashMap<String, String>() : new HashMap<String, String>(item.getAdditionalinfo());
					((CheckoutProbe) ctx.getProbe()).addCheckoutObjects(info, name, n);
				}
				// The running total adds the byte count of every file, so three files of 10, 20
				// and 5 bytes return 35.
				total += n;
			}
			return total;
		} catch (FcsException e) {
			throw e;
		} catch (Exception e) {
			throw new FcsException(e);
		}
	}
}
