/*
 * Runs one indexing pass over a root path. It first collects the stores to index: the root itself
 * when the shared index is a store, or else the list the index returns for the root. It then
 * submits one FcsIndexSubGenRunImpl per store to a new thread pool and waits for all of them to
 * finish. The same FcsIndexGen object is handed to every store task. Any failure is caught and
 * logged rather than thrown.
 */
package com.calnera.fcs.tools;

import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FcsIndexGenRunImpl implements Runnable {
	@Override
	public void run() {
		
				File rootFile = new File(this.rootPath);
				List<String> storestList = new ArrayList<String>();
				
				// An interrupted thread skips the whole root and only logs, so no store task is
				// ever queued.
				if (!Thread.currentThread().isInterrupted()){

					Logger.log("START Sub Index task for path " + rootFile, 2);

					try {

						if (index.isStore) {
							// Root itself is the single store to index
							storestList = new ArrayList<String>();
							storestList.add(rootPath);
						} else {
							// Get the list of stores under the root
							storestList = index.getStoreList(rootFile);
						}
						
						ExecutorService executor = null;
						// Pool size: PARAL with "s3" uses index.nbThrd threads, PARAL with any
						// other protocol uses one, and SYSTEM uses the configured indexGenThreads
						// value, default 1. Example: PARAL, "s3", nbThrd 4 gives 4 threads.
						if (index.subIndexParal.equals(FcsIndexGen.SubIndexParalType.PARAL)) {
								// In the case of s3 we can consider parallel
							if (index.protocol.equals("s3")) {
				            	executor = Executors.newFixedThreadPool(index.nbThrd);
							}
							else
							{
								// Other protocols run with a single thread
								executor = Executors.newFixedThreadPool(1);
							}
						} else {
							executor = Executors.newFixedThreadPool(FcsResources.get("ematrix.fcs.indexGenThreads", 1));
						}
						// For each sub directories call runnable to create the sub index
						for (String store : storestList) {
							// The task constructor resolves the store's protocol, so a failure
							// here lands in the Throwable catch below.
							executor.execute(new FcsIndexSubGenRunImpl(index, store));
						}
						// shutdown refuses new tasks but lets queued stores finish, and
						// awaitTermination blocks until they do, so the END log follows every sub
						// index.
						executor.shutdown();
						try {
							if(!executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS)) {
								Logger.log("FcsIndexGen, subindex generation timed out for root path " + rootPath, 3);
								executor.shutdownNow();
							}
						} catch (InterruptedException e) {
							// On interrupt, cancels the remaining stores, restores the interrupt
							// flag for the caller and returns without the END log.
							executor.shutdownNow();
							Thread.currentThread().interrupt();
							Logger.log("Sub Index generation interrupted for " + rootFile, 4);
							return;
						}
						Logger.log("END   Sub Index task for path  " + rootFile, 2);
					}
					catch(Throwable e)
					{
						Logger.log("Sub Index task for path  " + rootFile + " can not be added or executed", 4);
						Logger.log(e);
					}
				}
				else
				{
					Logger.log("Sub Index generation failed for " + rootFile + " thread is interrupted.", 4);
				}
	}
	
	public FcsIndexGenRunImpl(FcsIndexGen fcsIndex, String rootPath) {
		this.index = fcsIndex;
		this.rootPath = rootPath;
	}



	private FcsIndexGen index = null;
	private String rootPath = null;

}
