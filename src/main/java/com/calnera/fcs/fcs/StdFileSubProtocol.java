/*
 * Stores items as plain files under the location's root directory, each hash name being a relative
 * path resolved against it. New content is written through a buffered stream that can force an
 * fsync on close. Reads are buffered, and slow opens are logged. References are made as hard or
 * symbolic links under fresh random names. Errors are rethrown with the root directory masked by
 * removeRootPathFromException.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedList;

public class StdFileSubProtocol extends FileSubProtocol
{
    /**
     * Makes close wait until the data reaches the device; the finally block still closes the file
     * if sync throws.
     */
    private static class FileFilterOutpuStreamForceFsync extends FileOutputStream
    {
        public FileFilterOutpuStreamForceFsync(File f) throws FileNotFoundException
        {
            super(f);
        }

        @Override
        public void close() throws IOException
        {
            // sync while the descriptor is still open
            FileDescriptor fd = getFD();
            try {
                if (fd.valid())
                    fd.sync();
            } finally {
                super.close();
            }
        }
    }

    public StdFileSubProtocol(FcsContext ctx, Location info)
    {
        super(ctx, info);
    }

    @Override
    public OutputStream getOutputStream(StringBuilder hashName) throws FcsException
    {
        // The builder is cleared and then filled before the file is opened, so afterwards it holds
        // only the new name.
        hashName.setLength(0);
        String name = generateHashNameAndCreateFile(""); // changes name
        hashName.append(name);
        File f = new File(_dir, name);
        try {
            FileOutputStream fos = null;
            if (FcsResources.forceFsyncOnClose())
                fos = new FileFilterOutpuStreamForceFsync(f);
            else
                fos = new FileOutputStream(f);
            // Closing the buffered stream flushes it and then closes the file stream, so with
            // forced fsync the buffered tail is synced as well.
            return new BufferedOutputStream(fos, FcsResources.getFileBufferSize());
        } catch (IOException e) {
           throw new FcsException(removeRootPathFromException(e), e);
        }
    }

    public long size(String hashName) throws FcsException
    {
        try {
            // File.length returns 0 for a missing file instead of failing.
            return new File(_dir, hashName).length();
        } catch (Exception e) {
            throw new FcsException(removeRootPathFromException(e), e);
        }
    }

    public boolean exists(String hashName) throws FcsException
    {
        try {
            return new File(_dir, hashName).exists();
        } catch (Exception e) {
            throw new FcsException(removeRootPathFromException(e), e);
        }
    }

    public void remove(String filename, boolean mustExist) throws FcsException
    {
        // A file that is already gone ends the call without error; Files.delete fails, for
        // example, on a non-empty directory.
        if (!exists(filename))
            return;
        File f = new File(_dir, filename);
        try {
            Files.delete(f.toPath());
        } catch (IOException e) {
            throw new FcsException("Failed to delete" , e);
        }
    }

	@Override
	public void closeProtocol() throws FcsException {
		//do nothing
		
	}

    public long atime(String hashName) throws IOException
    {
        // Replaces the base -1 with the file system's last access time; an IOException reaches the
        // caller unwrapped.
        BasicFileAttributes attrs = Files.readAttributes(new File(_dir, hashName).toPath(), BasicFileAttributes.class);
         return attrs.lastAccessTime().toMillis();
    }

    public InputStream getInputStream(String hashName) throws FcsException
    {
        File f = new File(_dir, hashName);
        try {
            // Only the open is timed. Opens slower than the configured warning time are logged at
            // level 3 with the full path.
            long startTimeOpen = System.currentTimeMillis();
            FileInputStream impl = new FileInputStream(f);
            long stopTimeOpen = System.currentTimeMillis();
            long diff = stopTimeOpen - startTimeOpen;
            long warningDiff = FcsResources.getOpenWarningTime();
            if (diff > warningDiff) {
                Logger.log("file " + f + " open last " + diff, 3);
            }
            return new BufferedInputStream(impl, FcsResources.getFileBufferSize());
        } catch (Exception e) {
            throw new FcsException(removeRootPathFromException(e), e);
        }
    }

    @Override
    protected boolean supportHardLink()
    {
        return false; // no link on std file
    }

    /**
     * Gives the target's file data a second name under a fresh random path, creates the parent
     * directories and returns that name; up to 101 names are tried. FileSystemException must be
     * caught before its superclass IOException, and it leaves as an unchecked RuntimeException.
     */
    @Override
    public String createHardLink(String target) throws FcsException
    {
        try {
            File deststream = new File(_dir , target);
            // create hard link
            File newFile = null;
            int count = 0;
            String name = null;
            for (;;) {
                name = generateRandomHashName("");
                newFile = new File(_dir, name);
                if (!newFile.exists())
                    break;
                if (count++ >= 100)
                    throw new FcsException("unable to create a hard link");
            }

            Files.createDirectories(newFile.getParentFile().toPath());
            Files.createLink(newFile.toPath(), deststream.toPath());
            return name;
        } catch (FileSystemException e){
            throw new RuntimeException(removeRootPathFromException(e), e);
        }catch (IOException e) {
            throw new FcsException(removeRootPathFromException(e), e);
        }
    }

    /**
     * Accepts a local path, which is resolved against the working directory rather than _dir, or a
     * URL whose file part is used; for example, "file:/mnt/a.pdf" gives "/mnt/a.pdf". A missing
     * target fails with code 400. The symbolic link gets a fresh random name, as in
     * createHardLink, and that name is returned. Any failure, a malformed URL included, becomes an
     * FcsException.
     */
    @Override
    public String createRef(String hashName) throws FcsException
    {
        try {
            // create symbolic link
            File deststream = new File(hashName);
            if(!deststream.exists()) { // otherwise treat it as a URL
    		deststream = new File(new URL(hashName).getFile());
    		if ( !deststream.exists()){
    			throw new FcsException("The pointed file " +hashName+ " does not exist",400);
    		}
    	}
            String name;
            File   newFile;
            int    count = 0;

            for (;;) {
                name     = generateRandomHashName("");
                newFile  = new File(_dir, name);

                if (!newFile.exists()) {
                    break;
                }

                if (count++ >= 100) {
                    throw new FcsException("unable to create a symbolic link");
                }
            }

            Logger.log(_ctx, "Creating symbolicLink: link file "+ newFile.toPath() + ", target file " + deststream.toPath() );
            Files.createDirectories(newFile.getParentFile().toPath());
            Files.createSymbolicLink(newFile.toPath(), deststream.toPath());

            return name;
        } catch (Exception e) {
            throw new FcsException(removeRootPathFromException(e), e);
        }
    }

    
    public long getLastModified(String hashName) throws FcsException
    {
        long lastModfied = 0;
        try {
        	// File.lastModified returns 0 for a missing file.
        	return  new File(_dir, hashName).lastModified();
        } catch (Exception e) {
            throw new FcsException( removeRootPathFromException(e), e);
        }
    }

    
    /**
     * Both overloads build a file-based item tree over f for this location; the second one also
     * passes idList.
     */
    public ItemTreeItf getItemTreeItf(File f) throws FcsException
    {
        return new ItemTreeFileProtocol(_ctx, _info, f);
    }

    
    public ItemTreeItf getItemTreeItf(File f, LinkedList<File> idList) throws FcsException
    {
        return new ItemTreeFileProtocol(_ctx, _info, f, idList);
    }
 
	@Override
	protected void setLastModified(String hashName, long lastmodified) throws FcsException {
		try {
			new File(_dir, hashName).setLastModified(lastmodified); 
		} catch (Exception e) {
			throw new FcsException(removeRootPathFromException(e), e);
		}	
	}
	
	@Override
    public IndexTreeItf getIndexTree() throws FcsException
    {    
        try{ 
		    return new IndexTreeFile(_ctx, _info, this);

	    } catch (FcsException e){
		    throw new FcsException(e);
	    }
    }
}
