package com.calnera.fcs.fcs;

import com.calnera.fcs.common.CompareFileData;
import com.calnera.fcs.common.CompareFileResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Compare the contents of files and group the identical ones
 *
 */
public class CompareFile {

	/**
	 * Compare files
	 * 
	 * @param context
	 *            the {@link FcsContext}
	 * @param ticket
	 *            a ASCII code of a {@link JobTicket}
	 * @return a {@link JobReceipt} holding, for each file, the number of its group of identical files
	 * @throws FcsException
	 */
	static public JobReceipt<CompareFileResponse> CompareFileInternal(
			FcsContext context, String ticket) throws FcsException {

		// Groups requests by byte-for-byte content and answers, for each request in its original
		// order, the number of the group it fell into.
		InputStream panic = null;
		try {
			final JobTicket jo = new JobTicket(ticket, context);
			final JobReceipt<CompareFileResponse> r = new JobReceipt<CompareFileResponse>(
					jo, context);

			final List<CompareFileData> requests = jo
					.getRequests(CompareFileData.class);

			// Each bucket holds items with identical content; only its first element is read when
			// a new item is compared against it.
			final List<List<ItemWithId>> buckets = new ArrayList<List<ItemWithId>>();

			// Populate input fifo
			final LinkedList<ItemWithId> fifo = new LinkedList<ItemWithId>();
			int i = 0;
			for (final CompareFileData cfd : requests) {
				final Item item = Item.getItem(cfd, cfd.getHashName(), context);
				final ItemWithId iwi = new ItemWithId();
				iwi.item = item;
				// The id is the index in requests, so result[id] keeps the responses in request
				// order.
				iwi.id = i++;
				fifo.add(iwi);
			}

			// Move first element of the fifo to the buckets
			List<ItemWithId> topBucket = new ArrayList<ItemWithId>();
			// At least one request is expected here, since the first item seeds the first bucket.
			topBucket.add(fifo.removeFirst());
			buckets.add(topBucket);

			// While fifo not empty , identify bucket or create a new one
			while (!fifo.isEmpty()) {
				boolean matchBucket = false;
				final ItemWithId iwi = fifo.removeFirst();
				// Buckets are tried in creation order and the first match wins, so n distinct
				// files cost about n*n/2 full comparisons.
				for (final List<ItemWithId> b : buckets) {
					topBucket = b;
					// Both streams are opened anew for every comparison because isEqual reads them
					// to the end and closes them.
					final InputStream bIs = topBucket.get(0).item
							.getInputStream();
					final InputStream iwiIs = iwi.item.getInputStream();
					if (isEqual(bIs, iwiIs)) {
						topBucket.add(iwi);
						matchBucket = true;
						break;
					}
				}
				if (!matchBucket) {
					final List<ItemWithId> b = new ArrayList<ItemWithId>();
					b.add(iwi);
					buckets.add(b);
				}
			}

			// Prepare results
			final int[] result = new int[requests.size()];
			// Groups are numbered from 0 in creation order, so the first request always gets 0;
			// contents A, B, A give 0, 1, 0.
			int bucketNumber = 0;
			for (final List<ItemWithId> b : buckets) {
				for (final ItemWithId iwi : b) {
					result[iwi.id] = bucketNumber;
				}
				++bucketNumber;
			}

			// Populate results
			for (final int ii : result) {
				final Integer Ii = ii;
				r.addResponse(new CompareFileResponse(Ii.intValue()));
			}

			return r;

		} catch (final IOException e) {
			throw new FcsException(e);
		}
	}

	/**
	 * True only if both streams hold the same bytes and the same length; both streams are closed
	 * on every path.
	 */
	private static boolean isEqual(InputStream i1, InputStream i2) throws IOException  {
		final byte[] b1 = new byte[128*1024];
		final byte[] b2 = new byte[128*1024];
		int l = 0;
		DataInputStream d= null;
		try {
			d=new DataInputStream(i2);
		
			while ((l = i1.read(b1)) > 0) {
				try {
					// readFully waits for exactly l bytes, so the two streams may deliver their
					// data in differently sized chunks.
					d.readFully(b2,0,l);
				} catch (EOFException e) {
					// second stream is shorter
					return false;
				}
				for (int k=0; k<l; ++k) {
					if (b1[k]!=b2[k]) {
						return false;
					}
				}
			}
			// equal only if the second stream is exhausted too
			return d.read() < 0;
		}
		finally{
			i1.close();
			d.close();
		}
	}

	static class ItemWithId {
		Item item;
		int id;
	}

}
