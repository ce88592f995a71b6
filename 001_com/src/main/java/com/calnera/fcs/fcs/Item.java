/*
 * Represents one stored file and opens its read and write streams through the Protocol of its
 * Location, with optional checksum and filter layers. Factories resolve the Location from request
 * data or take it directly. The Protocol is created lazily and cached per location name on the
 * shared FcsContext. Both directions stack the same layers over the protocol stream: probe, then
 * DB checksum, then filter, then network checksum. Reads can then narrow the stream to a byte
 * range. The checksum getters return null until the matching stream has been built.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsCheckSumInputStream;
import com.calnera.client.fcs.FcsCheckSumOutputStream;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CopyData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.RequestData;
import com.calnera.fcs.fcs.probe.ProbeInputStream;
import com.calnera.fcs.fcs.probe.ProbeOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Item {
	
	private Location _location;
	
	private String _hashName;
	
	private String _fileName;
	
	private String _corelationId = "";
	
	private String _path;
	
	private RequestData _request;

	/**
	 * -1 means unknown; getSize() then asks the protocol.
	 */
	private long _size = -1L;
	
	private FcsContext _fcsContext;
	
	private boolean _lock;
	
	private String _format;

	/**
	 * Inclusive byte offsets of a requested range; -1 marks an unset bound.
	 */
	private long _start = -1;
	private long _end = -1;
	/**
	 * In range mode, writes reopen the existing hash name instead of creating a new entry, and
	 * setSize adds _lastSize.
	 */
	private boolean _rangeMode = false;
	private long _lastSize;


	/**
	 * _DBchksum is handed to both DB checksum streams. The f-streams are built only when
	 * _computeDBChecksum is set, and the n-streams only when _computeNetworkChecksum is set.
	 */
	private String _DBchksum = "";
	private FcsCheckSumInputStream _fbis = null;
	private FcsCheckSumOutputStream _fbos = null;
	private boolean _computeDBChecksum = false;
	private boolean _DBchecksumWarnOnly = false;

	private FcsCheckSumInputStream _nbis = null;
	private FcsCheckSumOutputStream _nbos = null;
	private boolean _computeNetworkChecksum = false;

	/**
	 * Used by newItem only; path and hash name stay null and size stays -1.
	 */
	private Item (final Location location,
				final FcsContext fcsContext,
				final RequestData requestData) {
		_location = location;
		_fcsContext = fcsContext;
		_request = requestData;

	}

	private Item(final Location location, 
				final String	path, 
				final String		hashName, 
				final FcsContext context, 
				final long size,
				final boolean lock) {
        this(location, path, hashName, context, size, lock, null, null, -1L, -1L);
	}

	private Item(final Location location, 
				final String path, 
				final String hashName, 
				final FcsContext context, 
				final long size,
				final boolean lock, 
				final String fileName) {
        this(location, path, hashName, context, size, lock, fileName, null, -1L, -1L);
	}

	private Item(final Location location, 
				final String path, 
				final String hashName, 
				final FcsContext context, 
				final long size,
				final boolean lock, 
				final String fileName, String DBchksum, long start, long end) {
		_location = location;
		_fcsContext = context;
		// An empty path is stored as null, so getPath returns null for both.
		_path = (path == null || path.equals("")) ? null : path;
		_hashName = hashName;
		_size = size;
		_lock = lock;
		_fileName = fileName;
		_DBchksum = DBchksum;
		_start = start;
		_end = end;
		// Two range bounds replace the size argument with the range length: start 100 and end 199
		// give 100.
		if(_start!=-1 && _end!=-1) _size = _end-_start+1;
	}	
	
	public String getFileName() {
		return _fileName; 
	}
	
	public String getHashName() {
		return _hashName;
	}

	/**
	 * Empty without request data; otherwise the request data is expected to be CheckinData, and
	 * other types throw ClassCastException.
	 */
	public String getVcPath() {
		String path = "";
		if (_request != null) {
            path = ((CheckinData) _request).getPath();
		}
		return path;
	}
	
	public String getSpecifier() {
		if(_request != null) {
			return((CheckinData)_request).getSpecifier();
		}else {
			return "";
		}	
	}
	
	public String getSpecifierType() {
		if(_request != null) {
			return((CheckinData)_request).getSpecifierType();
		}else {
			return "";
		}	
	}

	public String getQualifier() {
		return getInterfaceRequestData();
	}

	public String getComment() {
		String comment = null;
		if(_request != null && _request instanceof CheckinData) {
			comment = ((CheckinData)_request).getComment();
		}
		return comment;
	}
	

	public boolean getLock() {
		return _lock;
	}

	public String getPath() {
		return _path;
	}

	/**
	 * In range mode the chunk size is added to the earlier total: 500 bytes after
	 * setLastSize(1000) gives 1500.
	 */
	public void setSize(long size) {

		_size = size;
		if(_rangeMode)
			_size += _lastSize;
	}
	
	public void setDBCheckSum(String chksum) {
		_DBchksum = chksum;
	}

	public void computeDBChecksum(boolean val) {
		_computeDBChecksum = val;
	}
	
	public void computeNetworkChecksum(boolean val) {
		_computeNetworkChecksum = val;
	}

	public boolean isDBChecksum() {
		return _computeDBChecksum;
	}
	
	public boolean isNetworkChecksum() {
		return _computeNetworkChecksum;
	}

	public void dBchecksumWarnOnly(boolean val)
	{
		_DBchecksumWarnOnly = val;
	}
	
	public boolean isDBChecksumWarnOnly()
	{
		return _DBchecksumWarnOnly;
	}
	
	public String getDBCheckSum() {
		return _DBchksum;
	}
	
	/**
	 * Null until an input stream with the DB checksum layer has been opened.
	 */
	public String getDBCheckSumFromInputStream() {
		String chksum = null;
		if(_fbis != null) {
			chksum = _fbis.getDigestInHEX();
		}
		return chksum;
	}
	public String getNetworkCheckSumFromInputStream() {
		String chksum = null;
		if(_nbis != null) {
			chksum = _nbis.getDigestInHEX();
		}
		return chksum;
	}
	
	public String getDBCheckSumFromOutputStream() {
		String chksum = null;
		if(_fbos != null) {
			chksum = _fbos.getDigestInHEX();
		}
		return chksum;
	}
	
	/**
	 * Null until getOutputStream has built the network checksum layer.
	 */
	public String getNetworkCheckSumFromOutputStream() {
		String chksum = null;
		if(_nbos != null) {
			chksum = _nbos.getDigestInHEX();
		}
		return chksum;
	}

	/**
	 * CheckinData yields its interface request data and CopyData its embedded ticket map string;
	 * other types or no request give null.
	 */
	public String getInterfaceRequestData()
	{
		String irData = null;
		if(_request!=null)
		{
			if(_request instanceof CheckinData)
				irData = ((CheckinData)_request).getInterfaceRequestData();
			if(_request instanceof CopyData)
				irData = ((CopyData)_request).getEmbededTicketMapString();
		}
		return irData;
	}

	/**
	 * Looked up lazily and cached; a failed lookup leaves the size negative, so the next call
	 * tries again.
	 */
	public long getSize() {
		if (_size < 0)
			try {
				_size = getProtocol().size(_hashName);
			} catch (Exception e) {
				// size stays unknown
			}
		return _size;
	}

	/**
	 * Double-checked under a lock on the shared context, so concurrent items for one location
	 * create a single Protocol.
	 */
	public Protocol getProtocol() throws FcsException {
        String protocolName = _location.getName();
        if (_fcsContext.getProtocol(protocolName) == null) {
            synchronized (_fcsContext) {
                if (_fcsContext.getProtocol(protocolName) == null) {
                    _fcsContext.setProtocol(protocolName, Protocol.getProtocol(_fcsContext, _location));
                }
            }
        }
        return _fcsContext.getProtocol(protocolName);
    }

	// Lets an external protocol complete its transport
	public void transportDone() throws FcsException
	{
		Protocol pr = getProtocol();
		if (pr instanceof ExternalProtocol)
			((ExternalProtocol)pr).transportDone();
		return;
	}

	/**
	 * Stores fileName, then either reopens the current hash name in range mode or creates a new
	 * entry whose returned hash name replaces _hashName.
	 */
	public OutputStream getOutputStream(String fileName) throws FcsException {
		try {
			_fileName = fileName;
			Protocol protocol = getProtocol();
                
            
            // Only opening and stream lookup are timed, and the time is handed to the probe.
            long startTime = System.currentTimeMillis();
			
			if(isRangeMode())
				protocol.open(_hashName);
			else
				_hashName = protocol.create(fileName);


			OutputStream os = protocol.getOutputStream();
			
			long timeTaken = System.currentTimeMillis() - startTime;

			os = new ProbeOutputStream(os, timeTaken, _fcsContext );
			
			FCSStreamFilter filter = getFilter();

			// Order matters: the DB checksum sits under the filter, so it covers the bytes as
			// stored. The network checksum sits on top and covers the bytes as received.
			if (_computeDBChecksum) {
				_fbos = new FcsCheckSumOutputStream(os, _DBchksum);
				os = _fbos;
			}
			
			if(filter!=null) {
				os = filter.getCheckinStream(_fcsContext, _location, os);
            }

			if(_computeNetworkChecksum)
			{
				_nbos = new FcsCheckSumOutputStream(os);
				os = _nbos;
			}

			return os;
		} 
		catch (Exception ioe) {
			throw new FcsException(ioe);
		}
    }

    private FCSStreamFilter getFilter() {
		FCSStreamFilter filter = _location.getFilter ();
        return filter;
    }

	public void remove() throws FcsException {
		getProtocol().remove (_hashName);
	}

	/**
	 * Without bounds, returns the whole stream. Otherwise skip() jumps to _start, and reads of up
	 * to 8192 bytes cover any shortfall; a stream that ends early just stops. Skipped bytes still
	 * pass the checksum layers. Example: _start 10000, skip returning 0, reads 8192 then 1808
	 * bytes. With both bounds the result is limited to end-start+1 bytes, so 0..99 gives 100.
	 */
	public InputStream getInputStream() throws FcsException {
		InputStream is = getInternalInputStream();

		if(_start==-1 && _end==-1)
			return is;

		// A negative start is treated as 0.
		if(_start<=0)
			_start = 0;
		else
		{	// Need to skip..
			try{
				long skipped = is.skip(_start);
				while (skipped < _start) {
					int read = is.read( new byte[8192], 0, (int)Math.min(_start - skipped, 8192L));
					if (read < 0)
						// truncated file
						break;
					skipped += read;
				}
			}catch(IOException ioe)
			{
				throw new FcsException(ioe);
			}
		}

		// With only a start, the rest of the stream is returned and _end is set to size - 1.
		if(_end==-1) {
			_end = _size - 1;
			return is;
		}

		is = new RangeFilterInputStream(is, _end - _start + 1);

		return is;
	}
	
	/**
	 * Same layer order as writing, so the DB checksum sees stored bytes and the network checksum
	 * sees the bytes as they leave.
	 */
	private InputStream getInternalInputStream() throws FcsException {
		try {
			Protocol protocol = getProtocol();
			
			long startTime = System.currentTimeMillis(); 
			
			protocol.open(_hashName);
			
			InputStream is = protocol.getInputStream();
			long timeTaken = System.currentTimeMillis() - startTime;
			is = new ProbeInputStream(is, timeTaken, _fcsContext);

			FCSStreamFilter filter =  getFilter();

			if (_computeDBChecksum) {
				_fbis = new FcsCheckSumInputStream(is, _DBchksum);
				is = _fbis;
			}
			
			if (filter != null) {
				is = filter.getCheckoutStream(_fcsContext, _location, is);
            }
			
			if(_computeNetworkChecksum)
			{
				_nbis = new FcsCheckSumInputStream(is);
				is = _nbis;
			}

			return is;
		}
		catch (FcsException fe) {
			throw fe;
		}
		catch (Exception ioe) {
			throw new FcsException(ioe);
		}
	}	

	public boolean verifyFile() throws FcsException{
		return getProtocol().exists(_hashName);
	}	
	
	public static Item newItem(RequestData requestData, FcsContext context) throws FcsException {
		Location loc = context.getLocation(requestData);
		return new Item(loc, context, requestData);
	}

	public static Item getItem(Location location, final String hashName, final FcsContext context, 
				final String fileName, long size) throws FcsException {

		return new Item(location, null, hashName, context, size, false, fileName);
	}
		
	public static Item getItem(RequestData requestData, final String path, final String hashName, 
			final FcsContext context, final long size, final boolean lock, final long start, 
			final long end, final String fileName) throws FcsException {
		
		Location loc = context.getLocation(requestData);
		return new Item(loc, path, hashName, context, size, lock, fileName, null, start, end);
	}

	/**
	 * Stores fileName as "" rather than null.
	 */
	public static Item getItem(RequestData requestData, final String path, 
			final String hashName, final FcsContext context, final long size, 
			final boolean lock) throws FcsException {

		Location loc = context.getLocation(requestData);
		return new Item(loc, path, hashName, context, size, lock, "");
	}
	
	/**
	 * Size starts at -1 and lock false, so getSize looks the size up on first use.
	 */
	public static Item getItem(RequestData requestData, 
			final String hashName, final FcsContext context) throws FcsException {

		Location loc = context.getLocation(requestData);
		return new Item(loc, null, hashName, context, -1L, false);
	}

	public void setHashName(String hashName) {
		_hashName = hashName;
	}

	public String getFormat() {
		return _format;
	}
	
	public void setFormat(String format) {
		_format = format;
	}

    public void setCorelationID(String cid){
        _corelationId = cid;
    }

    public String getCorelationID(){
        return _corelationId;
    }
	
	public void setFileAndHashNames(String fileName, String hashName) {
		_fileName = fileName;
		_hashName = hashName;
	}
	
	/**
	 * -1 for protocols other than ExternalProtocol, or on any error.
	 */
	public long getContentSize() {
		try {
			Protocol procol = getProtocol();
			if (!(procol instanceof ExternalProtocol))
				return -1;
			
			ExternalProtocol ep = (ExternalProtocol)procol;	
			return ep.getContentSize();
		}catch (Exception e) {
			return -1;
		}
	}

	public long getAtime() throws FcsException {

		try{
			return getProtocol().atime(_hashName);
		}catch(IOException ioe)
		{
			throw new FcsException(ioe);
		}
	}

	public String getUserName()
	{
		return _fcsContext.getUserName();
	}


	/**
	 * Unset bounds cover the whole file: a 50-byte item without a range reports 0 to 49.
	 */
	public long start() {
        if (_start == -1){
			return 0;}
        else
			return _start;
	}

    public long end() {
        if (_end == -1){
            return _size - 1;}
        else
			return _end;
	}


	/**
	 * Checked only when the protocol keeps sizes in the DB. The expected size is _size, which is
	 * the range length for ranged items.
	 */
	public void validateTransferedSize(long bytesCopied) throws FcsException  
	{
		if(!getProtocol().filesizeStoredInDB())
			return;

		if (bytesCopied == _size) 
			return; 
		throw new FcsException("Error in the checkout of " + _fileName + "" +
				"invalid file size" + "\nSize from the Ticket : " + _size + 
				"" +"\nSize Transfered : " + bytesCopied);
	}
	
	public boolean isRangeMode()
	{
		return _rangeMode;
	}
	
	public void setRangeMode(boolean rangeMode) {
		_rangeMode = rangeMode;
	}

	public void setLastSize(long size)
	{
		_lastSize = size;
	}

}
