package com.calnera.fcs.tools;

import com.calnera.fcs.common.FcsSecurity;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.fcs.fcs.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Specific index generation optimized for cloud storage of index files. 
 */
public class FcsIndexGenCloud extends FcsIndexGen {

	/**
	 * Construction of index.
	 * @throws Exception if something went wrong
	 */
	public FcsIndexGenCloud() throws Exception {

		this.subIndexList = new ArrayList<String>();
		this.prefixList = new ArrayList<String>();
		// Here the lists hold prefixes, not stores.
		this.isStore = false; //Meaning prefix list
		this.protocol = "file";
		// In CLOUD mode subindexGeneration queues a root task, and a missing root subindex counts
		// as a miss.
		this.subIndexParal = SubIndexParalType.CLOUD;
		
		// If several "file" entries exist, the last one wins. If none matches, root stays null and
		// the check below rejects it. With no config at all, a fixed default path is used.
		List<HashMap<String, String>> config = FcsSecurity.getConfigs();
		if(!config.isEmpty()) {
	        for(HashMap<String, String> c : config) {
	        	if(((String)c.get("protocol")).equals("file")) {
	        		this.root = (String)c.get("path");	        		
	        	}
	        }
		} else {
			this.root = "/opt/data/FCS";
		}
		
		if(root == null || root.isEmpty()) {
			throw new Exception("FcsIndexGenCloud: root directory not found in config");
		}
		
		// The root must already exist; nothing is created here.
		if(!new File(root).exists()) {
			throw new Exception("FcsIndexGenCloud: root directory didn't exist");						
		}
		
	}

	
	/**
	 * Load, check pattern and fill the static prefix
	 * list for explicit prefix indexing from file.
	 * Return the list size.
	 * @param filename the file name
	 * @return the list size
	 * @throws Exception if something went wrong
	 */
	private int getPrefixCloudList(final String filename) throws Exception {
		
		int nb = 0;
		List<String> prefixListString = CloudTags.getPrefixList(root, filename);
		
		/*
		 * Create the list of subs_index tasks, referencing 
		 * only files to process on this root path.
		 */
		for(String prefix : prefixListString) {
			
			/*
			 * Skip empty entries.
			 */
			if(prefix.isEmpty()) {
				continue;
			}
			
			/*
			 * Fill the subindex and static prefix lists.
			 */
			File dir = new File(root, prefix);
			
			// Only the last path component is kept, so "vol/p01" is recorded as "p01". The same
			// name goes into both lists: the prefix gets its own subindex, and the tree walk and
			// store scan skip it.
			this.subIndexList.add(dir.getName());
			this.prefixList.add(dir.getName());
			nb++;
			
			Logger.log("FcsIndexGen: subindex and prefix list construction added prefix path" + dir.getPath(), 1);

		}
		
		// Counts only non-empty entries.
		return nb;
	}

	/**
	 * Get store list from root store list.
	 * We want to avoid local disk docs.
	 * @param globalStore the parent directory
	 * @return the store list
	 * @throws Exception if something went wrong
	 */
	public List<String> getStoreList(final File globalStore) throws Exception {

		// Stores sit two levels below the root, as root/<group>/<store>. Top-level entries that
		// are excluded, prefixes or plain files are skipped.
		List<String> result = new ArrayList<String>();
		
		for(File store : globalStore.listFiles()) {
			
			/*
			 * Avoid excluded dir and prefix dir.
			 */
			String name = store.getName();
			if(isExclude(name) || isPrefix(name)) {
				continue;
			}
			
			/*
			 * Avoid file other than prefix dir.
			 */
			if(!store.isDirectory()) {
				continue;
			}
			
			/*
			 * Avoid local directories and prefix root.
			 */
			for(File sPrefix : store.listFiles()) {
				// Attributes are read without following links, so a symbolic link to a directory
				// is skipped.
				BasicFileAttributes attrs = Files.readAttributes(sPrefix.toPath(), 
						BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
				if(isExclude(sPrefix.getName()) || isPrefix(sPrefix.getName()) || attrs.isSymbolicLink()) {
					continue;
				}
				if(!attrs.isDirectory()) {
					continue;
				}
				result.add(sPrefix.getPath());
			}
		}
		
		return result;
	}
	
	/**
	 * Return the "index" directory file.
	 * @param store the key of specific store
	 * @return the "index" directory file
	 * @throws Exception if something went wrong
	 */
	public File getDirIndex(final String store) throws Exception {
		// Returns the same directory for every store; store is ignored.
		return new File(root);
	}

	/**
	 * Return the temp index file.
	 * @param store the key of specific store
	 * @return the temp index file
	 * @throws Exception if something went wrong
	 */
	public File getTmpIndex(final String store) throws Exception {
		// The temp index and subindex share the store directory, which is also where
		// store_index.xml is written.
		return new File(store, TMPINDEX);
	}

	/**
	 * Return the subindex file.
	 * @param store the key of specific store
	 * @return the subindex file
	 * @throws Exception if something went wrong
	 */
	public File getSubIndex(final String store) throws Exception {
		return new File(store, SUBINDEX);
	}

	/**
	 * Retrieve the Location of this store.
	 * @param locationName the location name
	 * @param path the location path
	 * @return the Location
	 * @throws Exception if something went wrong
	 */
	public Location getLocation(final String locationName, final String path) throws Exception {
		
		// Name, path and protocol come from the arguments and fields; the remaining flags are
		// fixed.
		Document document = FcsXMLUtils.newDocumentBuilder().newDocument();
		Element locationWS = document.createElement("value");
		document.appendChild(locationWS);

		FcsXMLUtils.setElementValue(locationWS, "path", path);
		FcsXMLUtils.setElementValue(locationWS, "protocol", protocol);
		FcsXMLUtils.setElementValue(locationWS, "isFileInFile", false);
		FcsXMLUtils.setElementValue(locationWS, "isExternal", false);
		FcsXMLUtils.setElementValue(locationWS, "checksum", true);
		FcsXMLUtils.setElementValue(locationWS, "checksumwarnonly", false);
		FcsXMLUtils.setElementValue(locationWS, "locationName", locationName);
		FcsXMLUtils.setElementValue(locationWS, "fcsURL", "");
		
		return new Location(locationWS);

	}
	
	/**
	 * Get a context.
	 * @return the context to get
	 * @throws Exception if something went wrong
	 */
	public FcsContext getContext() throws Exception {
		return new FcsContext();
	}
	
	/**
	 * Get all index
	 * @return number of missed subindexes
	 * @throws Exception if something went wrong
	 */
	public static int indexCloudGeneration() throws Exception {
		
		int miss = 0;
		final long start = System.currentTimeMillis();

		FcsIndexGenCloud index = new FcsIndexGenCloud();
		int prefixMax = index.getPrefixCloudList("FCSCurrentEBSPrefix.txt");
		// One thread per prefix plus one for the root task lets all tasks run at once: 3 prefixes
		// give 4 threads. Above 199 prefixes the count exceeds THREAD_MAX and a single thread is
		// used. This step must end before consolidation because both write tmp_index.xml in the
		// same directory.
		index.subindexGeneration(prefixMax +1);

		for(String store : index.getStoreList(new File(index.root))) {
			// Each store's index is written as store_index.xml beside its temp index, with start
			// recorded as the creation time.
			try (FileOutputStream out = new FileOutputStream(new File(index.getTmpIndex(store).getParent(), INDEX))) {
				miss += index.indexConsolidation(start, store, out);
			}
		}

		return miss;
	}

	public static void main(String[] args) {

		int miss = 0;
		long start = 0;
		long stop = 0;
		
		try {
			
			start = System.currentTimeMillis();			
			FcsIndexGenCloud index = new FcsIndexGenCloud();
			
			/*
			 * if argument provided, we will only generate a sub index.
			 */
			if(args.length > 0 && args[0].equals("subindex")) {
				
				// Subindex-only mode reads prefix_list.txt and stops after the subindexes, with no
				// consolidation.
				index.subindexGeneration(index.getPrefixCloudList("prefix_list.txt") + 1);
				
			} else {
				
				// Consolidation-only mode loads the prefix list so prefix dirs are excluded from
				// the store scan and their subindexes are merged. No subindex is regenerated.
				index.getPrefixCloudList("FCSCurrentEBSPrefix.txt");

				for(String store : index.getStoreList(new File(index.root))) {
					try (FileOutputStream out = new FileOutputStream(new File(index.getTmpIndex(store).getParent(), INDEX))) {
						miss += index.indexConsolidation(start, store, out);
					}
				}
			}
			
		} catch(Exception e) {
			stop = System.currentTimeMillis();
			Logger.log("FcsIndexGenCloud failed, total operation duration:  " + (stop - start), 4);
			Logger.log(e);
		}
		
		stop = System.currentTimeMillis();
		Logger.log("FcsIndexGenCloud: ended, total operation duration:  " + (stop - start) + " ms", 2);

		if(miss != 0) {
			Logger.log("FcsIndexGenCloud, missed " + miss + " subindex(es), file index is incomplete", 3);
		}
	    
	}

}
