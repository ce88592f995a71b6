/*
 * Defines the storage back-end contract for files kept under a location, and picks the concrete
 * back-end for a location by name. getProtocol maps the location's protocol name, or "external"
 * when an external integration is set, to a registered class and builds it through its
 * (FcsContext, Location) constructor. Subclasses supply the storage operations. This base class
 * holds the context, location and root directory that subclasses share, and it generates random,
 * collision-checked file names laid out in two directory levels. Optional operations either throw,
 * return -1 or false, or forward to a simpler overload.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.fcs.probe.Probe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class Protocol
{
    /**
     * Length of the part before the dot; three more characters follow the dot, so each generated
     * file name is 47 characters long.
     */
    private static final int FILE_NAME_LENGTH = 43;
    protected Location _info;
    protected String _dir;
    final protected static int MAX_ATTEMPTS = 100;
    /**
     * Maps a protocol name to its implementing class; "file" and "gpfs" share one class. Each
     * class needs a public (FcsContext, Location) constructor so that getProtocol can build it.
     */
    final private static HashMap<String, Class<? extends Protocol>> protoList = new HashMap<String, Class<? extends Protocol>>();
    final protected FcsContext _ctx;
    static {
        protoList.put("file", FileProtocol.class);
        protoList.put("gpfs", FileProtocol.class);
        protoList.put("external", ExternalProtocol.class);

        protoList.put("s3", S3Protocol.class);
    }

    protected Protocol(FcsContext ctx, Location info)
    {
        _ctx = ctx;
        _info = info;
        _dir = info.getPath();
    }

    public static Protocol getProtocol(FcsContext ctx, Location info) throws FcsException
    {
        try {
        	String protoName = null;
        	// An external integration overrides whatever protocol name the location carries.
        	if (info.getExternalIntegration() != null)
        		protoName = "external";
        	else {
        		protoName = info.getProtocol();
        	}
            Probe probe = ctx.getProbe();
            if (probe != null) {
                // The probe records the name before the lookup, so unknown names are reported too.
                probe.setProtocol(protoName);
            }
            Class proto = protoList.get(protoName);
            if (protoName == null || proto == null)
                throw new FcsException("Unknown protocol: " + protoName);
            return (Protocol) proto.getConstructor(FcsContext.class, Location.class).newInstance(
                    ctx, info);
        } catch (InvocationTargetException e) {
            // Unwraps reflection's wrapper so the caller sees the constructor's own failure, for
            // example a ClassNotFoundException from S3Protocol.
            Throwable root = e.getTargetException();
            throw new FcsException(root);
        } catch (Exception e) {
            throw new FcsException(e);
        }
    }

    /**
     * Draws random names with no suffix until exists reports one as free. The counter is compared
     * before it is incremented and only after a collision, so up to 101 names are tried before the
     * failure.
     */
    public String generateHashName() throws FcsException
    {
        try {
            int bad_counter = 0;
            while (true) {
                String name = generateRandomHashName("");
                if (!exists(name))
                    return name;
                if (bad_counter++ >= MAX_ATTEMPTS)
                    throw new FcsException("Unable to create a new file");
            }
        } catch (Exception e) {
            throw new FcsException(e);
        }
    }

    /**
     * Draws 36 random bytes. The first two become a zero-padded 4-digit hex number, and the other
     * 34 are Mime64-encoded after it. Characters 0-42 and 43-45 of that string are joined with a
     * dot and lowercased. '/' and '+' become '_' and '-', so the name stays a single path segment.
     */
    private String getRawName() throws IOException
    {
        // number of random bytes needed to encode FILE_NAME_LENGTH + 3 characters,
        // plus 2 bytes for the 4-digit hex prefix
        int encodedLen = FILE_NAME_LENGTH + 3;
        // Worked through: encodedLen is 46, and 46 % 4 = 2 gives 1 extra byte, so 46 / 4 * 3 + 1 =
        // 34 random bytes and calculatedLen = 36. Remainders 1, 2 and 3 map to 1, 1 and 2 extra
        // bytes; a remainder of 0 keeps 0.
        int extraBytes = encodedLen % 4;
        if (extraBytes == 1) {
            extraBytes = 1;
        } else if (extraBytes == 2) {
            extraBytes = 1;
        } else if (extraBytes == 3) {
            extraBytes = 2;
        }
        int calculatedLen = 2 + (encodedLen / 4 * 3 + extraBytes);
        byte[] raw_data = new byte[calculatedLen];
        // The lock is static, so random draws from every Protocol instance are serialized.
        synchronized (lock) {
            FcsResources.nextBytes(raw_data);
        }
        byte[] random_data = new byte[calculatedLen - 2];
        System.arraycopy(raw_data, 2, random_data, 0, calculatedLen - 2);
        // the first two bytes give the hex prefix
        int no = (raw_data[0] & 0x000000ff) * 256 + (raw_data[1] & 0x000000ff);
        String stringRep = java.lang.Integer.toHexString(no);
        if (stringRep.length() < 4) {
            String zerosPrefix = "0000".substring(stringRep.length());
            stringRep = zerosPrefix + stringRep;
        }
        stringRep += Mime64.encode(random_data);

        stringRep = (stringRep.substring(0, FILE_NAME_LENGTH) + "."
                + stringRep.substring(FILE_NAME_LENGTH, FILE_NAME_LENGTH + 3)).toLowerCase(Locale.ENGLISH);
        stringRep = stringRep.replace('/', '_');
        stringRep = stringRep.replace('+', '-');
        return stringRep;
    }

    private static Object lock = new Object();

    /**
     * Builds the relative path: the optional first location prefix, the optional tenant path and
     * the optional appendAtEnd directory come first. Two directories follow, taken from name
     * characters 0-1 and 2-3, which are the hex prefix. The name comes last, with appendAtEnd
     * appended again. Example with prefix "p", no tenant and suffix "x": "p/x/00/1f/001f<rest>x".
     */
    protected String generateRandomHashName(String appendAtEnd) throws IOException
    {
        StringBuffer buf = new StringBuffer();
        String choosen = selectPrefix(_info.getPrefix());
        if (!FcsResources.isNull(choosen)) {
            buf.append(choosen);
            buf.append('/');
        }
        String tenant = FcsResources.getTenantPath(_ctx);
        if (!FcsResources.isNull(tenant)) {
            buf.append(tenant);
            buf.append('/');
        }
        // If a suffix is given, use it as a directory
        if (!FcsResources.isNull(appendAtEnd)) {
            buf.append(appendAtEnd);
            buf.append('/'); // Append a directory with the appendAtEnd string to the filepath
        }
        String fileName = getRawName();
        buf.append(fileName.substring(0, 2));
        buf.append('/');
        buf.append(fileName.substring(2, 2 + 2));
        buf.append('/');
        buf.append(fileName);
       // If a suffix is given, also append it to the filename
       if (!FcsResources.isNull(appendAtEnd)) {
           buf.append(appendAtEnd);
       }
        return buf.toString();
    }

    /**
     * Only the first configured prefix is used; an empty list gives no prefix directory.
     */
    protected String selectPrefix(List<String> prefix) throws IOException
    {
        if (prefix.isEmpty())
            return "";
        return (String) prefix.get(0);
    }

    // ///////////////////////////////////////////////////////////////////
    // file specific

    public abstract void closeProtocol()throws FcsException;

    public abstract long size(String key) throws FcsException;

    public abstract long getLastModified(String hashName) throws FcsException;
    
    /**
     * Close the returned OutputStream. The given StringBuilder is used to
     * receive the hash name.
     */
    public abstract OutputStream getOutputStream(StringBuilder hashName) throws FcsException;

    /**
     * Returns the InputStream. It must be closed after usage.
     */
    public abstract InputStream getInputStream(String filename)  throws FcsException;

    /**
     * The default throws an unchecked RuntimeException rather than an FcsException.
     */
    public OutputStream getFixedOutputStream(String hashName) throws FcsException
    {
        throw new RuntimeException("getFixedOutputStream not implemented for " + this.getClass().toString());
    }

    public abstract void remove(String filename, boolean mustExist) throws FcsException;

    public abstract ItemTreeItf getItemTreeItf(File f) throws FcsException;

    public abstract ItemTreeItf getItemTreeItf(File f, LinkedList<File> idList) throws FcsException;

    public abstract IndexTreeItf getIndexTree() throws FcsException;

    protected abstract boolean exists(String hashName)  throws FcsException;
    
    protected abstract boolean supportHardLink();

    protected abstract String createHardLink(String target) throws FcsException;

    
    /**
	 * Generate a URL which contains the entire information to download
	 * 
	 * @param hashName	
	 * @param duration	duration of the temporary URL
	 */
    public String generateStaticURL(String hashName, long duration, String logicalFileName) throws FcsException
    {
        throw new FcsException("generateStaticURL not Implemented for the protocol " + this.getClass().getName());
	}

    // try to get the last access time
    public long atime(String hashName) throws IOException
    {
        // -1 means this protocol cannot report an access time.
        return -1;
    }

    // check if we only store the filesize and the lastModified in the DB
    public boolean filesizeStoredInDB() {
        return false;
    }

/**
* 
* @param hashName   path or URL of the file to reference
* @return the hash name of the new reference
* @throws FcsException
*/
    
 public String createRef(String hashName) throws FcsException
 {
     throw new FcsException("createRef not Implemented for the protocol " + this.getClass().getName());
 }
    
    /**
     * Replaces every literal occurrence of the root directory in the exception text with the
     * location name plus "::". Example: with _dir "/data/store" and name "vol1", "...:
     * /data/store/00/1f/f.abc" becomes "...: vol1::/00/1f/f.abc". Pattern.quote stops path
     * characters from acting as regex syntax.
     */
    protected String removeRootPathFromException(Exception e)
    {
        String m = e.toString();
        if (FcsResources.isNull(_dir))
            return m;
        if (FcsResources.isNull(m))
            return m;
        return m.replaceAll(Pattern.quote(new File(_dir).getPath()), _info.getName() + "::");
    }

    public InputStream getInputStream(String hashName, long compressedStatusFlag) throws FcsException
    {
        // The compression flag is ignored by default.
        return getInputStream(hashName);
    }

    // Variant with external credentials; they are ignored by default
    public void remove(String filename, boolean mustExist, boolean _rootPath,
            String extUserNamePwd) throws FcsException
    {
        remove(filename, mustExist, _rootPath);
    }

    public void remove(String filename, boolean mustExist, boolean _rootPath) throws FcsException
    {
        // The root-path flag is dropped here as well, so both extended remove overloads end at the
        // abstract two-argument form unless a subclass overrides them.
        remove(filename, mustExist);
    }

}
