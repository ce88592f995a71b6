package com.calnera.fcs.tools;

import com.calnera.fcs.common.EmptyResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.IndexGenData;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.fcs.fcs.IndexTreeItf;
import com.calnera.fcs.fcs.Location;
import com.calnera.fcs.fcs.Protocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Specialization of the FcsIndexGen class wired to ticket architecture
 *
 */

public class FcsIndexGenTicket extends FcsIndexGen implements Runnable {
	
	// protocol and location wired to the current ticket
	private Protocol protocolObj = null;
	private Location loc = null;
	private FcsContext fcsContext = null;

	// Working directory used for the index files of the current ticket
	protected String fIndexRootPath = null;
	
	/**
	 * 
	 * @param loc The location wired to the ticket
	 * @param subIndexParal The subindex parallelization mode
	 * @param context The FCS context
	 * @param nbThreads Number of threads used for subindexes generation
	 * @throws Exception
	 */
	public FcsIndexGenTicket(Location loc, SubIndexParalType subIndexParal, FcsContext context, int nbThreads) throws Exception {
		
		// This generator always treats the location root as one store. subIndexList and prefixList
		// start empty and are filled by run.
		this.fcsContext = context;
		this.subIndexList = new ArrayList<String>();
		this.prefixList = new ArrayList<String>();
		this.isStore = true;
		
		this.subIndexParal = subIndexParal;
		
		// Initialize the protocol and location parameters

		this.root = loc.getPath();
		this.loc = loc;
		this.protocolObj = context.getProtocol(loc);
		this.protocol = loc.getProtocol();
		// Get the number of threads
		this.nbThrd = (nbThreads > 0) ? nbThreads : 1;
		
		// Define the fIndexRootPath to be used as working directory
		if (loc.getProtocol().equals("s3")) {
			// Use of temporary directory to avoid to keep store structure on remote server
			fIndexRootPath = System.getProperty("java.io.tmpdir");
		} else {
			// Other protocol use local, so direct access, to the real directory
			fIndexRootPath = this.root;
		}
		
		// The working directory is assigned before these checks. For non-s3 it equals root, so an
		// empty root is reported by the first check.
		if (this.root == null || this.root.isEmpty()) {
			throw new Exception("FcsIndexGen: root directory is null or empty");
		}
		
		// The working directory must be defined
		if (fIndexRootPath == null || fIndexRootPath.isEmpty()) {
			throw new Exception("FcsIndexGen: fIndexRootPath directory is null or empty");
		}
		
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calnera.fcs.tools.FcsIndexGen#getDirIndex(java.lang.String)
	 */
	@Override
	public File getDirIndex(String store) throws Exception {
		File dirIndexFile = null;
		
		// With Location ticket, path from full path to avoid recalculation of the location using the path and the protocol
		if ((new File(store).exists()) ) {
			dirIndexFile = new File(store);
		} else {
			dirIndexFile = new File(this.fIndexRootPath,store);
		}
		
		return dirIndexFile;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calnera.fcs.tools.FcsIndexGen#getTmpIndex(java.lang.String)
	 */
	@Override
	public File getTmpIndex(String store) throws Exception {
		File tmpIndexFile = null;
		// Same resolution rule as getDirIndex; the file is tmp_index.xml in that directory.
		if ((new File(store).exists()) ) {
			tmpIndexFile = new File(new File(store), "tmp_index.xml");
		} else {
			File dir = new File(this.fIndexRootPath,store);
			tmpIndexFile = new File(dir, "tmp_index.xml");

		}

		return tmpIndexFile;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.calnera.fcs.tools.FcsIndexGen#getSubIndex(java.lang.String)
	 */
	@Override
	public File getSubIndex(String store) throws Exception  {
		File subIndexFile = null;
		// Same resolution rule as getDirIndex; the final file is sub_index.xml in that directory.
		if ((new File(store).exists()) ) {
			subIndexFile = new File(new File(store), "sub_index.xml");
		} else {
			File dir = new File(this.fIndexRootPath,store);
			subIndexFile = new File(dir, "sub_index.xml");
		}
		return subIndexFile;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calnera.fcs.tools.FcsIndexGen#getLocation(java.lang.String, java.lang.String)
	 */
	@Override
	public Location getLocation(String store, String root) throws Exception {
		// store and root are ignored: every store of this generator uses the ticket's location.
		return this.loc;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calnera.fcs.tools.FcsIndexGen#getContext()
	 */
	@Override
	public FcsContext getContext() throws Exception {
		return this.fcsContext;
	}

	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		long total_start = System.currentTimeMillis();

		OutputStream dirIndexOutputStream = null;
		
		try {
			
			File rootFile = new File(this.root);
			
			// PARAL: only the direct subdirectories of root, listed through the protocol's index
			// tree, become sub indexes, recorded by name only.
			if(this.subIndexParal == SubIndexParalType.PARAL) {
				// Get list of sub directories of the root
				Iterator<?> it = protocolObj.getIndexTree().listFiles(rootFile.getPath());
				while(it.hasNext()) {
					IndexTreeItf.FileObjectIndex fo = (IndexTreeItf.FileObjectIndex) it.next();
					// Keep directories only
					if (fo.isDirectory()) {
						subIndexList.add(fo.getFile().getName());
						Logger.log("FcsIndexGen: subindex list construction added path " + fo.getFile().getName(), 1);
					}
				}
			}
			else if (this.subIndexParal == SubIndexParalType.SYSTEM) {

				// SYSTEM: only first-level directories mounted on a different file store than root
				// are added. If root is not a readable directory, listFiles returns null and the
				// loop throws into the catch below.
				FileStore fileStore = Files.getFileStore(Paths.get(this.root));
				
				for (File file : rootFile.listFiles()) {
					if (file.isDirectory()) {
						if (!fileStore.equals( Files.getFileStore(Paths.get(this.root,file.getName())))) {
							// Prefix list contains the name of store depth 0 which are belonging to different filesystem.
							// Their content is in sub stores handle by subIndexlist construction method!
							subIndexList.add(file.getName());
							prefixList.add(file.getName());
							Logger.log("FcsIndexGen: subindex and prefix list construction added path " + file.getName(), 1);
						}
					}
				}
			}

			// launch encapsulated method to create the sub indexes threads
			subindexGeneration(this.nbThrd);
			
			// join subindexes method
			if (loc.getProtocol().equals("s3")) {
				// On s3, store_index.xml is written through the protocol. Other protocols write it
				// directly into the location path.
				dirIndexOutputStream = protocolObj.getFixedOutputStream("store_index.xml");
			} else {
				dirIndexOutputStream = new FileOutputStream(new File(loc.getPath(), "store_index.xml"));
			}
			try {
				indexConsolidation(total_start, this.root, dirIndexOutputStream);
			} finally {
				dirIndexOutputStream.close();
			}
			
		} catch (Exception e) {
				// Duration is in milliseconds.
				Logger.log("FcsIndexGen failed, total operation duration:  " + ((System.currentTimeMillis() - total_start)), 4);
				Logger.log(e);
		} finally {

			try {
				if (dirIndexOutputStream != null) {
					dirIndexOutputStream.close();
				}
				fcsContext.disposeProtocol();
			} catch (IOException e1) {
				Logger.log(e1);
			}
			
			// Waiters on this class's monitor are woken whether generation succeeded or failed.
			// The monitor is the runtime class object.
			synchronized (this.getClass()) {
				this.getClass().notifyAll();
			}
		}
	}
	

	/**
	 * Static method used to launch a new process GenIndexFile 
	 * 
	 * Thread is injected into the executor and will be run asynchronously
	 * 
	 * @param context
	 * @param ticketPath
	 * @return
	 * @throws FcsException
	 */

	public static JobReceipt<EmptyResponse> processGenIndexFile(FcsContext context, String ticketPath) throws FcsException
	{

		JobReceipt<EmptyResponse> jr = null;
		FcsIndexGenTicket globalIndex = null;
		FcsIndexGen.SubIndexParalType paralmode = null;

		try {

			JobTicket ticket = new JobTicket(ticketPath, context);
			jr = new JobReceipt<EmptyResponse>(ticket, context);
			
			for (IndexGenData infos : ticket.getRequests(IndexGenData.class)) {
				// A true paralMode selects PARAL; anything else selects SYSTEM.
				paralmode = infos.getParalMode() ? SubIndexParalType.PARAL : SubIndexParalType.SYSTEM ;
				Location loc = context.getLocation(infos.getLocationName());
				// The job runs after the request has ended and its context is disposed, so it gets a
				// context of its own.
				FcsContext indexContext = new FcsContext();
				indexContext.addLocation(loc);
				
				// The constructor turns a thread count of zero or less into 1.
				globalIndex = new FcsIndexGenTicket(loc, paralmode, indexContext, (int) infos.getNbThrd());
				// Each request runs asynchronously on the shared executor, so the receipt is
				// returned before the indexes are built.
				FcsIndexGen.executor.execute(globalIndex);

			}
		} catch (Exception e) {
			// Requests already submitted before a failure keep running.
			throw new FcsException(e);
		}

		return jr;
	}


}
