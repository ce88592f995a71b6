/*
 * Lists one directory level of the local file system for index generation. listFiles sorts the
 * children by absolute path and wraps each in a FileObjectIndex holding its directory flag, size
 * and modification time in milliseconds; init and close do nothing here.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class IndexTreeFile implements com.calnera.fcs.fcs.IndexTreeItf
{
	protected Location	    loc           = null;
	protected FcsContext	context       = null;
	protected StdFileSubProtocol fileProto = null;
	
	public IndexTreeFile(FcsContext context,Location loc, StdFileSubProtocol fileProto) throws FcsException
	{
		this.context = context;
		this.loc = loc;
		this.fileProto = fileProto;
	}

	@Override
	public void init(String rootDir, File indexFile) throws Exception {

	}

	@Override
	public void close() throws IOException {

	}

	public Iterator<com.calnera.fcs.fcs.IndexTreeItf.FileObjectIndex> listFiles(String rootPath)
			throws FcsException
	{
		File file = new File(rootPath);
		File[] children = file.listFiles();
		ArrayList<FileObjectIndex> res = new ArrayList<FileObjectIndex>();
		// File.listFiles gives null when the path is not a readable directory, so that case yields
		// an empty iterator instead of an exception.
		if (children == null)
			children = new File[] {};
		// Plain String comparison of absolute paths, so /d/B sorts before /d/a because 'B' is 66
		// and 'a' is 97.
		Arrays.sort(children, new com.calnera.fcs.fcs.IndexTreeItf.FileNameIndexComparator());
		try {
			for (File f : children) {
				
				BasicFileAttributes attrs = null;				
				try{
					attrs = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
				}
				catch (NoSuchFileException ex) {
					// Skip entries that disappeared while listing
					Logger.log("Index generation: " + ex.toString(), 3);
					continue;
				}
				catch (FileSystemException ex) {
					// Skip entries whose attributes cannot be read, e.g. permission denied
					Logger.log("Index generation: impossible to get basic file attributes: " + ex.toString(), 4);
					continue;
				}
				// Attributes are read once per entry, so the flag, size and time stored together
				// all come from the same snapshot.
				if (attrs.isDirectory()) {
					res.add(new FileObjectIndex(f, true, attrs.size(), attrs.lastModifiedTime().toMillis()));
				}
				else {
					res.add(new FileObjectIndex(f, false, attrs.size(), attrs.lastModifiedTime().toMillis()));
				}
			}
		}catch (IOException e) {
			// Reached only by IOExceptions other than FileSystemException; the loop stops there
			// and entries collected before the failure are still returned.
			Logger.log("Index generation: listFiles for FileProtocol failed. Impossible to get basic files attributes", 4);
			Logger.log(e);
		}
		return res.iterator();
	}
	
}
