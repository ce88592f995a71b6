package com.calnera.fcs.fcs;

import java.io.Closeable;
import java.io.File;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Supplies directory listings for index generation. It is Closeable so implementations can release
 * what init() opened.
 */
public interface IndexTreeItf  extends Closeable {

	/**
	 * Orders by String.compareTo on absolute paths, which is case-sensitive by char code, e.g.
	 * "/B" sorts before "/a".
	 */
	public static class FileNameIndexComparator implements Comparator<File>
	{
		public FileNameIndexComparator()
		{
		}

		public int compare(File o1, File o2)
		{
			return (o1.getAbsolutePath().compareTo(o2.getAbsolutePath()));
		}

	}
	
	/**
	 * Uses the same order as FileNameIndexComparator, applied to index entries.
	 */
	public static class FileObjectIndexComparator implements Comparator<FileObjectIndex>
	{
		public FileObjectIndexComparator()
		{
		}

		public int compare(FileObjectIndex o1, FileObjectIndex o2)
		{
			return (o1.getFile().getAbsolutePath().compareTo(o2.getFile().getAbsolutePath()));
		}

	}
	
	/**
	 * One listing entry. IndexTreeFile fills size and modDate from the file's attributes, with
	 * modDate in epoch milliseconds.
	 */
	public static class FileObjectIndex
	{
		File		file;
		boolean     isDir    = false;
		long        size;
		long		modDate;
		
		public FileObjectIndex()
		{
		}
		
				
		/**
		 * @param file
		 * @param isDir
		 * @param size2
		 * @param modTime
		 */
		public FileObjectIndex(File file, boolean isDir, long size2, long modTime)
		{
			this.file = file;
			this.isDir = isDir;
			this.size = size2;
			this.modDate = modTime;			
		}

		/**
		 * @return the file
		 */
		public File getFile()
		{
			return file;
		}
		/**
		 * @return whether this entry is a directory
		 */
		public boolean isDirectory()
		{
			return isDir;
		}
		/**
		 * @return the size
		 */
		public long getSize()
		{
			return size;
		}
		
		/**
		 * @return the modDate
		 */
		public long getModDate() {
			return modDate;
		}
		/**
		 * @param file the file to set
		 */
		public void setFile(File file) {
			this.file = file;
		}

		/**
		 * @param isDir whether this entry is a directory
		 */
		public void setDir(boolean isDir) {
			this.isDir = isDir;
		}
		/**
		 * @param size the size to set
		 */
		public void setSize(long size) {
			this.size = size;
		}
		
		/**
		 * @param modDate the modDate to set
		 */
		public void setModDate(long modDate) {
			this.modDate = modDate;
		}
		
	}

	
	public void init(String dir,File indexFile) throws Exception;
	public Iterator<IndexTreeItf.FileObjectIndex> listFiles(String path) throws Exception;
}
