package com.calnera.fcs.fcs;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;

import matrix.db.Environment;

/**
 * The Protocol class abstracts the detail of reading from and writing to a store.
 * A new store could be  supported by implementing a class derived from protocol
 * and putting a reference in protoList
 */
public abstract class Protocol
{

    private static final int FILE_NAME_LENGTH = 43;
protected final FcsContext _ctx;


    /**
     * Returns false, without throwing, when the parent directory can't be made or the name is
     * already taken. This lets create() retry with another name.
     */
    public boolean createHashFile(String path) throws FcsException
    {
        try
        {
            // Outside a Java environment the path is turned to backslashes so File.getParent can
            // split it. The parent then goes back to '/' form.
            if (!checkAndCreateDir(new File((Environment.isJava()) ? path : path.replace('/', '\\')).getParent().replace('\\', '/')))
            {
                return false;
            }
            if (exists(path))
            {
                return false;
            }
            createNew(path);
            return true;
        }
        catch (Exception e)
        {
            if (e instanceof FcsException)
            {
                throw (FcsException) e;
            }
            throw new FcsException(e);
        }
    }

    /**
     * Create a new hashfile
     * @param lhs passed on to getNewName
     * @return the name of the newly created file.
     */
    public String create(String lhs) throws FcsException
    {
        // Tries fresh random names until one is created: the first try plus MAX_ATTEMPTS retries,
        // 101 in all, before giving up.
        try
        {
            String ret;
            int currTry = 0;
            do
            {
                ret = getNewName(lhs);
                if (createHashFile(ret))
                {
                    return ret;
                }
            } while (currTry++ < MAX_ATTEMPTS);
            throw new FcsException("unable to create a new file");
        }
        catch (Exception e)
        {
            if (e instanceof FcsException)
            {
                throw (FcsException) e;
            }
            throw new FcsException(e);
        }
    }

    /**
     * Builds a 47-character name: 43 characters, a dot, then 3 more.
     */
    private String getRawName() throws IOException
    {

        // 43 + 3 = 46 characters are needed. 46 % 4 = 2 maps rem to 1, so guidLength = 2 + 11*3 +
        // 1 = 36 random bytes.
        int bytesToCopy = 43;
        int generatedLen = bytesToCopy + 3;
        int rem = (generatedLen)%4;

        if(rem == 1){
            rem = 1;
        }else if(rem == 2){
            rem = 1;
        }else if(rem == 3){
            rem = 2;
        }
        int guidLength = 2 + (generatedLen/4)*3 + rem;
        byte[] guid = new byte[guidLength];
        synchronized (lock)
        {
            Resources.nextBytes(guid);
        }

        byte[] rest = new byte[guidLength - 2];
        System.arraycopy(guid, 2, rest, 0, guidLength - 2);
        // The first two bytes become exactly four hex digits, zero-padded, e.g. 0x00 0x1f gives
        // "001f". The other 34 bytes are Mime64-encoded after them.
        String sInt = Integer.toHexString((guid[0] & 0xFF)*256 + (guid[1] & 0xFF));
        if(sInt.length()<4){
            sInt = "0000".substring(sInt.length()) + sInt;
        }
        String res = sInt + Mime64.encode(rest);
        String ret = res.substring(0, bytesToCopy) + "." + res.substring(bytesToCopy, bytesToCopy + 3);
        // '/' and '+' are swapped out, so the name never contains a path separator.
        return ret.toLowerCase(Locale.ENGLISH).replace('/', '_').replace('+', '-');
    }
    /**
     * The layout is [prefix/][tenant/]ab/cd/name, where ab and cd are the name's four leading hex
     * digits; "1a2b…" lands in "1a/2b/". This spreads files over at most 256 × 256 directories.
     */
    protected String getNewName(String lhs) throws IOException
    {
        StringBuffer buf = new StringBuffer();
        if (!Resources.isNull(_info.getPrefix()))
        {
            buf.append(_info.getPrefix() + "/");
        }
        String path = Resources.getTenantPath(_ctx);
        if (!Resources.isNull(path)) {
            buf.append(path + '/');
        }

        String ret = getRawName();
        buf.append(ret.substring(0, 2) + '/' + ret.substring(2, 4) + '/' + ret);
        return buf.toString();
    }

    public abstract void closeProtocol() throws FcsException;
    public abstract long size(String lhs) throws FcsException;
    public abstract OutputStream getOutputStream() throws FcsException;
    public abstract InputStream getInputStream() throws FcsException;
    public abstract void remove(String lhs) throws FcsException;
    public abstract void open(String tenant) throws FcsException;

    /**
     * returns the last access time of a file.
     * @param lhs the file name
     * @return the last access time of a file in milliseconds. (see java.lang.System.currentTimeMillis() for more)
     *          -1 if the concept of last access time is not supported.
     * */
    public long atime(String lhs) throws IOException
    {
        return -1;
    }

    /**
     * create a new empty file at the place indicated by the "lhs"(see {@link #exists})
     * @param lhs a string that identifies a file.
     */
    protected abstract void createNew(String lhs) throws FcsException;

    /**
     * returns a boolean indicating if a file "exists" at the given location
     * @param lhs a string that identifies a file
     * @return true if the file has an existance (be it logical or physical)
     */
    protected abstract boolean exists(String lhs) throws FcsException;

    protected abstract boolean checkAndCreateDir(String parent) throws FcsException;

    protected abstract boolean supportHardLink();

    /**
     * creates a new link(hard or else) on resource existing at 'existing' location
     * @param existing string identifying the original file
     * @param link string identifying the link to be created
     * @throws FcsException
     */
    protected abstract String createHardLink(String existing, String link) throws FcsException;

    protected Location _info;
    protected String _dir;
    protected static final int MAX_ATTEMPTS = 100;
    private static final HashMap<String, Class<? extends Protocol>> protoList = new HashMap<String, Class<? extends Protocol>>();

    static {
        // Keys are the protocol names a Location reports.
        protoList.put("file", com.calnera.fcs.fcs.FileProtocol.class);
        protoList.put("external", ExternalProtocol.class);
    }

    protected Protocol(FcsContext ctx, Location info) {
        _ctx = ctx;
        _info = info;
        _dir = info.getPath();
    }

    public static Protocol getProtocol(FcsContext ctx, Location info)
            throws FcsException
    {
        try {

        	String protString = null;
            // A location with external integration always uses "external", whatever protocol name
            // it reports.
            if (info.getExternalIntegration() != null) {
        	protString = "external";
            }  else {
        	protString = info.getProtocol();
            }
            
            //  First look for implementation of Protocol on the class path
    		Class clazz = Resources.findExtensionClass("ematrix.fcs.protocol", protString, protoList.get(protString));
            // protoList's entry is passed to the "ematrix.fcs.protocol" extension lookup. Whatever
            // class is found must be a Protocol subclass.
            Class<? extends Protocol> protClass = (clazz == null) ? null : clazz.asSubclass(Protocol.class);

            if (protString == null || protClass == null) {
                throw new FcsException("Unknown protocol: " + protString);
            }

            // Every protocol needs a public (FcsContext, Location) constructor, since
            // getConstructor finds no other.
            Constructor<? extends Protocol> constructor = protClass.getConstructor(FcsContext.class, Location.class);

            return (Protocol) constructor.newInstance(ctx, info);

        } catch (InvocationTargetException ite) {
            // The target is unwrapped so an FcsException thrown by the constructor reaches the
            // caller unchanged.
            Throwable t = ite.getTargetException();
            if (t instanceof FcsException) {
                throw (FcsException) t;
            } else {
                throw new FcsException(t);
            }
        } catch (Exception e) {
            throw new FcsException(e);
        }
    }


    public boolean filesizeStoredInDB() { return false;}

    // guards the shared random source used to generate file names
    private static Object lock = new Object();


}
