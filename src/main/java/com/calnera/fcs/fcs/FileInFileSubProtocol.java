package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A SubProtocol where multiple small files are stored in a single big file.
 * Each entry in the container file consists of a magic marker, the size of the
 * data, a flags word and the data itself. Entries are never removed, they are
 * marked as deleted instead; the container is truncated after the last live
 * entry, and deleted once no live entry is left.
 */

public class FileInFileSubProtocol extends FileSubProtocol {

    /**
     * Sizes of the entries written since the container was opened, patched into their headers
     * before the container is closed or scanned.
     */
    private List<FileInFileInfo> infos = new ArrayList<>();
    /**
     * While writing, the position of the next entry header. open and remove overwrite it with the
     * offset parsed from a hashname.
     */
    private long curOffset = 0;
    private long curSize = 0;
    private RandomAccessFile _raf = null;
    private boolean _rafWritable = false;
    /**
     * Written first in every entry header and checked on read; a mismatch means the offset does
     * not point at an entry.
     */
    private static final long magicStart = -6154855793031465441L;
    private String hashname = null;

    /**
     * Bit in the third header word (the flags word) that marks an entry as deleted.
     */
    private static final long FLAG_DELETED = 0x01;

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    public FileInFileSubProtocol(FcsContext ctx, Location info) {
        super(ctx, info);

    }

    /**
     * Records the size of the entry just written, to be saved when the protocol is closed.
     */
    private void closeFile( long size ) {
        FileInFileInfo info = new FileInFileInfo();
        // info.offset points at the size word, not at the header start. For a header at 0 with 100
        // data bytes, the size word is at 8 and the next header starts at 124 (24 + 100).
        curOffset += 8; // magicStart
        info.offset = curOffset;
        info.size = size;
        infos.add( info );
        curOffset += 16L + size; // size + flags + data.
    }

    /**
     * Saves the recorded entry sizes into the open container and forgets them.
     */
    private void saveInfos() throws IOException {
        for (FileInFileInfo info : infos) {
            info.save( _raf );
        }
        infos.clear();
    }

    
    @Override
    public OutputStream getOutputStream( StringBuilder hashname ) throws FcsException {
        try {
            if (_raf == null) {
                /**** Main File construtor here ****/
                this.hashname = generateHashNameAndCreateFile("FIF");
                _raf = new RandomAccessFile(new File(_dir, this.hashname), "rw");
                _rafWritable = true;
            }
            // New entries are appended at the end of the container.
            curOffset = _raf.length();
            _raf.seek(curOffset);

            // The caller's builder is cleared and refilled as "FIF:<container>:<offset>".
            hashname.setLength(0);
            hashname.append("FIF:").append(this.hashname);
            // The offset is taken before the header is written, so it names the magic word of this
            // entry.
            hashname.append(":").append(curOffset);

            // This shares the descriptor with _raf, so bytes land at the file's current position.
            // curOffset assumes that position is the end of the previous entry.
            FileOutputStream fos = new FileOutputStream(_raf.getFD());
            OutputStream out = new BufferedOutputStream(fos, FcsResources.getFileBufferSize());
            // Entry header: magic, size, flags
            writeLong(out, magicStart);
            // Placeholder: FileInFileInfo.save overwrites it with the real length in
            // closeProtocol.
            writeLong(out, 0);  // size will be modified when file is closed
            writeLong(out, 0);  // for deleted flag, plus reserved for later use

            return new FileInFileFilterOutputStream(out, this);
        } catch (IOException e) {
            throw new FcsException(removeRootPathFromException(e), e);
        }
    }

    /**
     * Counts the data bytes so close can record the entry size. close only flushes and leaves the
     * container's descriptor open for the next entry.
     */
    private static class FileInFileFilterOutputStream extends FilterOutputStream {
        private long size = 0;
        private FileInFileSubProtocol proto;
        public FileInFileFilterOutputStream( OutputStream os, FileInFileSubProtocol proto ){
            super( os );
            this.proto = proto;
        }
        public void write( byte[] buf )throws IOException {
            out.write( buf, 0, buf.length );
            size += buf.length;
        }
        /**
         * Delegates in one call; the inherited FilterOutputStream version writes byte by byte.
         */
        public void write( byte[] buf, int offset, int length )throws IOException {
            out.write( buf, offset, length );
            size += length;
        }
        public void write( int b )throws IOException {
            out.write(b);
            size += 1;
        }
        public void close() throws IOException {
            out.flush();
            // The size is recorded here and reaches the file later.
            proto.closeFile(size);
        }
    }

    /**
     * Parses "FIF:<container>:<offset>" and sets curOffset and curSize. An already open container
     * of the same name is reused; a newly opened one is read-only.
     */
    public InputStream open(String hashname) throws FcsException {

        String digest[] = hashname.split("\\:");
        if (digest.length != 3) {
            throw new FcsException("Invalid FileInFile hashname" + hashname);
        }
        this.curOffset = Long.parseLong(digest[2]);
        String fileName = digest[1]; // The real file name will be saved under Dir

        try {
            if (!fileName.equals(this.hashname)) {
                File dir = fileInDir(fileName);
                this.hashname = fileName;
                // Open/Close the last random access file
                if (_raf != null) {
                    saveInfos();
                    _raf.close();
                }

                _raf = new RandomAccessFile(dir, "r");
                _rafWritable = false;
            }
            // The stream below shares this descriptor, so it starts reading at the entry header.
            _raf.seek(this.curOffset);

            InputStream is = new BufferedInputStream(new FileInputStream(_raf.getFD()), FcsResources.getFileBufferSize());

            if (magicStart != readLong(is)) {
                throw new FcsException("File in File not found");
            }

            this.curSize = readLong(is);
            // Flags are not checked, so an entry marked deleted still opens and reads.
            readLong(is); // Skip reserved for deleted file mark.. 

            return new RangeFilterInputStream(is, this.curSize, true);
        } catch (Exception e) {
            throw new FcsException(removeRootPathFromException(e), e);
        }
    }

    @Override
    public InputStream getInputStream(String hashname) throws FcsException {
        return open(hashname);
    }

    /**
     * Opens the file FIFn then look at the size value from offset.
     */
    @Override
    public long size(String hashname) throws FcsException {

        // Called only for its side effect of setting curSize from the entry header.
        open(hashname); // curSize will be updated
        return curSize;
    }

    @Override
    protected boolean exists(String hashname) throws FcsException {
        // Any failure, including a malformed name or a magic mismatch, counts as absent.
        try {
            open(hashname);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    synchronized public void remove(String hashname, boolean keepData) throws FcsException {

        // Header start of the entry being scanned, counting from the start of the container.
        long curPos = 0;
        // End of the last live entry; stays -1 when no live entry is found.
        long newLen = -1;

        try {
            String digest[] = hashname.split("\\:");
            if (digest.length != 3) {
                throw new FcsException("Invalid FileInFile hashname" + hashname);
            }
            this.curOffset = Long.parseLong(digest[2]);
            String fileName = digest[1]; // The real file name will be saved under Dir

            File dir = fileInDir(fileName);

            if (!fileName.equals(this.hashname) || !_rafWritable) {
                this.hashname = fileName;
                // Open/Close the last random access file

                if (_raf != null) {
                    saveInfos();
                    _raf.close();
                }
                _raf = new RandomAccessFile(dir, "rw");
                _rafWritable = true;
            }

            // Holds the lock that serialises marking and truncation of this container.
            File lockFile = new File(_dir, fileName + ".lck");
            lockFile.createNewFile();
            try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
                    FileChannel channel = raf.getChannel();
                    FileLock lock = channel.lock();) {
                // Now the lock is done.

                saveInfos();
                _raf.seek(0);
                FileInputStream is = new FileInputStream(_raf.getFD());
                while (true) {
                    long magic = readLong(is);
                    // End of file, or fewer than 8 bytes left.
                    if (magic == -1) {
                        // No more entries: drop trailing deleted entries
                        if (newLen >= 0) {
                            _raf.setLength(newLen);
                        }
                        break;
                    }

                    if (magicStart != magic) {
                        throw new FcsException("File in File not found");
                    }

                    this.curSize = readLong(is);
                    // Read flag
                    long flag = readLong(is);

                    // The target offset must equal a header start exactly; otherwise no entry is
                    // marked.
                    if (curPos == this.curOffset) {
                        // Mark file as deleted
                        _raf.seek(curPos + 16);
                        flag |= FLAG_DELETED;
                        writeLong(_raf, flag);
                    }
                    // 24 = magic, size and flags words. An entry at 0 with 100 data bytes puts the
                    // next header at 124.
                    curPos = curPos + this.curSize + 24;

                    // Remember the end of the last entry that is not deleted
                    if ((flag & FLAG_DELETED) != FLAG_DELETED) {
                        // If live entries end at 124 and only deleted entries follow, the file is
                        // later truncated to 124.
                        newLen = curPos;
                    }
                    // The descriptor is shared with the stream, so this skips the data, and the
                    // next read starts at the next header.
                    _raf.seek(curPos);
                }
            } finally {
                // Runs after try-with-resources has already released the lock.
                lockFile.delete();
            }

            // No live entry left: close and delete the container. hashname is cleared so the next
            // access reopens the file.
            if (newLen == -1) {
                try {
                    _raf.close();
                } catch (Exception e) {
                }
                _raf = null;
                this.hashname = null;
                Files.delete(dir.toPath());
            }
        } catch (Exception e) {
            throw new FcsException(removeRootPathFromException(e), e);
        }

        return;
    }

    /**
     * Saves the sizes of the written entries and closes the container file.
     *
     * @throws FcsException
     */
    @Override
    public void closeProtocol() throws FcsException {
        // Patches each recorded size into its entry header before the descriptor is closed.
        try {
            if (_raf != null) {
                try {
                    saveInfos();
                    if (FcsResources.forceFsyncOnClose()) {
                        _raf.getFD().sync();
                    }
                } finally {
                    _raf.close();
                }
            }

        } catch (Exception e) {
            throw new FcsException(removeRootPathFromException(e), e);
        }
    }

    /**
     * Returns the container file of the given name, which must lie inside the store directory.
     */
    private File fileInDir(String fileName) throws FcsException {
        // Rejects names that resolve to the store directory itself or outside it, such as "../x".
        File file = new File(_dir, fileName);
        Path base = new File(_dir, ".").getAbsoluteFile().toPath().normalize();
        Path target = file.getAbsoluteFile().toPath().normalize();
        if (target.equals(base) || !target.startsWith(base)) {
            throw new FcsException("Invalid FileInFile hashname" + fileName);
        }
        return file;
    }

    private static class FileInFileInfo {

        /**
         * Position of the entry's size word, 8 bytes past its header start.
         */
        long offset;
        long size;
        public void save( RandomAccessFile raf ) throws IOException {
            raf.seek( offset );
            writeLong( raf, size ); // updates the size.
        }
    }

    /**
     * Big-endian: the most significant byte is written first. For example, 0x0102 ends with the
     * bytes 01 02.
     */
    private static void writeLong(RandomAccessFile raf, long val) throws IOException {

        byte[] b = new byte[8];
        b[7] = (byte) (val & 0xFF);
        b[6] = (byte) ((val & 0xFF00) >> 8);
        b[5] = (byte) ((val & 0xFF0000) >> 16);
        b[4] = (byte) ((val & 0xFF000000) >> 24);
        b[3] = (byte) ((val & 0xFF00000000L) >> 32);
        b[2] = (byte) ((val & 0xFF0000000000L) >> 40);
        b[1] = (byte) ((val & 0xFF000000000000L) >> 48);
        b[0] = (byte) ((val & 0xFF00000000000000L) >> 56);

        raf.write(b);
    }
    private static void writeLong(OutputStream os, long val) throws IOException {
        byte[] b = new byte[8];
        b[7] = (byte) (val & 0xFF);
        b[6] = (byte) ((val & 0xFF00) >> 8);
        b[5] = (byte) ((val & 0xFF0000) >> 16);
        b[4] = (byte) ((val & 0xFF000000) >> 24);
        b[3] = (byte) ((val & 0xFF00000000L) >> 32);
        b[2] = (byte) ((val & 0xFF0000000000L) >> 40);
        b[1] = (byte) ((val & 0xFF000000000000L) >> 48);
        b[0] = (byte) ((val & 0xFF00000000000000L) >> 56);

        os.write(b);
    }

    /**
     * Reads a big-endian long, or returns -1 at end of stream.
     */
    private static long readLong(InputStream is) throws IOException {
        byte[] longBuf = new byte[8];
        // A short read before 8 bytes also returns -1, so a truncated header looks like end of
        // file.
        int readCnt = 0;
        while (readCnt != 8) {
            int cnt = is.read(longBuf, readCnt, 8 - readCnt);
            if (cnt == -1) {
                return -1;
            }
            readCnt += cnt;
        }

        return readLong(longBuf);
    }

    private static long readLong(byte[] buf) {
        // Masks drop the sign extension that the byte-to-long cast brings in for bytes 0x80 and
        // above.
        return 0xFF00000000000000L & ((long) buf[0] << 56)
                | 0x00FF000000000000L & ((long) buf[1] << 48)
                | 0x0000FF0000000000L & ((long) buf[2] << 40)
                | 0x000000FF00000000L & ((long) buf[3] << 32)
                | 0x00000000FF000000L & ((long) buf[4] << 24)
                | 0x0000000000FF0000L & ((long) buf[5] << 16)
                | 0x000000000000FF00L & ((long) buf[6] << 8)
                | 0x00000000000000FFL & ((long) buf[7] << 0);
    }

    @Override
    protected boolean supportHardLink() {
        return true;
    }

    @Override
    protected String createHardLink(String hashname) throws FcsException {
        throw new FcsException("Not Implemented");
    }

    /**
     * Orders by container name, then by numeric offset, so "FIF:a:9" sorts before "FIF:a:10". The
     * first field is not compared.
     */
    public static int compareHashName( String hashName1, String hashName2 ){
        String[] digest1 = hashName1.split("\\:");
        if (digest1.length != 3) {
            throw new IllegalArgumentException("Invalid FileInFile hashname" + hashName1);
        }
        String fileName1 = digest1[1]; 
        long offset1 = Long.parseLong(digest1[2]);
        
        String[] digest2 = hashName2.split("\\:");
        if (digest2.length != 3) {
            throw new IllegalArgumentException("Invalid FileInFile hashname" + hashName2);
        }
        String fileName2 = digest2[1]; 
        long offset2 = Long.parseLong(digest2[2]);
        
        
        int rc = fileName1.compareTo( fileName2);
        
        if ( rc == 0 ){
            rc = Long.compare( offset1, offset2 );
        }
        
        return rc;
    }

    ////////////////////////////////////////////////////
    protected void setLastModified(String hashname, long timems) throws FcsException {
    }

    public long getLastModified(String hashname) throws FcsException {
        return 0;
    }

    public ItemTreeItf getItemTreeItf(File f) throws FcsException {
        return null;
    }

    public ItemTreeItf getItemTreeItf(File f, LinkedList<File> fileNames) throws FcsException {
        return null;
    }

    public IndexTreeItf getIndexTree() throws FcsException {
        return null;
    }
}
