/*
 * Iterates the checkout items built from CheckoutData. When async checkout is on and there are at
 * least two items, it starts reading upcoming items early through callInputStream while their
 * total size fits in the async buffer size. curSize tracks the bytes counted as buffered:
 * prefetches add to it, update(read) subtracts the bytes read and retries prefetching, and next
 * adds the size of an item reached without a prefetch.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.FcsTransportUtil;
import com.calnera.fcs.common.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FcsItemController implements Iterator<Item>, FcsTransportUtil{
	
	private List<Item> _items = null;
	private FcsContext fcsContext;
	private long curSize = 0;
	private int prefetchIndex = 0;
	private int iteratorIndex = 0;
	private long prefetchBufferSize = FcsResources.getAsyncCheckoutBufferSize();
	public boolean isPrefetchOn = FcsResources.isAsyncCheckout();
	
	FcsItemController(FcsContext fcsContext, Iterator<CheckoutData> it) throws Exception {
		this.fcsContext = fcsContext;
		_items = new ArrayList<Item>();
		while(it.hasNext()) {
			Item ip = Item.getItem(it.next(), fcsContext);
			_items.add(ip);
		}
		update(0);
	}

	@Override
	public void update(int read) throws FcsException {
		if (isPrefetchOn && _items.size() > 1) {
			curSize -= read;
			long nextItemsize = 0;
			while ( prefetchIndex < _items.size()) {
				nextItemsize = _items.get(prefetchIndex).getSize();
				Logger.log("Async", fcsContext, "Size of next item: " + nextItemsize + ", Current Size bufferized :" + curSize +", Prefetch buffer size: "+ prefetchBufferSize, 0);
				// Stops at the first item that does not fit. With a buffer of 100 and sizes 40, 50
				// and 30, the first two are prefetched (curSize 90), and the third waits until
				// update(40) brings curSize down to 50.
				if (prefetchBufferSize < (nextItemsize + curSize)) {
					return;
				}
				Logger.log("Async", fcsContext, "Prefetching next item");
				_items.get(prefetchIndex).callInputStream();
				prefetchIndex++;
				curSize += nextItemsize;
			}
		}
	}
	
	
	@Override
	public boolean hasNext() {
		return iteratorIndex < _items.size();
	}

	@Override
	public Item next() {
		Item item = _items.get(iteratorIndex++);
		if (isPrefetchOn && iteratorIndex > prefetchIndex) {
			prefetchIndex = iteratorIndex;
			curSize += item.getSize();
		}
		return item;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove");
	}

}
