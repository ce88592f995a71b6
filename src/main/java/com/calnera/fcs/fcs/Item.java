package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsCheckSumInputStream;
import com.calnera.client.fcs.FcsCheckSumOutputStream;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.RefFileData;
import com.calnera.fcs.common.RequestData;
import com.calnera.fcs.fcs.probe.ProbeInputStream;
import com.calnera.fcs.fcs.probe.ProbeOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A fcs item, stored through the protocol of its location.
 */

@SuppressWarnings("deprecation")
public final class Item {
    private Location _location;
    private String _hashName;
    /**
     * Handed to the protocol when the output stream is opened and read only after that call;
     * getHashName falls back to it while FcsResources.isNull reports _hashName as unset.
     */
    private StringBuilder _temphashName = new StringBuilder();
    private String _fileName;

    /** Co-relation-ID */
    // Default it to blank so that the same id (blank) is obtained for the use cases other than checkin
    private String _corelationId = "";
    @SuppressWarnings("unused")
    private String _path;
    @SuppressWarnings("unused")
    private RequestData _request;
    /**
     * -1 means unknown: getSize then asks the protocol, and end() and _getInputStream derive the
     * last byte from it.
     */
    private long _size = -1;
    private FcsContext _fcsContext;
    /**
     * _start and _end are inclusive byte offsets and -1 leaves that bound open, e.g. 100 and 199
     * select 100 bytes.
     */
    private long _start = -1;
    private long _end = -1;

    private String fileNameOverride;

    private String _DBchksum = "";
    // temp var to compute DB checksum in a checkout
    private FcsCheckSumInputStream _fbis = null;
    // temp var to compute DB checksum in a checkin
    private FcsCheckSumOutputStream _fbos = null;
    private boolean _computeDBChecksum = false;
    private boolean _DBchecksumWarnOnly = false;

    // temp var to compute Network checksum in a checkout
    private FcsCheckSumInputStream _nbis = null;
    // temp var to compute Network checksum in a checkin
    private FcsCheckSumOutputStream _nbos = null;
    // whether the Network checksum is computed
    private boolean _computeNetworkChecksum = false;

    // future of the checkin
    private Future<Boolean> _checkinEnded;
    // a prefetch stream in case it comes from an async
    private InputStream prefetchStream;

    private boolean validateMediaType;
    private boolean validateMediaTypeWarnOnly;
    // is the mediatype validation done on the file
    private boolean mediaValidated;


    private Map<String, String> additionalinfo;

    /**
     * constructor for a checkin item
     *
     * @param location
     * @param context
     * @param request
     */
    private Item(Location location, FcsContext context, RequestData request, Map<String, String> additionalinfo) {
        _location = location;
        _fcsContext = context;
        _request = request;
        this.additionalinfo = additionalinfo;
    }

    /**
     * constructor for a checkout item
     */
    private Item(Location location, String path, String hashName, FcsContext context, long fileSize) {
        this(location, path, hashName, context, fileSize, null, null, -1, -1, null);
    }

    /**
     * constructor for a checkout item
     */
    private Item(Location location, String path, String hashName, FcsContext context, long fileSize, String fileName) {
        this(location, path, hashName, context, fileSize, fileName, null, -1, -1, null);
    }

    /**
     * Constructor for a checkout item
     */
    private Item(Location location, String path, String hashName, FcsContext context, long fileSize, String fileName,
            String dbchecksum, long start, long end, Map<String, String> additionalinfo) {
        _location = location;
        _fcsContext = context;
        // An empty path is stored as null, so getPath has a single "no path" value.
        _path = (path == null || path.equals("")) ? null : path;
        _hashName = hashName;
        _size = fileSize;
        _fileName = fileName;
        _DBchksum = dbchecksum;
        _start = start;
        _end = end;
        this.additionalinfo = additionalinfo;
    }

    /**
     * Get item file name.
     *
     * @return The file name.
     */
    public String getFileName() {
        return _fileName;
    }

    public String getHashName() {
        if (FcsResources.isNull(_hashName)) {
            _hashName = _temphashName.toString();
        }
        return _hashName;
    }

    /**
     * These getters read additionalinfo, which the short checkout constructors leave null, so they
     * need an item built with that map.
     */
    public String getVcPath() {
        return additionalinfo.get("path");
    }

    public boolean getVcLock() {
        // Reads the "unlock" entry; absent or any value other than "true" (ignoring case) gives
        // false.
        return Boolean.parseBoolean(additionalinfo.get("unlock"));
    }

    public String getSpecifier() {
        String specifier = additionalinfo.get("specifierTag");
        if (specifier == null) {
            specifier = "";
        }
        return specifier;
    }

    public String getSpecifierType() {
        String specifierType = additionalinfo.get("specifierTypeTag");
        if (specifierType == null) {
            specifierType = "";
        }
        return specifierType;
    }

    public String getQualifier() {
        return getInterfaceRequestData();
    }

    public String getComment() {
        return additionalinfo.get("comment");
    }

    /**
     *
     * @return generated or processed path
     */
    public String getPath() {
        return _path;
    }

    /**
     * set the size if this size was not set while we created the item.
     *
     * @param s
     */
    public void setSize(long s) {
        _size = s;
    }

    /**
     * set the database checksum
     *
     * @param s
     */
    public void setDBCheckSum(String s) {
        _DBchksum = s;
    }

    /**
     * set the compute of the checksum on the item.
     *
     * @return <I>void</I>
     */
    public void computeDBChecksum(boolean option) {
        // Sticky: once on it stays on, so a later false cannot switch the DB checksum off.
        _computeDBChecksum = option || _computeDBChecksum;
    }

    /**
     * set the compute of the checksum on the item.
     *
     * @param option
     *            : true : compute the checksum of the item
     * @return <I>void</I>
     */
    public void computeNetworkChecksum(boolean option) {
        _computeNetworkChecksum = option;
    }

    /**
     * gives the info that the DB checksum is on
     *
     * @return boolean
     */
    public boolean isDBChecksum() {
        // The location can force checksumming even when the item flag is off.
        return _computeDBChecksum || _location.isChecksum();
    }

    /**
     * gives the info that the Network checksum is on
     *
     * @return boolean
     */
    public boolean isNetworkChecksum() {
        return _computeNetworkChecksum;
    }


    /**
     * set the compute of the checksum to warn only mode.It simply check if the compute checksum of the item is the same as the check in time
     * Does not set the new checksum in the item
     *
     * <p>
     * <code> dbchecksumVerifyOnly()</code> must be call before <code>getInputStream</code>
     * </p>
     *
     * @param option
     *            : true : is on
     * @return <I>void</I>
     */
    public void dBchecksumWarnOnly(boolean option) {
        // The location's warn-only setting wins over a false option.
        _DBchecksumWarnOnly = option || _location.isChecksumWarnOnly();
    }

    /**
     * return the dbchecksumVerifyOnly
     *
     * @return boolean:
     */
    public boolean isDBChecksumWarnOnly() {
        return _DBchecksumWarnOnly;
    }

    /**
     * get the DB checksum
     *
     * @return String : the DB checksum
     */
    public String getDBCheckSum() {
        return _DBchksum;
    }

    /**
     * get the DB checksum which has been computed while transfer the data from a stream in a checkout, else returns null.
     * Does not update the internal checksum
     * <p>
     * <code>computeChecksum(true)</code> must be call before <code>getInputStream</code>
     * </p>
     *
     * @return <I>String</I> return the new DB checksum value
     */
    public String getDBCheckSumFromInputStream() {
        String computedChecksum = null;
        if (_fbis != null) {
            computedChecksum = _fbis.getDigestInHEX();
        }
        return computedChecksum;
    }

    /**
     * get the Network checksum which has been computed while transfer the data from a stream in a checkout, else returns null.
     * Does not update the internal checksum
     * <p>
     * <code>computeChecksum(true)</code> must be call before <code>getInputStream</code>
     * </p>
     *
     * @return <I>String</I> return the new Network checksum value
     */
    public String getNetworkCheckSumFromInputStream() {
        String computedChecksum = null;
        if (_nbis != null) {
            computedChecksum = _nbis.getDigestInHEX();
        }
        return computedChecksum;
    }

    /**
     * get the DB checksum which has been computed while transfer the data in a stream in a checkin, else returns the checksum passed-in<br>
     * Then update the DB checksum
     * <p>
     * <code>computeChecksum(true)</code> must be call before <code>getOutputStream</code>
     * </p>
     *
     * @return <I>String</I> return the new DB checksum value
     */
    public String getDBCheckSumFromOutputStream() {
        // Consumes the checkin digest. The first call stores it in _DBchksum and drops the stream,
        // and later calls return the stored value. With no digest stream the passed-in checksum
        // comes back unchanged.
        if (_fbos != null) {
            _DBchksum = _fbos.getDigestInHEX();
            _fbos = null;
        }
        return _DBchksum;
    }

    /**
     * get the Network checksum which has been computed while transfer the data in a stream in a checkin.
     * Return null if there is no checksum
     * <p>
     * <code>computeNetworkChecksum(true)</code> must be call before <code>getOutputStream</code>
     * </p>
     *
     * @return <I>String</I> return the new Network checksum value
     */
    public String getNetworkCheckSumFromOutputStream() {
        String computedChecksum = null;
        if (_nbos != null) {
            computedChecksum = _nbos.getDigestInHEX();
        }
        return computedChecksum;
    }

    /**
     * get the interface specific data
     * 
     * @return the interface specific data or blank string if not set
     */
    public String getInterfaceRequestData() {
        String data = additionalinfo.get("interfaceRequestData");
        if (data == null) {
            data = "";
        }
        return data;
    }

    /**
     * Get item size.
     * Asks the protocol for the size if it is not already set.
     *
     * @return The item size.
     */
    public long getSize() {
        // A failed lookup is only logged; _size then stays negative and that value is returned.
        if (_size < 0) {
            try {
                _size = getProtocol().size(getHashName());
            } catch (Exception e) {
                Logger.log("Item getSize " + e.toString(), 3);
            }
        }
        return _size;
    }

    /**
     *
     * @return the protocol associated to this item
     * @throws FcsException
     */
    public Protocol getProtocol() throws FcsException {
        return _fcsContext.getProtocol(_location);
    }

    // --- PUBLIC METHODS ---//

    /**
     * get the transport is finish
     *
     * @throws FcsException
     */
    public void transportDone() throws FcsException {
        Protocol protocol = getProtocol();
        if (protocol instanceof ExternalProtocol) {
            ((ExternalProtocol) protocol).transportDone();
        }
    }

    /**
     * get the output stream corresponding to item.<br>
     * <p>
     * <code>computeChecksum(true)</code> must be call before <code>getOutputStream</code>
     * </p>
     *
     * @param fileName
     *            the name of the file to store (without any path)
     * @return outputstream
     * @throws FcsException
     */
    public OutputStream getOutputStream(String fileName) throws FcsException {
        _fileName = fileName;

        OutputStream os = _getOutputStreamInternal();

        // With async writes the close finishes later; endCheckin waits on any future set through
        // setCheckinEnd before reading size and checksum.
        if (FcsResources.isAsyncWriteEnabled()) {
            // we wrap in an asycnch checkin
            os = new AsyncCloseOutputStream(this, os, _fcsContext);
        }

        return os;
    }

    /**
     *
     * @return output stream.
     * @throws FcsException
     */
    public OutputStream _getOutputStreamInternal() throws FcsException {
        try {
            Protocol protocol = getProtocol();
            // Only the opening of the stream is timed, and the probe receives that latency.
            long begin = System.nanoTime();
            OutputStream os = protocol.getOutputStream(_temphashName);
            long elapsedTime = System.nanoTime() - begin;

            // The name is read from the builder only after the protocol has received it to open
            // the stream.
            _hashName = _temphashName.toString();

            os = new ProbeOutputStream(os, elapsedTime, _fcsContext);

            FCSStreamFilter filter = getFilter();

            // Each wrapper sees the bytes before the ones created earlier. The DB digest, wrapped
            // first, covers the bytes as they reach the protocol after the filter. The network
            // digest, outermost, covers the bytes as the caller writes them.
            if (_computeDBChecksum) {
                _fbos = new FcsCheckSumOutputStream(os, _DBchksum);
                os = _fbos;
            }

            if (filter != null) {
                os = filter.getCheckinStream(_fcsContext, _location, os);
            }

            if (FcsResources.doAVCheck()) {
                os = new ClamAVOutputStream(os, _fcsContext);
            }

            if (_computeNetworkChecksum) {
                // Without a filter the DB digest stream doubles as the network one instead of
                // adding a second digest.
                if (filter != null || !_computeDBChecksum) {
                    _nbos = new FcsCheckSumOutputStream(os, null);
                    os = _nbos;
                } else {
                    _nbos = _fbos;
                }
            }

            return os;
        } catch (Exception e) {
            throw new FcsException(e);
        }

    }

    private FCSStreamFilter getFilter() {
        return _location.getFilter();
    }

    /**
     * delete the item
     *
     * @param force
     *            deletion (even if the last version)
     * @param storageOnly
     *            deletion (only in the storage. work only with hard link)
     * @param comment
     *            for the log
     * @throws FcsException
     */
    public void remove(boolean force, boolean storageOnly, String comment) throws FcsException {
        getProtocol().remove(getHashName(), force, storageOnly, comment);
    }

    public void callInputStream() throws FcsException {
        // A pending prefetch is kept, so repeated calls start no second task.
        if (prefetchStream != null) {
            return;
        }
        InOutAsyncItemStream is = new InOutAsyncItemStream(this);
        // If the executor refuses the task, nothing is prefetched and getInputStream opens the
        // stream itself.
        if (FcsExecutorService.submit(_fcsContext, is)) {
            prefetchStream = is;
        }
    }


    /**
     * get the input stream corresponding to item.<br>
     * <p>
     * <code>computeChecksum(true)</code> must be call before <code>getInputStream</code>
     * </p>
     *
     * @return inputstream
     * @throws FcsException
     */
    public InputStream getInputStream() throws FcsException {
        long begin = System.nanoTime();
        InputStream is = prefetchStream;
        if (is == null) {
            is = _getInputStream();
        } else {
            // the prefetched stream is handed out only once
            prefetchStream = null;
        }
        // For a prefetched stream this measures only the handoff, not the opening.
        long elapsedTime = System.nanoTime() - begin;
        is = new ProbeInputStream(is, elapsedTime, _fcsContext);
        return is;
    }

    /**
     * get the input stream corresponding to item.<br>
     * <p>
     * <code>computeChecksum(true)</code> must be call before <code>getInputStream</code>
     * </p>
     *
     * @return inputstream
     * @throws FcsException
     */
    public InputStream _getInputStream() throws FcsException {

        // compute start and end

        long start = _start;

        // An open end means the last byte, so with _size 1000 end becomes 999. With _size unknown
        // (-1) it becomes -2, which still equals _size - 1, so an unranged read of unknown size
        // takes the whole-stream path.
        long end = _end;
        if (end == -1)
            end = _size - 1;

        InputStream in = getInternalInputStream();

        // optimal return
        if (_start == -1 && end == _size - 1) {
            // Whole file requested: no skip and no range filter.
            return in;
        }


        // skip if needed
        if (_start <= 0) {
            // Both 0 and -1 mean reading from the first byte.
            start = 0;
        } else {
            try {
                // skip may stop short, so the remainder is read and discarded in chunks of at most
                // 8 KiB. Reaching end of stream before start is an error.
                long skipped = in.skip(start);

                while (skipped < start) {
                    byte[] temp = new byte[8 << 10];
                    int size = in.read(temp, 0, (int) Math.min(start - skipped, temp.length));

                    if (size < 0) {
                        in.close();
                        throw new FcsException("Reach end of file while skipping");
                    }

                    skipped += size;
                }
            } catch (IOException e) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // the skip failure is reported below
                }
                throw new FcsException(e);
            }
        }

        // return without filtering if we can
        if (end == _size - 1) {
            // A range that runs to end of file needs only the skip. Otherwise the filter below
            // caps the read at end - start + 1 bytes, e.g. 100..199 gives 100.
            return in;
        }

        // filter if needed
        return new RangeFilterInputStream(in, end - start + 1);
    }


    /**
     *
     * @return input stream.
     * @throws FcsException
     */
    private InputStream getInternalInputStream() throws FcsException {
        try {
            Protocol protocol = getProtocol();
            // The raw _end is passed, which is -1 for an open-ended read.
            InputStream is = protocol.getInputStream(getHashName(), _end);

            FCSStreamFilter filter = getFilter();

            // Read order mirrors checkin. The DB digest wraps the protocol stream and sees the
            // stored bytes before the filter. The network digest wraps the filter output, which is
            // what the caller reads.
            if (_computeDBChecksum) {
                _fbis = new FcsCheckSumInputStream(is, _DBchksum);
                is = _fbis;
            }

            if (filter != null) {
                is = filter.getCheckoutStream(_fcsContext, _location, is);
            }

            if (_computeNetworkChecksum) {
                if (filter != null || !_computeDBChecksum) {
                    _nbis = new FcsCheckSumInputStream(is);
                    is = _nbis;
                } else {
                    _nbis = _fbis;
                }
            }

            return is;
        } catch (FcsException fe) {
            // FcsException passes through unchanged; other failures are wrapped.
            throw fe;
        } catch (Exception e) {
            throw new FcsException(e);
        }
    }

    /**
     * does the item exists in the storage ?
     *
     * @return boolean
     * @throws FcsException
     */
    public boolean exists() throws FcsException {
        return getProtocol().exists(getHashName());
    }

    /**
     * Get the storage last modify time.
     *
     * @return modify time.
     */
    public long getStorageLastModified() throws FcsException {
        return getProtocol().getLastModified(getHashName());
    }

    /**
     * create an item for a checkin.
     *
     * @param checkin
     *            the checkin data
     * @param fcsContext
     *            the fcs context
     */
    public static Item newItem(CheckinData checkin, FcsContext fcsContext) throws FcsException {
        Item i = new Item(fcsContext.getLocation(checkin), fcsContext, checkin, checkin.getadditionalinfo());
        // The checkin data decides whether the written bytes get a DB checksum.
        i.computeDBChecksum(checkin.getDBChecksumOn());
        i.setCorelationID(checkin.getCorelationID());
        return i;
    }

    /**
     * create an item corresponding to a file.
     *
     * @param hashName
     *            the hashName of the item (eg: stored by the Fcs)
     */
    public static Item getItem(Location location, String hashName, FcsContext fcsContext, String fileName,
            long fileSize) throws FcsException {
        return new Item(location, null, hashName, fcsContext, fileSize, fileName);
    }

    /**
     * create an item corresponding to a file to check out.
     *
     * @param checkout
     *            the checkout data
     * @param fcsContext
     *            the fcs context
     */
    public static Item getItem(CheckoutData checkout, FcsContext fcsContext) throws FcsException {
        Item i = new Item(fcsContext.getLocation(checkout),
                checkout.getPath(),
                checkout.getHashName(), fcsContext, checkout.getFileSize(), checkout.getFileName(),
                checkout.getDBChecksum(), checkout.getStart(),
                checkout.getEnd(), checkout.getAdditionalInfo());
        i.setCorelationID(checkout.getCorelationID());
        // A range read digests only part of the file and could never match the stored checksum.
        if (checkout.getDBChecksumOn() && i._start == -1 && i._end == -1) {
            //we do check the checksum only if we read the whole file
            i.computeDBChecksum(true);
        }
        if (fcsContext.isNetworkChecksum()) {
            i.computeNetworkChecksum(true);
        }
        i.fileNameOverride = checkout.getFileNameOverride();
        return i;
    }

    /**
     * create an item only known by its hashName
     *
     * @param fcsPath
     */
    public static Item getItem(RequestData request, String fcsPath, FcsContext fcsContext) throws FcsException {
        // Size -1 makes getSize ask the protocol on first use.
        return new Item(fcsContext.getLocation(request), null, fcsPath, fcsContext, -1);
    }

    /**
     * only for checkout
     *
     * @param hashname
     */
    public void setHashName(String hashname) {
        _hashName = hashname;
    }

    /**
     * set the corelationId
     *
     * @param corelationid
     */
    public void setCorelationID(String corelationid) {
        _corelationId = corelationid;
    }

    /**
     * return the corelationId
     *
     * @return String: corelationId
     */
    public String getCorelationID() {
        return _corelationId;
    }

    /**
     * set the file name en hasname of an item
     *
     * @param fileName
     * @param hashName
     */
    public void setFileAndHashNames(String fileName, String hashName) {
        _fileName = fileName;
        _hashName = hashName;
    }

    /**
     * Get the content size.
     *
     * @return the content size
     */
    public long getContentSize() {
        try {
            Protocol protocol = getProtocol();
            // -1 for protocols that are not external and for any failure.
            if (!(protocol instanceof ExternalProtocol)) {
                return -1;
            }
            return ((ExternalProtocol) protocol).getContentSize();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * get the access time of a file!
     *
     * @return
     * @throws FcsException
     */
    public long getAtime() throws FcsException {
        try {
            return getProtocol().atime(getHashName());
        } catch (IOException e) {
            throw new FcsException(e);
        }
    }

    public String getUserName() {
        return _fcsContext.getUserName();
    }

    /**
     * Range bounds with the -1 defaults resolved to 0 and _size - 1, end inclusive.
     */
    public long start() {
        if (_start == -1)
            return 0;
        return _start;
    }

    /**
     *
     * @return end of the chunk inclusif
     */
    public long end() {
        if (_end == -1)
            return _size - 1;
        return _end;
    }

    /**
     * does the transferedSize corresponds to the original AND that for a partial
     * or not.
     * cannot do anything if the protocol does not store the file size internally.
     * throws an FcsException. Only when the filesize does not corresponds
     *
     * @param transferedSize
     * @throws FcsException
     */
    public void validateTransferedSize(long transferedSize) throws FcsException {
        // Without a stored size there is nothing to compare against.
        if (!getProtocol().filesizeStoredInDB()) {
            return;
        }
        // could be a partial size
        if (isPartial() && transferedSize == (end() - start() + 1)) {
            // A range passes when the count matches it, e.g. 100..199 with 100 bytes. An open
            // bound is resolved through start() and end().
            return;
        }
        if (transferedSize == _size) {
            return;
        }

        throw new FcsException("Error in the checkout of " + _fileName + " invalid file size\n" + "Size from the Ticket : " + _size + "\n"
                + "Size Transfered : " + transferedSize);
    }

    /**
     * create an item by a ref
     *
     * @return the created {@link Item}
     * @throws FcsException
     */
    public static Item createFromUrl(FcsContext fcsContext, RefFileData refFileData) throws FcsException {
        Item i = newItem(refFileData, fcsContext);
        // The reference name from the protocol replaces any hash name on the new item.
        i._hashName = i.getProtocol().createRef(refFileData.getUrl());
        return i;
    }

    /**
     * recreate a hardlink for an object
     */
    public Item createHardLink(FcsContext fcsContext, CheckinData data) throws FcsException {
        Item i = newItem(data, fcsContext);
        // The new item points at a hard link of this item's stored entry and keeps this item's
        // file name.
        i._hashName = i.getProtocol().createHardLink(_hashName);
        i._fileName = _fileName;
        return i;
    }

    public void endCheckin(JobReceipt<CheckinResponse> receipt) throws FcsException, InterruptedException,
            ExecutionException {
        // Waits for the async close first, so size and checksum reflect the finished write. A
        // failed write surfaces as ExecutionException.
        waitCheckinEnd();
        String fileName = getFileName();
        // The file name is set when a stream is opened through getOutputStream or set explicitly;
        // without it the request is rejected with status 400.
        if (fileName == null) {
            throw new FcsException("The request does not contain the stream for this request", 400);
        }

        // Consumes the digest stream, so the checksum is read once here and reused below.
        String checksum = getDBCheckSumFromOutputStream();
        if (isDBChecksum() && checksum != null) {
            Logger.log(_fcsContext, "Checksum: " + fileName + ", " + getHashName() + " Checksum=" + checksum);
        }
        long size = getSize();

        // Only checkin items carry CheckinData in _request.
        CheckinResponse response = new CheckinResponse((CheckinData) _request, getHashName(), fileName,
                size,
                getCorelationID(), checksum, mediaValidated);
        receipt.addResponse(response);
    }

    /**
     * Waits for the asynchronous close of the output stream, if there is one.
     */
    public void waitCheckinEnd() throws InterruptedException, ExecutionException {
        if (_checkinEnded != null) {
            _checkinEnded.get();
        }
    }

    public void setCheckinEnd(Future<Boolean> future) {
        _checkinEnded = future;
    }

    /**
     * @return the validateMediaType
     */
    public boolean isValidateMediaType() {
        return validateMediaType;
    }

    /**
     * @param validateMediaType
     *            the validateMediaType to set
     */
    public void setValidateMediaType(boolean validateMediaType) {
        this.validateMediaType = validateMediaType;
    }

    /**
     * @return the validateMediaTypeWarnOnly
     */
    public boolean isValidateMediaTypeWarnOnly() {
        return validateMediaTypeWarnOnly;
    }

    /**
     * @param validateMediaTypeWarnOnly
     *            the validateMediaTypeWarnOnly to set
     */
    public void setValidateMediaTypeWarnOnly(boolean validateMediaTypeWarnOnly) {
        this.validateMediaTypeWarnOnly = validateMediaTypeWarnOnly;
    }


    public Map<String, String> getAdditionalinfo() {
        return additionalinfo;
    }

    public String getFileNameOverride() {
        return fileNameOverride;
    }

    public boolean isPartial() {
        // True if either bound is set, even when the other stays open.
        return _start != -1 || _end != -1;
    }

    public boolean isMediaValidated() {
        return mediaValidated;
    }

    public void setMediaValidated(boolean mediaValidated) {
        this.mediaValidated = mediaValidated;
    }

}
