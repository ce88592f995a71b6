/*
 * Stores files on the file system through two sub-protocols: a standard one that keeps each file
 * separately, and a file-in-file one that packs small files into a shared container. Reads, sizes,
 * existence checks, removal and hard links are routed by the hash name, where a "FIF:" prefix
 * selects the container. Writes go straight to the standard sub-protocol unless the location is
 * file-in-file. In that case the data is buffered up to the FIF maximum size and the target is
 * chosen by length. The buffer is shared per instance, so one chooser stream must be closed before
 * the next one starts writing.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedList;

/**
 * A Location where files are stored on the file system.
 * FileProtocol handles both standard and FileInFile subprotocol.
 *
 */
public class FileProtocol extends Protocol {

    private StdFileSubProtocol stdFileSubProtocol;
    private FileInFileSubProtocol fileInFileSubProtocol;
    /**
     * Allocated by the first chooser stream with FcsResources.getFIFMaxSize() bytes, then reused
     * by every later chooser for the life of this protocol.
     */
    private byte[] buf = null;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public FileProtocol( FcsContext ctx, Location info ) {
        super(ctx, info);
        stdFileSubProtocol = new StdFileSubProtocol(ctx, info);
        fileInFileSubProtocol = new FileInFileSubProtocol(ctx, info);
    }

    @Override
    public OutputStream getOutputStream( StringBuilder hashname ) throws FcsException {

        if (!_info.isFileInFile()) {
            return stdFileSubProtocol.getOutputStream(hashname);
        }

        /*
         * Buffer the data, and then choose a sub-protocol by the file length.
         */
        return new FileProtocolOutputStreamChooser( this, hashname );
    }

    
    /**
     * The hash name builder sb is filled by whichever sub-protocol is finally chosen, so the
     * caller only sees a valid name after close.
     */
    private static class FileProtocolOutputStreamChooser extends OutputStream {
        private FileProtocol proto;
        private OutputStream choosenOutputStream = null;
        /**
         * Number of bytes currently held in proto.buf for this file.
         */
        private int offset ;
        private StringBuilder sb;
        
        private FileProtocolOutputStreamChooser( FileProtocol proto, StringBuilder sb ) {
            this.proto = proto;
            this.sb = sb;
            offset = 0;
            if( proto.buf == null ){
                proto.buf = new byte[FcsResources.getFIFMaxSize()];
            }
        }
        
        @Override
        public void write( int b ) throws IOException {
            // Single bytes take the array path so the same size threshold applies to them.
            write(new byte[]{(byte) b});
        }

        @Override
        public void write( byte[] buffer, int ofs, int l ) throws IOException {

            if( choosenOutputStream != null ){
                choosenOutputStream.write( buffer, ofs, l );
                return;
            } 
            
            // With a 4096-byte maximum and 4000 bytes buffered, a 200-byte write gives 4200 >
            // 4096, so the file moves to the standard sub-protocol and the buffered bytes are
            // replayed ahead of the new ones; a write that exactly reaches 4096 stays buffered.
            if( offset + l > proto.buf.length ){
                try {
                    choosenOutputStream = proto.stdFileSubProtocol.getOutputStream( sb );
                } catch (FcsException ex) {
                    throw new IOException( ex );
                }
                choosenOutputStream.write( proto.buf, 0, offset );
                choosenOutputStream.write( buffer, ofs, l );
                return;
            }
            System.arraycopy( buffer, ofs, proto.buf, offset, l );
            offset += l;
        }

        @Override
        public void flush() throws IOException {
            // Before a choice is made the bytes stay in memory until overflow or close, so there
            // is nothing to flush.
            if( choosenOutputStream != null ){
                choosenOutputStream.flush();
                return;
            }
        }

        @Override
        public void close() throws IOException {
            /**
             * close() will be the last function to be called. At that moment, we should know which
             * version of OutputStream to choose
             */
            if( choosenOutputStream != null ){
                // Choice has been made
                choosenOutputStream.close();
                return;
            }
            
            // if choice has not been made
            try {
                // Reaching close without overflow means the whole file fit in the buffer, so it
                // becomes a container entry; an empty file also lands here, and the entry's size
                // is recorded when that stream closes.
                choosenOutputStream = proto.fileInFileSubProtocol.getOutputStream( sb );
            } catch (FcsException ex) {
                throw new IOException( ex );
            }
            choosenOutputStream.write( proto.buf, 0, offset );
            choosenOutputStream.close();
        }
    }
    
    @Override
    public InputStream getInputStream( String hashname ) throws FcsException {
        return getFileSubProtocol( hashname ).getInputStream( hashname );
    }

    private FileSubProtocol getFileSubProtocol(String hashname) {

        // A null hash name falls through to the standard sub-protocol.
        if (hashname != null && hashname.startsWith("FIF:")) {
            return fileInFileSubProtocol;
        } else {
            return stdFileSubProtocol;
        }
    }

    @Override
    public long size( String hashname ) throws FcsException {
        return getFileSubProtocol( hashname ).size( hashname );
    }

    @Override
    protected boolean exists( String hashname ) throws FcsException {

        return getFileSubProtocol( hashname ).exists( hashname );
    }

    @Override
    public void remove( String hashname, boolean keepData ) throws FcsException {
    	// A plain removal is not an item delete, so the delayed-delete settings apply.
    	remove(hashname, keepData, false);
    }
    
    public void remove( String hashname, boolean keepData, boolean isItemDelete ) throws FcsException {
    	
    	// Item deletes ignore delayed delete and always keep the data.
    	if (isItemDelete) {
			getFileSubProtocol(hashname).remove(hashname, true);
		} else if(FcsResources.get("ematrix.fcs.delayed.delete.file", false) && !keepData) {
			getFileSubProtocol( hashname ).setLastModified(hashname, System.currentTimeMillis());
        } else if (FcsResources.get("ematrix.fcs.delayed.delete.file", false) && keepData) {
        	long lastModified = getFileSubProtocol( hashname ).getLastModified(hashname);
			// The file is only removed once it is at least listStorageEBSAge old (default
			// 5184000000 ms, 60 days) or the tenant is "localtest". The file-in-file sub-protocol
			// reports a last-modified time of 0, so its entries pass the age check whenever the
			// clock exceeds the setting.
			if (System.currentTimeMillis() - lastModified >= FcsResources.get("ematrix.fcs.listStorageEBSAge", 5184000000l)
					|| (_ctx.getProbe() != null && _ctx.getProbe().getTenant() != null && _ctx.getProbe().getTenant().equals("localtest"))) {
				getFileSubProtocol( hashname ).remove( hashname, keepData );
			}
        } else {
        	getFileSubProtocol( hashname ).remove( hashname, keepData );	
        }
    }

    @Override
    public void closeProtocol() throws FcsException {
        // Closing the file-in-file sub-protocol is what writes the pending entry sizes into its
        // container headers.
        stdFileSubProtocol.closeProtocol();
        fileInFileSubProtocol.closeProtocol();
    }

    @Override
    protected String createHardLink( String src ) throws FcsException {
        return getFileSubProtocol( src ).createHardLink( src );
    }

    @Override
    protected boolean supportHardLink() {
        return true;
    }

    @Override
    public long atime(String hashname) throws IOException {

        // The hash name is resolved directly as a path under _dir, without routing by
        // sub-protocol.
        return java.nio.file.Files.readAttributes(new File(_dir, hashname).toPath(),
                BasicFileAttributes.class).lastAccessTime().toMillis();
    }

    public boolean filesizeStoredInDB() {
		return true;
	}

	@Override
	public String createRef(String name) throws FcsException {
		// Reference creation and the item and index trees always use the standard sub-protocol.
		return stdFileSubProtocol.createRef(name);
	}
	
	
	public long getLastModified(String hashname)
			throws FcsException {
		
		return getFileSubProtocol( hashname ).getLastModified(hashname);
	}

	public ItemTreeItf getItemTreeItf(File f)
			throws FcsException {
		return stdFileSubProtocol.getItemTreeItf(f);
	}

	public ItemTreeItf getItemTreeItf(File dir, LinkedList<File> fileQ)
			throws FcsException {
		return stdFileSubProtocol.getItemTreeItf(dir, fileQ);
	}

	public IndexTreeItf getIndexTree() throws FcsException {
		return stdFileSubProtocol.getIndexTree();
	}
}
