/*
 * Builds the sub index XML for one store. The constructor resolves the store's protocol. run then
 * writes a subindex element into tmp_index.xml by having listFileDir walk the protocol's index
 * tree, and finally moves that file over sub_index.xml. The date, nbdir and nbfile fields are
 * shared by run and the recursive listFileDir to log throughput. Each store gets its own instance,
 * so these counters describe only that store.
 */
package com.calnera.fcs.tools;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.fcs.IndexTreeItf;
import com.calnera.fcs.fcs.Protocol;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

public class FcsIndexSubGenRunImpl implements Runnable {

	private FcsIndexGen index = null;

	private Protocol protocol = null;
	private String store = null;
	/**
	 * Start, in ms, of the current statistics window. run sets it before listing, and it is reset
	 * whenever a STAT line is logged.
	 */
	private long date;
	private int nbdir = 0;
	private int nbfile = 0;

	public FcsIndexSubGenRunImpl(FcsIndexGen index, String store) throws FcsException, Exception {
		this.index = index;
		this.store = store;
		this.protocol = Protocol.getProtocol(index.getContext(), index.getLocation(store, this.index.root));
		nbdir = 0;
		nbfile = 0;
	}
	
	/**
	 * Walks depth-first. Each directory whose name is not an index prefix becomes a dir element
	 * that wraps its children, and prefix directories are skipped entirely. Each file becomes a
	 * self-closing element with name, size and modification date. A null iterator writes nothing.
	 */
	public void listFileDir(String dirStr, Writer writer, IndexTreeItf indexTree) throws Exception {
		
		String xmlTag = null;
		String name = null;
		IndexTreeItf.FileObjectIndex fo = null;
		Iterator<?> it = indexTree.listFiles(new File(dirStr).getPath());
		if (it != null) {
			while(it.hasNext()) {
				fo= (IndexTreeItf.FileObjectIndex) it.next();
				name = fo.getFile().getName();

				if (fo.isDirectory() && (!index.isPrefix(name))) {
					xmlTag = "<dir name=\"" + FcsIndexGen.escapeAttr(name) + "\">\n";
					writer.write(xmlTag);
					listFileDir(fo.getFile().getPath(), writer, indexTree);
					writer.write("</dir>\n");
					// Counted after the recursion returns, so nested directories are counted
					// first.
					nbdir +=1;
				} else if (!fo.isDirectory()) {
					xmlTag = "<file name=\"" + FcsIndexGen.escapeAttr(name) + "\" ";
					writer.write(xmlTag);
					xmlTag = "size=\"" + fo.getSize() + "\" ";
					writer.write(xmlTag);
					xmlTag = "date=\"" + fo.getModDate() + "\" />\n";
					writer.write(xmlTag);
					nbfile +=1;
				}
			}
		}
		// Logs a rate once the window passes 600000 ms. Example: 120000 files in 600001 ms gives
		// 120000000/600001 = 199 File/s, using integer division.
		long stop = System.currentTimeMillis()-date;
		if (stop > 600000 ) {
			Logger.log("STAT for path " + this.store + " " + nbfile*1000/stop + " File/s " + nbdir*1000/stop + " Dir/s ", 2);
			date = System.currentTimeMillis();
			nbdir = 0;
			nbfile = 0;
		}
			
	}
	
	@Override
	public void run() {
		
		if (!Thread.currentThread().isInterrupted()){
			
			try{
				
				File dirIndex = null;
				
				// For s3 the store directory sits under the local working directory and must exist
				// before the temp file is written. If it can't be created, the writer below fails
				// into the outer catch.
				if (index.protocol.equals("s3")) {
					// We must use a tmp directory to build the index
					dirIndex = index.getDirIndex(this.store);				
					try {
						Files.createDirectories(Paths.get(dirIndex.getPath()));
					} catch (IOException e)
					{
						Logger.log("Sub Index generation, issue: temp store directory can't be created for " + store, 4);
						Logger.log(e);
					}
				}
				
				File subIndex = index.getSubIndex(this.store);
				File tmpIndex = index.getTmpIndex(this.store);
				
				// try-with-resources closes the index tree even when listing fails. init receives
				// the temp file's directory.
				try (IndexTreeItf indexTree = protocol.getIndexTree()) {
					indexTree.init(this.store, tmpIndex.getParentFile());
					
					Logger.log("START Sub Index generation for path " + this.store, 2);
					
					// Header info
					Writer writer = new BufferedWriter(new FileWriter(tmpIndex.getPath()));
					// The creation time in ms written here is what FcsIndexTreeHandler later reads
					// to judge the index's age.
					String xmlTag = "<subindex name=\"" + FcsIndexGen.escapeAttr(new File(this.store).getName()) + "\" creation=\"" + System.currentTimeMillis() + "\">\n";
					writer.write(xmlTag);
					
					Logger.log("Subindex gen, store    variable : " + this.store, 1);
					Logger.log("Subindex gen, subindex variable : " + subIndex, 1);
					Logger.log("Subindex gen, tmpindex variable : " + tmpIndex, 1);
					
					date = System.currentTimeMillis();
					// Generate body as set of files
					listFileDir(this.store, writer, indexTree);
					
					// Footer
					xmlTag = "</subindex>\n";
					writer.write(xmlTag);

					// Closing flushes the buffer, so the move below never publishes a partly
					// written file.
					writer.close();
					
					if (tmpIndex.exists()) {
						// rename the tmp file into the definitive file name
						Files.move(tmpIndex.toPath(), subIndex.toPath(), StandardCopyOption.REPLACE_EXISTING);
						
					}
					else{
						throw new Exception("Temp index not generated");
					}
				}
			}
			catch(Throwable e){
				Logger.log("Sub Index generation, issue: new subindex can't be generated for path " + this.store, 4);
				Logger.log(e);
			}

			long stop = System.currentTimeMillis()-date;
			// The final rate is logged only when both counts are positive and time has passed,
			// which also keeps stop from being a zero divisor.
			if (nbfile > 0 && nbdir > 0 && stop > 0) {
				Logger.log("STAT for path " + this.store + " " + nbfile*1000/stop + " File/s " + nbdir*1000/stop + " Dir/s ", 2);
				date = System.currentTimeMillis();
				nbdir = 0;
				nbfile = 0;
			}
			Logger.log("END   Sub Index generation for path " + this.store, 2);
		}
	}

}
