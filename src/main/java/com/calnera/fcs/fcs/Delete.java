/*
 * Deletes stored files named in a job ticket, either at once on a shared thread pool or after a
 * delay. deleteInternal builds a Delete runnable for the requests and either submits it to the
 * pool or appends it to a shared list; a daemon DeleteLoop thread periodically moves list entries
 * older than the maximum ticket age onto the pool. initpool must run first, since both paths use
 * the pool it creates. Each run builds its own FcsContext and calls doit, which skips files whose
 * recorded size or modification date disagrees with storage.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.DeleteData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.RequestData;
import com.calnera.fcs.common.RequestResponse;
import com.calnera.fcs.fcs.probe.Probe;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Delete files from the proper location, immediately or delayed
 *
 */
public class Delete implements Runnable {

	/**
	 * Tolerance in milliseconds between the recorded and the stored modification date.
	 */
	private final static Long TWO_HOURS = Long.valueOf(2*60*60*1000);
	private List<DeleteData> deleteDatas;
	private Location loc;
	protected long ts;
	private String user;
	private String tenant;

	/**
	 * Sleep in milliseconds between two passes of DeleteLoop.
	 */
	public static int delete_loop_wait = 60000;
	private static ThreadPoolExecutor deletepool = null;
	private static Thread mainloop = null;
	/**
	 * Delayed deletes in arrival order; every access is synchronized on the list itself because
	 * deleteInternal and DeleteLoop touch it from different threads.
	 */
	private static  LinkedList<Delete> list = new LinkedList<Delete>();

	static public void initpool() {
		final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		// With an unbounded queue the executor never grows past its 10 core threads;
		// allowCoreThreadTimeOut lets idle workers end after 1000 ms.
		deletepool = new ThreadPoolExecutor(10, 20, 1000,
	            TimeUnit.MILLISECONDS, queue);
		deletepool.allowCoreThreadTimeOut(true);
		deletepool.setThreadFactory(
			    new ThreadFactory() {
			        private final AtomicInteger threadNumber = new AtomicInteger(1);
			        public Thread newThread(Runnable r) {
			            final Thread t = new Thread(r);
			            // Daemon workers and loop thread do not keep the JVM alive at exit.
			            t.setDaemon(true);
			            t.setName("DeletePoolWorker-" + threadNumber.getAndIncrement());
			            return t;
			        }
			    }
		);

		mainloop = new Thread(new DeleteLoop());
		mainloop.setDaemon(true);
		mainloop.setName("DeleteLoop");
		mainloop.start();
	}

	/**
	 * Interrupting the loop thread wakes it from sleep; because the pool is already shut down, the
	 * loop exits without logging the interruption.
	 */
	static public void shutdown(){
		if(deletepool!=null) {
			deletepool.shutdownNow();
		}
		if(mainloop!=null) {
			mainloop.interrupt();
		}
	}

	/**
	 * Delete file
	 * 
	 * @param context
	 *            the {@link FcsContext}
	 * @param ticket
	 *            a ASCII code of a {@link JobTicket}
	 * @return always null
	 * @throws FcsException
	 */
	static public JobReceipt<RequestResponse> deleteInternal(FcsContext context, String ticket) throws FcsException {
		final JobTicket jo = new JobTicket(ticket, context);
		// The method returns null on every path; the receipt variable is only a typed null.
		final JobReceipt<RequestResponse> void_ = null;

		final List<DeleteData> requests = jo.getRequests(DeleteData.class);
		if (requests.isEmpty()) {	
			return void_;
		}
		// Location and force flag come from the first request and apply to the whole batch.
		final Location loc = context.getLocation((RequestData) requests.get(0));
		final boolean force = requests.get(0).isForce();

		// With file deletion disabled the requests are dropped and nothing is scheduled.
		if (FcsResources.get("ematrix.fcs.delete.file", true)) {
			final Delete d = new Delete(requests, loc, context.getTenant(),context.getUserName());
			// Immediate deletion happens when the first request forces it, when delay is disabled,
			// or when the delayed-delete flag is set and the location uses the "file" protocol;
			// any other case is queued.
			if (force || FcsResources.get("ematrix.fcs.disable_delay_delete",false) || (FcsResources.get("ematrix.fcs.delayed.delete.file",false) && loc.getProtocol().equals("file")) ) {
				deletepool.execute(d);
			}
			else {
				synchronized (list) {
					list.addLast(d);
				}
			}
		}

		return null;
	}

	/**
	 * Runs on the caller's thread and handles each request independently; missing items are
	 * skipped silently.
	 */
	static public void doit(List<DeleteData> requests, FcsContext ctx) throws FcsException {
		for (final DeleteData requ : requests) {
			final Item item = Item.getItem(requ, requ.getHashName(), ctx);
			if (!item.exists()) {
				continue;
			}
			final Long recordedsize = requ.getSize();
			final Long recordedmodtime = requ.getModDate();
			final FCSStreamFilter filter = ctx.getLocation(requ.getLocationName()).getFilter(); 
			final Long realsize = item.getSize();
			final Long realmodtime = item.getStorageLastModified();
			// A size mismatch blocks deletion only when the location has no stream filter, since a
			// filter can make stored size differ; a date gap over two hours, e.g. 7,300,000 ms,
			// blocks it in any case.
			if ( (recordedsize != null && !recordedsize.equals(realsize) && filter==null) || (recordedmodtime!=null && Math.abs((recordedmodtime-realmodtime))>TWO_HOURS)) {
				if (recordedsize != null && !recordedsize.equals(realsize)) {
					Logger .log("File: "+ item .getHashName() +
							" not deleted because DB and File size are different. DB size = "+ recordedsize +"B. File size = "+realsize+"B." ,
							3);
				}
				if (recordedmodtime != null && (Math.abs((recordedmodtime-realmodtime))>TWO_HOURS) && !requ.isForce()) {
					Logger .log("File: "+ item .getHashName() +
							" not deleted because DB and File modification date are different. DB mod date = "+ recordedmodtime +". File mod date = "+realmodtime+"ms." ,
							3);
				}
				continue;
			}

			// Force, purge and checksum from the request are passed through to the item's removal,
			// and the deletion is logged afterwards.
			item.remove(requ.isForce(), requ.isPurge(), requ.getChecksum());
			Logger.logFileDelete(ctx,ctx.getUserName(),requ,FcsResources.get("ematrix.fcs.delete.file", true));
		}

	}

	public Delete(List<DeleteData> deleteDatas, Location loc, String tenant, String user) {
		this.deleteDatas = deleteDatas;
		this.loc = loc;
		// Timestamp used by DeleteLoop to decide when a queued delete is old enough to run.
		this.ts = System.currentTimeMillis();
		this.user=user;
		this.tenant=tenant;
	}

	public void run() {
		Probe.Status stat = Probe.Status.S_FALSE;
		try {
			// A fresh context is needed because the request's own context is gone when this runs
			// later; it receives the user, tenant and the single location.
			final FcsContext ctx = new FcsContext();
			ctx.setUserName(this.user);
			ctx.getProbe().setVerb("DelayedDelete");
			ctx.getProbe().setTenant(this.tenant);
			ctx.getProbe().setUser(this.user);
			ctx.getProbe().setNbFile(deleteDatas.size());
			ctx.addLocation(loc);
			try {
				doit(deleteDatas,ctx);
				stat = Probe.Status.S_OK;
			}
			finally {
				// The probe is closed with S_OK only when doit returned normally; otherwise it
				// keeps S_FALSE.
				ctx.dispose(stat);
			}
		}
		catch (FcsException fcse) {
		}
		catch (Exception e) {
			Logger.log(e);
		}
	}

	private static class DeleteLoop implements Runnable {

		@Override
		public void run() {
			while(true) {
				Logger.log("DeleteLoop with "+list.size()+ " element(s)");
				// move old items to the delete pool
				try {
					// Drains the head of the list while entries are old enough; the first younger
					// entry is put back at the head and the pass ends. E.g. with a maximum ticket
					// age of 600, an entry created at time T is submitted once now exceeds T +
					// 600,000 ms.
					while(true) {
						Delete d;
						synchronized (list) {
							d = list.pollFirst();
						}
						if(d!=null) {
							if (d.ts<System.currentTimeMillis()-FcsResources.getMaxTicketAge()*1000)
								deletepool.execute(d);
							else {
								synchronized (list) {
									list.addFirst(d);
								}
								break;
							}
						} else break;
					}
				} catch (RejectedExecutionException e) {
					// A rejected submission ends this pass only; the loop still sleeps and retries
					// later.
					Logger.log(e);
				}
				
				try {
					Thread.sleep(delete_loop_wait);
				} catch (InterruptedException e) {
					if(!deletepool.isShutdown())
						Logger.log(e);
					break;
				}
			}
		}
	}

}
