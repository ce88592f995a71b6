package com.calnera.fcs.fcs;

import com.calnera.client.fcslargefile.common.FcsFSTk;
import com.calnera.client.fcslargefile.common.FcsUnixFSTk;
import com.calnera.client.fcslargefile.common.FcsWinFSTk;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.regex.Pattern;

import matrix.db.Environment;

/**
 * FileProtocol is the FCS file system access class.
 * <p>
 * FileProtocol provides the operation (open, delete, query of existence, etc.)
 * to perform on files. All the methods throw FcsException and wrap the file
 * system Exceptions if any occurs.
 */
public class FileProtocol extends Protocol {

	/** The file. */
	File _file = null;

	/** The output stream. */
	private OutputStream _outputStream;

	/** The input stream. */
	private InputStream _inputStream;

	/**
	 * Set by open(), so that getOutputStream appends to an existing file instead of truncating it.
	 */
	private boolean _append = false;

	/**
	 * @param ctx
	 * @param info
	 */
	public FileProtocol(FcsContext ctx, Location info) {
		super(ctx, info);
	}

	/**
	 * Gets the file output stream.
	 *
	 * @return the output stream providing access to the item file.
	 * @throws FcsException
	 *             on any problem open the output stream.
	 */
	public OutputStream getOutputStream() throws FcsException {
		try {
			// Streams are created lazily once and reused until open or createNew resets them.
			if (_outputStream == null) {

				// Buffered, so data reaches the file only after a flush or closeProtocol.
				_outputStream = new BufferedOutputStream(new FileOutputStream(_file, _append), Resources.getFileBufferSize());
			}
			return _outputStream;
		} catch (IOException e) {
			throw new FcsException(e.getMessage());
		}
	}

	/**
	 * Gets the file input stream.
	 *
	 * @return the input stream providing access to the item file.
	 * @throws FcsException
	 *             on any problem open the input stream.
	 */
	public InputStream getInputStream() throws FcsException {
		try {
			if (_inputStream == null) {

				InputStream is = null;

				// When forced, closing the input stream first syncs its file descriptor.
				if (Resources.forceFsyncOnClose()) {
					is = new FileFilterInpuStreamForceFsync(_file);
				} else {
					is = new FileInputStream(_file);
				}

				_inputStream = new BufferedInputStream(is, Resources.getFileBufferSize());
			}
			return _inputStream;
		} catch (FileNotFoundException e) {
			// A missing file maps to code 404. The message has the storage root replaced by the
			// location name.
			throw new FcsException(removeRootPathFromMessage(e.getMessage()), 404);
		} catch (Exception e1) {
			throw new FcsException(removeRootPathFromMessage(e1.getMessage()));
		}
	}

	/**
	 * Open the file without removing it.
	 *
	 * @param name
	 *            incoming FileName
	 * @throws FcsException
	 */
	public void open(String name) throws FcsException {

		// Nothing is opened here; the file is opened on the first stream request, in append mode.
		_file = new File(_dir, name);
		_outputStream = null;
		_inputStream = null;
		_append = true;
	}

	/**
	 * Create a new file; fails if the file already exists.
	 *
	 * @throws FcsException
	 *             on any problem creating the file.
	 */
	protected void createNew(String name) throws FcsException {
		try {
			File f = new File(_dir, name);
			// An existing file is never overwritten; that case fails with an FcsException.
			if (f.exists()) {
				_outputStream = null;
				throw new FcsException("Failed to create file");
			}

			// Opened at once and unbuffered, unlike the stream from getOutputStream.
			_outputStream = new FileOutputStream(f);
			_file = f;

			_inputStream = null;

		} catch (IOException e) {
			throw new FcsException(removeRootPathFromMessage(e.getMessage()));
		}
	}

	/**
	 * Size.
	 *
	 * @return the length of the file corresponding to the hash name
	 * @throws FcsException
	 */
	public long size(String name) throws FcsException {
		File file = new File(_dir, name);
		// File.length returns 0 for a file that does not exist.
		return file.length();
	}

	/**
	 * Exists.
	 *
	 * @return true if the file corresponding to the hash name exists
	 * @throws FcsException
	 */
	protected boolean exists(String name) throws FcsException {
		File file = new File(_dir, name);
		return file.exists();
	}

	protected boolean checkAndCreateDir(String ahi_dir) throws FcsException {
		try {
			File ndir = new File(_dir, ahi_dir);
			// The mkdirs result is not used. isDirectory decides, so a directory that already
			// exists gives true.
			ndir.mkdirs();
			return ndir.isDirectory();
		} catch (Exception e) {
			throw new FcsException(removeRootPathFromMessage(e.getMessage()));
		}
	}

	/**
	 * Removes the file.
	 *
	 * @throws FcsException
	 *             if the file could not be removed.
	 */
	public void remove(String name) throws FcsException {
		// Removing a missing file does nothing. After a delete, _file points to the deleted path.
		if (exists(name)) {
			_file = new File(_dir, name);

			if (!_file.delete()) {
				throw new FcsException("Failed to delete");
			}
		}
	}

	/**
	 * Closes the Protocol.
	 *
	 * @throws FcsException
	 *             on IO problem closing the file.
	 */
	public void closeProtocol() throws FcsException {
		try {
			try {
				if (_outputStream != null) {
					_outputStream.close();
				}
			} finally {
				if (_inputStream != null) {
					_inputStream.close();
				}
			}
		} catch (Exception e) {
			throw new FcsException(removeRootPathFromMessage(e.getMessage()));
		}
	}

	protected String createHardLink(String filePath, String destPath) throws FcsException {
		if (null != _file && _file.exists()) {

			// A "/" separator selects the Unix link tools; anything else selects the Windows ones.
			FcsFSTk fsTools = File.separator.equals("/") ? (new FcsUnixFSTk()) : (new FcsWinFSTk());
			String originF = _file.getAbsolutePath();			
			
			try {

				String destF = null;
				int count = 0;
				// Retry with new names until the parent directory exists and the name is free.
				while (true) {
					destF = getNewName(filePath);
					// Outside a Java environment, the name is switched to backslashes before
					// taking its parent. The result is switched back to forward slashes for
					// checkAndCreateDir.
					String newParentDir = Environment.isJava() ? new File(destF).getParent() : new File(destF.replace('/','\\')).getParent();
					newParentDir = newParentDir.replace('\\', '/');
					
					if (checkAndCreateDir(newParentDir) && !exists(destF)) {
						break;
					}			
					// Gives up after 101 candidate names, with count running from 0 to 100.
					if(count++ >=100){
						throw new FcsException("unable to create a hard link");
					}
				}
				try {
					// The returned name is relative. The link itself is placed under destPath.
					fsTools.createLink(originF, new File(destPath, destF).getAbsolutePath());
				} catch (Exception e) {					
					throw new FcsException(e.getMessage());
				}
				return destF;
				
			} catch (Exception e) {
				if (e instanceof FcsException) {
					throw (FcsException) e;
				}
				throw new FcsException(e);
			}
		} else {
			// Requires a current file that still exists, set by open, createNew or remove.
			throw new IllegalArgumentException("No underlying file yet !");
		}
	}

	protected boolean supportHardLink() {
		return true;
	}

	public long atime(String paramName) throws IOException {
		Path itemPath = new File(_dir, paramName).toPath();

		BasicFileAttributes attrs = Files.readAttributes(itemPath, BasicFileAttributes.class);
		// Milliseconds since the epoch, as reported by the file system.
		long accessTime = attrs.lastAccessTime().toMillis();
		return accessTime;
	}
	
	
	public boolean filesizeStoredInDB() {
		return true;
	}


	/**
	 * Replaces the storage root path in a message by the location name.
	 *
	 * @param strMessage
	 * @return String
	 */
	private String removeRootPathFromMessage(String strMessage) {
		File fileFillUpRootPath = new File(_dir);
		// Logs the message before the root path is replaced.
		Logger.log(_ctx, strMessage, 4);
		// Pattern.quote keeps path characters such as "\" and "." literal. With _dir "/data/store"
		// and location "S1", "/data/store/ab" becomes "S1::/ab".
		strMessage = strMessage.replaceAll(Pattern.quote(fileFillUpRootPath.getPath()), _info.getName() + "::");
		return strMessage;
	}

	

	// File input stream that forces an fsync of its file descriptor when closed.
	private static class FileFilterInpuStreamForceFsync extends FileInputStream
	{
	    public FileFilterInpuStreamForceFsync(File file) throws FileNotFoundException
	    {
	    	super(file);
	    }

	    @Override
	    public void close() throws IOException
		{
	    	// sync while the descriptor is still valid
	    	try {
	    		this.getFD().sync();
	    	} finally {
	    		super.close();
	    	}
	    }
	}

	
}
