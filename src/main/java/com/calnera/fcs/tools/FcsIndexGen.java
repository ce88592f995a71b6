package com.calnera.fcs.tools;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.fcs.fcs.IndexTreeItf;
import com.calnera.fcs.fcs.Location;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This is the base class for index generation.
 */
public abstract class FcsIndexGen {
	
	/** Tag for store. */
	public static final String TAG_STORE = "store";
	
	/** Tag for sub index. */ 
	public static final String TAG_SUB = "subindex";
	
	/** Tag for dir. */
	public static final String TAG_DIR = "dir";
	
	/** Tag for file. */
	public static final String TAG_FILE = "file";
	
	/** Tag for name. */
	public static final String TAG_NAME = "name";
	
	/** Tag for path. */
	public static final String TAG_PATH = "path";
	
	/** Tag for size. */ 
	public static final String TAG_SIZE = "size";
	
	/** Tag for date. */ 
	public static final String TAG_DATE = "date";
	
	/** Tag for timestamp. */ 
	public static final String TAG_TIME = "timestamp";
	
	/** Tag for creation. */ 
	public static final String TAG_CREA = "creation";
	
	/** Subindex file name. */
	public static final String SUBINDEX = "sub_index.xml";
	
	/** Temp index file name. */
	public static final String TMPINDEX = "tmp_index.xml";
	
	/** Index file name. */
	public static final String INDEX = "store_index.xml";
	
	/** the default maximum number of threads */
	public static final int THREAD_MAX = 200;
	
	/** The executor that processes all operations. */
	public static final ExecutorService executor = 
			Executors.newFixedThreadPool(FcsResources.get ("ematrix.fcs.indexGenThreadsS3", 10));
	
	/** The root path. */
	protected String root;
	
	/** The sub index list. */
	protected List<String> subIndexList;
	
	/** The prefix list. */
	protected List<String> prefixList;
	
	/** Store/Location file list. */
	protected boolean isStore;
	
	/** Define how subindex must be done. */
	protected SubIndexParalType subIndexParal;
	
	/** Number of thread. */
	protected int nbThrd;
	
	/** The protocol. */
	protected String protocol;

	/**
	 * This enum is used to define how subindex
	 * should be made.
	 * Could be paralleled on file systeme (PARAL),
	 * Depending a little of cloud(CLOUD),
	 * or paralleled on dir level (SYSTEM).
	 */
	protected static enum SubIndexParalType 
	{ 
		/**
		 * PARAL queues no root-level task in subindexGeneration and does not count a missing store
		 * subindex as a miss. CLOUD and SYSTEM do both.
		 */
		PARAL, CLOUD, SYSTEM 
	};
	
	/**
	 * Construction of index.
	 * @throws Exception if something went wrong
	 */
	protected FcsIndexGen() throws Exception {
	//nothing as static
	}
	
	/**
	 * Return the "index" directory file.
	 * @param store the key of specific store
	 * @return the "index" directory file
	 * @throws Exception if something went wrong
	 */
	public abstract File getDirIndex(final String store) throws Exception;

	/**
	 * Return the temp index file.
	 * @param store the key of specific store
	 * @return the temp index file
	 * @throws Exception if something went wrong
	 */
	public abstract File getTmpIndex(final String store) throws Exception;

	/**
	 * Return the subindex file.
	 * @param store the key of specific store
	 * @return the subindex file
	 * @throws Exception if something went wrong
	 */
	public abstract File getSubIndex(final String store) throws Exception;
	
	/**
	 * Retrieve the Location of this store.
	 * @param locationName it's name
	 * @param path the path
	 * @return the Location
	 * @throws Exception if something went wrong
	 */
	public abstract Location getLocation(final String locationName, final String path) throws Exception;
	
	/**
	 * Get a context.
	 * @return the context of store get
	 * @throws Exception if something went wrong
	 */
	public abstract FcsContext getContext() throws Exception;
	
	/**
	 * Return if this is a store prefix.
	 * @param name the store name
	 * @return true if prefix
	 */
	public boolean isPrefix(final String name) {
		// Exact, case-sensitive match against prefixList. Matching names are skipped by the tree
		// walk and the store scan because they get their own subindex.
		return prefixList.contains(name);
	}
	
	/**
	 * Return if this is a excluded folder.
	 * @param name the folder name
	 * @return true if excluded
	 */
	public static boolean isExclude(final String name) {
		// Exact name match only. A null name throws.
		if(name.equals("lost+found") || name.equals("localtest")) {
			return true;
		}

		return false;
	}

	/**
	 * Get store list from most top store list.
	 * @param store - the top store directory
	 * @return the store list
	 * @throws Exception if something went wrong
	 */
	public List<String> getStoreList(final File store) throws Exception {
		// The base version returns null, so callers can only iterate the result of a subclass that
		// overrides it.
		return null;
	}
	
	/**
	 * Transfert from reader to writer.
	 * @param reader the reader
	 * @param writer the writer
	 * @param head want to skip the header
	 * @throws IOException if an I/O error occurs
	 */
	private static final void transfer (final BufferedReader reader, 
			final Writer writer, final boolean head) throws IOException {
		
		String lastLine = "";
		
        // With head true, the first line is dropped and every following line except the last is
        // written. Example: a file holding "<subindex ...>", "<dir ...>", "</dir>", "</subindex>"
        // yields only the two middle lines, so the wrapper element is stripped before nesting.
        if (head) {
        	lastLine = reader.readLine();
        	lastLine = "";
        }

        lastLine = reader.readLine();
        String next = "";
        
        int count = 0;
        
        // The exit is the break at end of input. The line held back at that moment is the last
        // one, and it is never written.
        while ((count = lastLine.length()) >= 0) {
            next = reader.readLine();
            if (head && (next == null)) {            	
                break;
            }
            writer.write(lastLine, 0, count);
            writer.write(System.getProperty("line.separator"));
            lastLine = next;
        }
	}

	/**
	 * Subindex generation.
	 * @param threads thread number
	 * @return the number of subindex tasks launched
	 * @throws Exception if something went wrong
	 */
	protected int subindexGeneration(final int threads) throws Exception {

		// Counts tasks queued, not tasks that succeeded.
		int nbRun = 0;
		// This local pool shadows the static executor, so each call gets its own pool and waits
		// only on its own tasks.
		ExecutorService executor = null;
		
		/*
		 * Set the subindex processing thread pool.
		 */
		if(threads > 0 && threads <= THREAD_MAX) {
			executor = Executors.newFixedThreadPool(threads);
		} else {
			executor = Executors.newFixedThreadPool(1);			
		}
		
		/*
		 * File System Subindex, it's sub_index.xml that will be include in index.xml
		 * if !=PARAL static prefix will be compute
		 */
		if(this.subIndexParal != SubIndexParalType.PARAL) {
			// This is the root-level task for the store itself. PARAL skips it and indexes only
			// the listed subdirectories.
			executor.execute(new FcsIndexGenRunImpl(this, root));
			nbRun++;
		}
		
		/*
		 * Subindexes for others folder in this root directory.
		 */
		for(int idx=0; idx<subIndexList.size(); idx++) {			
			
			// Entries are names relative to root.
			File store = new File(root, subIndexList.get(idx));
			
			/*
			 * Launch the subindexes thread's list.
			 */
			executor.execute(new FcsIndexGenRunImpl(this, store.getPath()));
			nbRun++;
		}

		// shutdown lets queued tasks finish and rejects new ones. Awaiting Long.MAX_VALUE seconds
		// means waiting until every task ends, so callers can consolidate right after.
		executor.shutdown();

		try {
			if (!executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS)) {
				Logger.log("FcsIndexGen, index generation timed out", 3);
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			// On interrupt, pending tasks are cancelled and the method returns with whatever
			// subindexes were written.
			executor.shutdownNow();
		}
		
		return nbRun;
	}

	/**
	 * Encode a value for use inside an XML attribute.
	 * @param value the raw value
	 * @return the encoded value
	 */
	static String escapeAttr(final String value) {
		// All five XML predefined entities are replaced, so the result fits inside single- or
		// double-quoted attributes. Null input throws.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * tells if a sub index is valid
	 */
	private boolean subindexValid(File source){
		// Exceptions are logged and treated as an invalid sub index.
		FcsIndexTree.FcsIndexTreeHandler indexHandler = new FcsIndexTree.FcsIndexTreeHandler();
		// Valid means the file exists, parses with external entities disabled, and the handler
		// does not flag it as too old.
		boolean doExist = source.exists();
		try {
			if(!doExist) {
				return false;
			}
			try (FileInputStream originalXml = new FileInputStream(source.getPath())) {
				InputSource input = new InputSource(originalXml);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// These features keep the parser from reading other files or URLs referenced by the
				// subindex.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				XMLReader xmlReader = factory.newSAXParser().getXMLReader();
				xmlReader.setContentHandler(indexHandler);
				xmlReader.parse(input);
			}
			// A well-formed but outdated subindex is rejected the same way as a missing one.
			if(indexHandler.tooOld) {
				return false;
			}
		} catch (Exception e) {
			Logger.log(e);
			return false;
		}
		return true;
	}

	/**
	 * Writes the whole directory in subindex form.
	 */
	public void listFileDir(String dir, Writer writer) throws Exception {
		try (IndexTreeItf indexTree = getContext().getProtocol(getLocation(dir, root)).getIndexTree()) {
			new FcsIndexSubGenRunImpl(this, dir).listFileDir(dir, writer, indexTree);
		}
	}

	/**
	 * Consolidate the indexes.
	 * @param time the todays's time
	 * @param store the store 
	 * @param ostream the stream receiving the consolidated index
	 * @return the number of missed subindexes
	 * @throws Exception if something went wrong
	 */
	protected int indexConsolidation(long time, String store, OutputStream ostream) throws Exception {
		// Counts missing or invalid subindexes: at most one for the store itself plus one per
		// entry of subIndexList.
		int miss = 0;

		/*
		 * Concat this subindex and all others in this store.
		 */
		File subIndex = getSubIndex(store);				
		File tmpIndex = getTmpIndex(store);
		// "yyy" formats the full year, like "yyyy".
		DateFormat format = new SimpleDateFormat("yyy-MM-dd");
		BufferedReader reader = null;
		
		// The consolidated index is built in the temp file first and only then streamed to
		// ostream.
		Writer writer = new BufferedWriter(new FileWriter(tmpIndex.getPath()));
		try {
		writer.write("<" + TAG_STORE + " " + 
				TAG_NAME + "=\"" + escapeAttr(new File(store).getName()) + "\" " 
				+ TAG_DATE + "=\"" + format.format(new Date()) +"\" "
				+ TAG_TIME + "=\"" + System.currentTimeMillis() +"\" " 
				+ TAG_CREA + "=\"" + time + "\" >\n");

		// This log call parses the subindex once, and the check below parses it again.
		Logger.log("Subindex path : " + subIndex + ", is valid : "+  subindexValid(subIndex), 1);
		if(!subIndex.exists() || !subindexValid(subIndex)) {
			/*
			 * if index is PARAL there is no subindex only those from prefixes under consideration
			 * however, if it fails, it's not a missing index.
			 */
			if (this.subIndexParal != SubIndexParalType.PARAL) {
				miss++;
				Logger.log("FcsIndexGen, missed " + miss + " subindex(es), file index is incomplete for store:" + store, 3);
			}
		}
		else {
			/*
			 * Copy the sub_index document into the buffered writer.
			 */
			reader = new BufferedReader(new FileReader(subIndex));
			// The header line and closing tag are dropped, so the entries land directly inside the
			// store element.
			transfer (reader, writer, true);
			reader.close();
		}
		
		/* 
		 * Store here the list of prefixes 
		 */
		for(String prefix : subIndexList)	{
			// Each prefix subindex is looked up beside the store's subindex, as <dir of
			// sub_index.xml>/<prefix>/sub_index.xml.
			File dirPrefix = new File(subIndex.getParent(),  prefix);
			File subIndexPrefix = new File(dirPrefix.getPath(), SUBINDEX);
			
			Logger.log("Subindex path : " + subIndexPrefix + ", is valid : "+  subindexValid(subIndexPrefix), 1);
			if(!subIndexPrefix.exists() || !subindexValid(subIndexPrefix)) {
				miss++;
				Logger.log("FcsIndexGen, missed " + miss + " subindex(es), file index is incomplete for prefix:" + dirPrefix, 3);
			}
			else {			
				/*
				 * Copy the prefix subindex content to its respective directory block. 
				 */
				writer.write("<" + TAG_DIR + " " + 
						TAG_NAME + "=\"" + escapeAttr(dirPrefix.getName()) + "\">\n" );
				// The prefix's entries are wrapped in a dir element named after the prefix, so
				// they keep their place in the tree.
				reader = new BufferedReader(new FileReader(subIndexPrefix));
				transfer(reader, writer, true);
				reader.close();
				writer.write("</" + TAG_DIR + ">\n");
			}
		}
		
		// The store element is closed even when subindexes were missed, so the output is
		// well-formed but partial.
		writer.write("</" + TAG_STORE + ">\n");
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} finally {
				writer.close();
			}
		}
		
		
		if(!tmpIndex.exists()) {
			throw new Exception("FcsIndexGen, issue: new index can't be generated for store  " + store);			
		}

		/*
		 * Transport the temp index xml to the Protocol.
		 */
		
	    try (InputStream fis = new FileInputStream(tmpIndex)) {
	    	// ostream is not closed here; the caller owns it.
	    	FcsClient.transport(null, fis, ostream);
	    }
	    Logger.log("FcsIndexGen: consolidated for store  " + store, 2);
		
		return miss;
	}
	
}
