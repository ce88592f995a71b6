/*
 * Exposes an Item's content as an InputStream filled by another thread. run copies each chunk read
 * from the item into a deque and notifies, while read takes chunks from the front, waiting while
 * the deque is empty. run must be started on its own thread, or read waits indefinitely; when the
 * item ends or fails it sets endThread, after which read returns -1 or throws the recorded
 * exception.
 */
package com.calnera.fcs.fcs;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedDeque;

public class InOutAsyncItemStream extends InputStream implements Runnable
{
	
	private ConcurrentLinkedDeque<byte[]> listBufs = new ConcurrentLinkedDeque<byte[]>();
	private Item item;
	private IOException exception; 
	
	public InOutAsyncItemStream(Item item) {
		this.item = item;
	}

	@Override
	public int read() throws IOException {
		byte[] buf = new byte[1];
		int res = read(buf);
		if (res <= 0) return res;
		return buf[0] & 0xFF;
	}
	
	@Override
	public int read(byte b[], int off, int len) throws IOException
	{
		byte[] tmpBuf = null;
		
		synchronized(this) {
			tmpBuf = listBufs.pollFirst();
			// Waits in one-second slices, rechecking the deque, until a chunk arrives or the
			// producer finishes.
			while  (tmpBuf == null && endThread == false) {
				try {
					wait(1000);
				}
				catch (InterruptedException ex) {
					throw new IOException(ex);
				}
				tmpBuf = listBufs.pollFirst();
			}
		}
		
		if (exception != null) throw exception;
		if (tmpBuf == null && endThread == true) return -1;
				
		// Put back what does not fit into the caller's buffer
		if (tmpBuf.length > len) {
			byte[] remaining = new byte[tmpBuf.length - len];
			System.arraycopy(tmpBuf, len, remaining, 0, tmpBuf.length - len);
			listBufs.addFirst(remaining);
		}
		else len = tmpBuf.length;
		System.arraycopy(tmpBuf, 0, b, off, len);
		return len;
	}

	private boolean endThread=false;
	
	public void run() {
		try (InputStream is = item._getInputStream())
		{
			byte[] tmpBuf = new byte[8192];
			int tmpLen = 0;
			while (  (tmpLen = is.read(tmpBuf)) > 0) {
				byte[] item = new byte[tmpLen];  
				System.arraycopy(tmpBuf,0,item,0,tmpLen);
				synchronized (this) {
					listBufs.addLast(item);
					notify();
				}
			}
			is.close();
		}
		catch (Throwable ex) {
			exception = new IOException(ex);
		}
		synchronized (this) {
			endThread = true;
			notify();
		}
	}
	
};
