package matrix.util;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/**
 * "Light" weight HttpURLConnection implementation.
 *
 */

public class MxHttpConnection extends HttpURLConnection {

    /**
     * URLs already seen.
     */
    private static Vector seenURLS = new Vector();

    /**
     * Std HTTP protocol version.
     */
    private static final String HTTP_VERSION = "1.0";
    private static final int HTTP_DEFAULT_PORT = 80;
    private static final int HTTPS_DEFAULT_PORT = 443;
    /**
     * Std Header names.
     */
    public static final String HEADER_HOST = "Host";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    /**
     * Some header Value constants
     **/
    public static final String HEADERVAL_DEFAULT_CHARSET = "iso-8859-1";  // Assume latin1?
    public static final String HEADERVAL_CHARSET_UTF8 = "utf-8";
    /**
     * Content type header value.
     */
    public static final String HEADERVAL_CONTENT_TYPE = "text/xml";

    /* Current socket connection. */
    private Socket _socket;

    /* Type of content POSTed with this socket. */
    private String _contentType;

    /* Default proxy host   */
    private String _httpProxyHost = System.getProperty("http.proxyHost");

    /* Default proxy port  */
    private int _httpProxyPort = Integer.getInteger("http.proxyPort", 80).intValue();

    /* Default tcpNoDelay */
    private boolean _tcpNoDelay = true;

    /* Default socket timeout ( < 0 implies none)  */
    private int _timeout = -1;

    /* Stream back to socket */
    private OutputStream _os = null;

    /* Stream from socket */
    private InputStream _is = null;

    /* List of request headers  */
    private Hashtable _headers = new Hashtable();

    /* The host  */
    private String _host;

    /* The port */
    private int _port;

    /* Operation to be performed for this request.  */
    private String _method = "GET";

    /* List of response headers  */
    private Hashtable _responses = new Hashtable();

    /* List of keys from response header */
    private Vector _responseKeyList;

    /* List of values from response header */
    private Vector _responseValueList;

    /* Remote http response code  */
    private int _responseCode = -1;

    /* Remote http response's message  */
    private String _responseMessage;

    /**
     * This read-ahead buffer is a replacement for calls to java.util.DataInputStream.readLine(). The latter
     * being rather slow. It is only used during the readNextByte() call.
     */
    private byte[] _readAheadBuffer = new byte[8024];
    private int _currentBufferPosition = -1;
    private int _maxBufferPosition;


    // Cached String class, loaded on first use
    static Class stringClass;

    /* Failure raised while building the SSL socket, if any */
    private Throwable _sslFailure;

    // ************************************************************************************************
    //
    //                          Convenience methods
    //
    // ************************************************************************************************
    public void setMethod(String method) {
        _method = method;
    }

    public void setContentType(String value) {
        setRequestProperty(HEADER_CONTENT_TYPE, value);
    }

    public void setContentLength(long size) {
        setRequestProperty(HEADER_CONTENT_LENGTH, size + "");
    }

    public void setRequestProperty(String name, String value) {
        _headers.put(name, value);
    }

    /**
     * Builds the SSL socket through matrix.util.SSLUtils, which is loaded
     * by reflection.
     *
     * @return the SSL socket, or null if it could not be built
     */
    private Socket getSSLSocket() {
        Object sslobj = null;
        try {
            Class SSLUtilsClass =
                    Class.forName("matrix.util.SSLUtils");
            // The parameter types must match buildSSLSocket(String, int, String, int) exactly, or
            // getMethod throws. The String class is looked up once and cached in stringClass.
            Class[] paramTypes = {(stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass, int.class, (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass, int.class};
            Method buildSSLSocket = SSLUtilsClass.getMethod("buildSSLSocket", paramTypes);
            // The int arguments are boxed for reflection. The target host and port are passed
            // alongside the proxy settings, so any proxying for HTTPS happens inside
            // buildSSLSocket.
            Object[] params = {_host, new Integer(_port), _httpProxyHost, new Integer(_httpProxyPort)};
            sslobj = buildSSLSocket.invoke(null, params);
            return (Socket) sslobj;

        } catch (Throwable t) {
            // Any failure, including a missing class, a missing method or an exception inside the
            // call, becomes a null socket. buildSocket reports that as CheckedIOException.
            _sslFailure = t;
            return null;

        }
    }

    private void buildSocket() throws IOException {
        try {
            // The port is resolved from the URL before the proxy can replace _host and _port.
            _port = getPort(url);
            _host = url.getHost();

            if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
                _socket = getSSLSocket();
                // With the proxy host cleared, connect() sends only the path in the request line
                // and usingProxy() reports false.
                _httpProxyHost = null;
                if (_socket == null) {
                    // This exception carries no message, so callers can only tell an SSL socket
                    // failure apart by its type. The underlying failure is kept as its cause.
                    throw (IOException) new CheckedIOException().initCause(_sslFailure);
                }

            } else {
                // Connect through the proxy if one is set
                if (_httpProxyHost != null) {
                    // From here on _host and _port name the proxy. The Host header written in
                    // connect() still names the target from the URL.
                    _host = _httpProxyHost;
                    _port = _httpProxyPort;
                }
                _socket = new Socket(_host, _port);
            }

            if (_socket == null) {
                throw new IOException("Can't create socket");
            }

            _socket.setTcpNoDelay(_tcpNoDelay);
            // The timeout is in milliseconds. Zero or a negative value leaves the socket's own
            // default.
            if (_timeout > 0) {
                _socket.setSoTimeout(_timeout);
            }
        } catch (Exception e) {
            // IOExceptions pass through unchanged. Anything else, such as a SecurityException, is
            // wrapped with the URL in the message.
            if (e instanceof IOException) {
                throw (IOException) e;
            }

            throw new IOException("Can't connect to: " + url + " - " + e.getMessage());
        }
    }

    /**
     * Returns a port number which is the port specified in the url.
     * If not specified, default to 80 for all protocols except for "https" which defaults to 443
     *
     * @param url the url wanting to be connected to.
     * @return the port number.
     * @throws IOException
     */
    private static int getPort(URL url) throws IOException {
        int port = url.getPort();
        if (port < 0) {
            if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
                port = HTTPS_DEFAULT_PORT;
            } else {
                port = HTTP_DEFAULT_PORT;
            }
        }
        return port;
    }


    // ************************************************************************************************
    //
    //                          HttpURLConnection methods
    //
    // ************************************************************************************************
    /**
     * MxHttpConnection creator.
     */
    public MxHttpConnection(URL url) {
        // Call our other ctor with some defaults
        this(url, -1, false);
    }

    /**
     * turnOffNagel sets TCP_NODELAY. The one-argument constructor passes false, which overrides
     * the field's initial true.
     */
    public MxHttpConnection(URL url, int timeout, boolean turnOffNagel) {
        super(url);
        _tcpNoDelay = turnOffNagel;
        _timeout = timeout;
    }

    public OutputStream getOutputStream() throws IOException {
        try {
            // Make sure we set the POST method
            setMethod("POST");

            // The whole request header is written inside connect(). Request properties, including
            // Content-Length, must therefore be set before this call, and the body written to the
            // returned stream follows that header.
            if (_socket == null) {
                connect();
            }

            return _os;

        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }

            throw new IOException(e.getMessage());
        }
    }

    /**
     * Return the HTTP response message
     **/

    public String getResponseMessage() throws IOException {
        // Make sure we got the response first
        getResponseCode();

        return _responseMessage;
    }

    public int getResponseCode() throws IOException {
        // -1 means the status line has not been read yet, so only a positive code is taken as
        // cached.
        if (_responseCode > 0) {
            return _responseCode;
        }

        // We will get the response line parsed here
        getInputStream();

        return _responseCode;
    }

    public InputStream getInputStream() throws IOException {
        // Already got it?
        if (_is != null) {
            // After the first call this is the MxHttpInputStream wrapper, not the raw socket
            // stream.
            return _is;
        }

        try {
            if (_socket == null) {
                connect();

            }

            // Flush the outputStream
            _os.flush();

            // Get input stream from socket
            _is = _socket.getInputStream();

            // Get first line and parse it into its' parts
            String line = readLine(_is);
            // A blank first line reads as null here as well, just like end of stream.
            if (line == null) {
                throw new IOException("Can't read the status line from http request");
            }

            StringTokenizer st = new StringTokenizer(line);
            // Skips the protocol token. For "HTTP/1.0 404 Not Found" the code is 404 and the
            // message is "Not Found". A non-numeric code surfaces as an IOException.
            st.nextToken();

            // Get the responseCode
            _responseCode = Integer.parseInt(st.nextToken());

            StringBuffer sb = new StringBuffer();
            // Runs of whitespace in the reason phrase collapse to single spaces.
            while (st.hasMoreTokens()) {
                sb.append(st.nextToken());
                if (st.hasMoreTokens()) {
                    sb.append(" ");
                }
            }

            _responseMessage = sb.toString();

            String name;
            String value;

            // Now we'll add all the http headers
            boolean done = false;
            while (!done) {
                line = readLine(_is);
                // readLine returns null for the empty line that ends the headers, as well as at
                // end of stream, so both stop the loop.
                if (line == null) {
                    done = true;
                    break;
                }

                st = new StringTokenizer(line, ":");
                name = value = null;
                if (st.hasMoreTokens()) {
                    name = st.nextToken();
                }
                if (st.hasMoreTokens()) {
                    value = st.nextToken("").substring(1);
                }

                // A header line with no colon also ends header parsing.
                if (name == null || value == null) {
                    done = true;
                    break;
                } else {
                    // Names are stored uppercased. A repeated header keeps only its last value.
                    _responses.put(name.toUpperCase(), value);
                }
            }

            long size = -1;
            String length = getHeaderField(HEADER_CONTENT_LENGTH);
            if (length != null) {
                // A missing Content-Length leaves size at -1, which the body stream treats as
                // unknown length. A non-numeric value throws and is rethrown as IOException.
                size = Long.parseLong(length);
            }

            // Turn around and return a limited input stream for this object
            int remainderLength = (_currentBufferPosition == -1 ? 0 : _maxBufferPosition - _currentBufferPosition);
            byte[] remainder = new byte[remainderLength];
            if (remainderLength != 0) {
                System.arraycopy(_readAheadBuffer, _currentBufferPosition, remainder, 0, remainderLength);
            }
            _is = new MxHttpInputStream(_is, size, remainder);
            return _is;

        } catch (Exception e) {
            e.printStackTrace();
            _is = null;
            if (e instanceof IOException) {
                throw (IOException) e;
            }

            throw new IOException(e.getMessage());

        }
    }

    public void connect() throws IOException {
        // Ask the browser for network privileges when running as an applet
        try {
            // These browser privilege calls are best effort. Any failure is ignored so the
            // connection still proceeds outside those browsers.
            if (MxSecurityManager.isNetscape()) {
                PrivilegeManager.enablePrivilege("UniversalConnect");
            }

            if (MxSecurityManager.isIE()) {
                PolicyEngine.assertPermission(PermissionID.NETIO);
            }
        } catch (Exception ignore) {
        }

        this.buildSocket();

        // Build the request

        // Get OutputStream to socket
        _os = _socket.getOutputStream();

        // If no proxy specified, use just the path spec.
        String URI = _httpProxyHost == null ? url.getFile() : url.toString();
        if (URI.length() == 0) {
            URI = "/";
        }

        // Set some basic stuff
        setRequestProperty("Accept", "*/*; q=.2");
        setRequestProperty(HEADER_HOST, url.getHost() + ':' + getPort(url));
        setRequestProperty("User-Agent", "MatrixOne");

        StringBuffer sb = new StringBuffer();
        // For example "POST /servlet HTTP/1.0\r\n".
        sb.append(_method + ' ' + URI + " HTTP/" + HTTP_VERSION + "\r\n");

        String key;
        // Hashtable enumeration order is unspecified, so header order on the wire can vary.
        Enumeration enumeration = _headers.keys();
        while (enumeration.hasMoreElements()) {
            key = (String) enumeration.nextElement();
            sb.append(key + ": " + _headers.get(key) + "\r\n");
        }
        sb.append("\r\n");
        // The header block is encoded as ISO-8859-1.
        _os.write(sb.toString().getBytes(HEADERVAL_DEFAULT_CHARSET));
        _os.flush();
    }

    public void disconnect() {
        // Nothing special done here
        try {
            // If no socket was ever built, the NullPointerException is swallowed. _socket itself
            // stays set.
            _socket.close();
            _is = null;
            _os = null;
        } catch (Exception ignore) {
        }
    }

    public InputStream getErrorStream() {
        // Read failures are swallowed. _responseCode then stays -1, so null is returned.
        try {
            getInputStream();
        } catch (IOException e) {
        }

        // Return the stream only for error responses
        if (_responseCode >= 400) {
            // This is the same stream instance that getInputStream returns.
            return _is;
        }

        return null;
    }

    public boolean usingProxy() {
        return _httpProxyHost != null;
    }

    // ************************************************************************************************
    //
    //                          Response methods
    //
    // ************************************************************************************************

    /**
     * Turns any Enumeration into a Vector.
     *
     * @param enumeration the enumeration to be converted.
     * @return the Vector converted from the enumeration.
     */

    private Vector makeVector(Enumeration enumeration) {
        Vector ret = new Vector();

        while (enumeration.hasMoreElements()) {
            ret.addElement(enumeration.nextElement());
        }
        return ret;
    }

    /**
     * Gets the n'th Key field of the response headers.
     *
     * @param n The key entry you wanna get.
     */
    public String getHeaderFieldKey(int n) {
        try {
            getInputStream();
        } catch (IOException e) {
        }

        // The list is built once, after the response headers are in. Keys are uppercased, and an
        // index past the last header returns null.
        if (_responseKeyList == null) {
            _responseKeyList = makeVector(_responses.keys());
        }

        return (n >= 0 && n < _responseKeyList.size()) ? (String) _responseKeyList.elementAt(n) : null;
    }

    public String getHeaderField(String name) {
        // The lookup ignores case because names are stored uppercased. Like the indexed getters,
        // this one reads the response first.
        try {
            getInputStream();
        } catch (IOException e) {
        }
        String ret = (String) _responses.get(name.toUpperCase());
        if (ret != null) {
            ret = ret.trim();
        }

        return ret;
    }

    /**
     * Gets the specified value field of the response headers.
     *
     * @param n the value field to get.
     */
    public String getHeaderField(int n) {
        // Just to make sure we read, but non-input errors are taken care of
        try {
            getInputStream();
        } catch (IOException e) {
        }

        if (_responseValueList == null) {
            _responseValueList = makeVector(_responses.elements());
        }

        return (n >= 0 && n < _responseValueList.size()) ? (String) _responseValueList.elementAt(n) : null;
    }


    /**
     * Reads the next byte from the InputStream through the read-ahead
     * buffer. The purpose of this method is to avoid the heavy handed
     * use of java.io.DataInputStream.readLine(). We pretty much
     * reimplement readLine with our own mechs here.
     */
    private int readNextByte(InputStream is) throws IOException {
        // Buffer is empty?
        if (_currentBufferPosition < 0) {
            // Refill the buffer.
            _maxBufferPosition = is.read(_readAheadBuffer);
            _currentBufferPosition = 0;

        }

        int ret;

        if (_maxBufferPosition > 0) {
            ret = _readAheadBuffer[_currentBufferPosition++];


        } else {
            ret = -1;

        }

        // Using all the buffered data?
        if (_currentBufferPosition >= _maxBufferPosition) {
            // Reset the buffer.
            _currentBufferPosition = -1;

        }

        return ret;
    }


    private String readLine(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();

        // Keep reading until we have a line feed
        int c = 0;
        boolean done = false;

        // CR is dropped and LF ends the line without being kept. An empty line and an immediate
        // end of stream both yield null.
        while (!done && c != -1) {
            c = readNextByte(is);

            // Skip carriage returns
            if (c == '\r') {
                continue;
            }

            if (c == -1) {
                break;
            } else if (c == '\n') {
                done = true;
                break;
            }

            sb.append((char) c);
        }

        return (sb.length() == 0 ? null : sb.toString());
    }

    /**
     * Loads a class by name.
     *
     * @param className
     * @return Class loaded from <code>className</code>
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked lookup failure into an Error, so it can be used inside field
            // initialisers and expressions.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static class CheckedIOException extends IOException {
    }
}
