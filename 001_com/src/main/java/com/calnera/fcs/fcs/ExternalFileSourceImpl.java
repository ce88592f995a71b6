/*
 * Moves file content between this server and a remote HTTP endpoint for one external integration.
 * Check-in goes from getCheckinStream, which builds form arguments and headers and opens a
 * multipart upload, through the caller's writes, to transportDone and checkinEnd. Checkout goes
 * from getCheckoutStream, which posts form-encoded arguments and returns the response body,
 * optionally checksum-wrapped or unzipped, to transportDone, which checks the trailing digest. The
 * calls of one transfer share the instance fields, so init must run before either path and the
 * later calls act on the stream opened earlier.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsCheckSumInputStream;
import com.calnera.client.fcs.FcsCheckSumOutputStream;
import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;
import com.calnera.jdom.Element;
import com.calnera.util.MxHttpMultipartUploadConnection;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

public class ExternalFileSourceImpl implements ExternalFileSource
{
	/**
	 * Upload connection opened by getCheckinStream; checkinEnd throws when it is still null.
	 */
	private MxHttpMultipartUploadConnection _conn;
	protected Location _info;
	/**
	 * Check-in body stream handed to the caller; transportDone appends the checksum footer to it
	 * when it is an FcsCheckSumOutputStream.
	 */
	protected OutputStream _out;
	/**
	 * Checkout response stream; transportDone reads the trailing checksum lines from it.
	 */
	protected InputStream _in;
	/**
	 * Multipart boundary of the upload, reused by transportDone so the checksum footer is written
	 * as one more form part.
	 */
	protected String _boundary = "";
	/**
	 * True only when the checkout response header asked for a checksum; it gates the digest
	 * comparison in transportDone.
	 */
	private boolean _responseWithChecksum = false;
	/**
	 * Stays -1 unless a checkout response carries an MxContentSize header.
	 */
	private long _contentSize=-1;
	
    

    /**
     * Configuration element stored by init; makeMap reads its checkinParams or checkoutParams
     * child, so init must come first.
     */
    private Element _params;
    /**
     * Parameter names with this prefix become HTTP headers with the prefix stripped, e.g.
     * "__HEADER__Accept" becomes header "Accept".
     */
    private static String HEADER_VARIABLE = "__HEADER__";

	/**
	 * Opens a multipart upload whose file part is named fName and returns the stream the caller
	 * writes the content into.
	 */
	@Override
	public OutputStream getCheckinStream(FcsContext ctx, Location integrationInfo, String fName)
			throws FcsException
	{
		try
		{
			Item item = ctx.getCurrentItem();
			String userName = Resources.encode(ctx.getUserName());
			String comment = item.getComment();

			// The item's interface request data is the encoded serialized map read by makeMap;
			// element 0 holds form arguments, element 1 holds headers.
			List lst = makeMap("checkinParams", item.getInterfaceRequestData());

			Map vars = (Map) lst.get(0);
			Map headers = (Map) lst.get(1);

			// getParamValue also removes "url", so it is not sent again as a form argument.
			String url = getParamValue(vars, "url");

			if (url == null)
			{
				throw new FcsException("Missing URL in the request parameters");
			}
			vars.put("user", userName);
			vars.put("comment", comment);

			_conn = new MxHttpMultipartUploadConnection(new URL(url));

			_boundary = _conn.getBoundary();

			String cookieStr = ctx.getCookiesString();
			if (cookieStr != null && cookieStr.length() > 0)
			{
				_conn.setRequestProperty("Cookie", cookieStr);
			}
			if(ctx.syncChecksum())
			{
				_conn.setRequestProperty("networkcheckinchecksum", "true");
			}
			_conn.setAuth(integrationInfo.getUserName(), integrationInfo.getPassword());
			// authType is read with get, not removed, so it also goes out as a form argument.
			_conn.setAuthType((String)vars.get("authType"));
			_conn.setContentLength(-1);
			_conn.setArgs(vars);
			_conn.setRequestParams(headers);
			_out = _conn.beginUpload(fName);
			if(ctx.syncChecksum())
			{
				// Wrapping here makes the digest cover exactly the bytes the caller writes;
				// transportDone reads it afterwards.
				_out = new FcsCheckSumOutputStream(_out);
			}
			return _out;
		}
		catch (Exception e)
		{
			// If handleException returns instead of throwing, the caller gets null.
			FcsServlet.handleException(e);
		}
		return null;
	}
	
	/**
	 * Uses the current item's file name, or null without a current item; a null name counts as not
	 * zipped in the three-argument overload.
	 */
	@Override
	public InputStream getCheckoutStream(FcsContext ctx, Location integrationInfo)
	throws FcsException
{
	String fName = null;
	Item item = ctx.getCurrentItem();
	if( null != item )
	{
		fName = item.getFileName();
	}
	return getCheckoutStream(ctx, integrationInfo, fName);
}

	/**
	 * Posts the item's arguments to the configured URL and returns the response body, unzipped to
	 * its first entry when the rules below apply.
	 */
	public InputStream getCheckoutStream(FcsContext ctx, Location integrationInfo, String fName)
			throws FcsException
	{
		try
		{
			Item item = ctx.getCurrentItem();
			// For checkout the item's hash name is the encoded map that makeMap decodes.
			List lst = makeMap("checkoutParams", item.getHashName());

			Map vars = (Map) lst.get(0);
			Map headers = (Map) lst.get(1);

			String url = getParamValue(vars, "url");

			if (url == null)
			{
				throw new FcsException("Missing URL in the request parameters");
			}
			if (item.getLock() == true)
				vars.put("lock", "true");
			
			String userName = Resources.encode(ctx.getUserName());
			vars.put("user", userName);

			URL location = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) location.openConnection();
			conn.setRequestProperty("Content-Type",	"application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "Enovia/MatrixOne");
			conn.setRequestProperty("fcsversion", FcsVersion.getCurrentVersionString());
			if(ctx.syncChecksum())
			{
				conn.setRequestProperty("networkcheckoutchecksum", "true");
			}
			String cookieStr = ctx.getCookiesString();
			if (cookieStr != null && cookieStr.length() > 0)
				conn.setRequestProperty("Cookie", cookieStr);

			// Headers gathered from "__HEADER__" parameters become request properties.
			Iterator iter = headers.keySet().iterator();
			String name;
			while (iter.hasNext())
			{
				name = (String) iter.next();
				conn.setRequestProperty(name, (String) headers.get(name));
			}

			conn.connect();

			OutputStream out = conn.getOutputStream();
			// The body is name=value pairs joined by "&" with encoded values, then CRLF; for
			// {user=u, lock=true} it is "user=<encoded u>&lock=true\r\n", with pair order
			// following HashMap iteration.
			iter = vars.keySet().iterator();
			int cnt = 0;
			while (iter.hasNext())
			{
				name = (String) iter.next();
				out.write(((cnt++ > 0 ? "&" : "") + name + "=" + Resources.encode((String) vars
						.get(name))).getBytes("UTF8"));
			}
			out.write("\r\n".getBytes("UTF8"));

			_in = conn.getInputStream();

			int lResponse = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, is treated as failure.
			if (lResponse != 200)
			{
				throw new Exception("Request failed - ");
			}
			String netChkChksm = conn.getHeaderField("networkcheckoutchecksum");
			_responseWithChecksum = "true".equals(netChkChksm);
			if( _responseWithChecksum )
			{
				_in = new FcsCheckSumInputStream(_in);
			}
			
			InputStream result = _in;
			String szContentSize = conn.getHeaderField("MxContentSize");
			//save the content size
			if( szContentSize != null )
			{
				_contentSize = Long.parseLong(szContentSize);
			}
			// The filename is taken from after "filename=" plus one character, dropping the final
			// character; for attachment; filename="a.zip" the first step gives a.zip" and the
			// second gives a.zip.
			String rName = conn.getHeaderField("Content-Disposition");
			rName = rName.substring(rName.indexOf("filename=")+"filename=".length()+1);
			rName = rName.substring(0, rName.length()-1);
			// The header bytes are read as ISO-8859-1 and rebuilt as UTF-8, so non-ASCII names
			// come through intact.
			rName = new String(rName.getBytes("ISO-8859-1"),"UTF8");
			
			Logger.log(ctx,"ExternalFileSource recieve file name <" + rName + ">");
			Logger.log(ctx,"ExternalFileSource Item file name <" + fName + ">");
			
			// The suffix test has no dot, so "zip" and "gz" are matched at the end of any name.
			boolean fileIsZipped = rName.endsWith("zip") || rName.endsWith("gz") ;
			
			boolean itemIsZipped = false;
			if( null != fName )
			{
				itemIsZipped = fName.endsWith("zip") || fName.endsWith("gz");
			}
			boolean isServerZipped = false;
			String svrZipped = conn.getHeaderField("__fcs_server_zip__");
			
			if( null != svrZipped )
			{
				isServerZipped = "true".equals(svrZipped);				
			}
			//a zipped response is read from its first entry when the item
			//itself is not zipped or the server did the zipping
			if(fileIsZipped && !itemIsZipped )
			{ 
				InputStream rawIn = _in; 
				ZipInputStream zipIn = new ZipInputStream(rawIn);
				// getNextEntry places the stream at the first entry's data; later entries are
				// never read.
				zipIn.getNextEntry();
				result = zipIn;
			}
			else if(fileIsZipped && isServerZipped)
			{
				InputStream rawIn = _in; 
				ZipInputStream zipIn = new ZipInputStream(rawIn);
				zipIn.getNextEntry();
				result = zipIn;
			}
			
			

			return result;
		}
		catch (Exception e)
		{
			FcsServlet.handleException(e);
		}
		return null;
	}

	/**
	 * Returns the value and removes the key, so the value is not also sent as an argument; returns
	 * null when the key is absent.
	 */
	private String getParamValue(Map vars, String key)
	{
		if (vars.containsKey(key) == false)
			return null;

		String ret = (String) vars.get(key);
		vars.remove(key);
		return ret;
	}

	/**
	 * Builds the form-argument and header maps from configuration first, then from the decoded
	 * map, so a decoded entry overwrites a configured one with the same name; returns [arguments,
	 * headers].
	 */
	private List makeMap(String nodeStr, String hashName) throws Exception
	{
		HashMap map = new HashMap();
		HashMap headers = new HashMap();

		// The bytes are Mime64-decoded and then deserialized.
		ByteArrayInputStream byteStream= new ByteArrayInputStream(Mime64.decode(hashName));
		ObjectInputStream objectStream = new ObjectInputStream(byteStream)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String cls = desc.getName();
				// Only HashMap, LinkedHashMap and String may appear in the stream; any other class
				// throws InvalidClassException, and proxy classes are rejected below.
				if (!"java.util.HashMap".equals(cls) && !"java.util.LinkedHashMap".equals(cls)
						&& !"java.lang.String".equals(cls))
				{
					throw new InvalidClassException(cls, "Unexpected class in request parameters");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
			{
				throw new InvalidClassException("Unexpected proxy class in request parameters");
			}
		};

		// Without this child element, only the decoded entries are used.
		Element ele = _params.getChild(nodeStr);
		if (ele != null)
		{
			Element itemEle;
			String name;
			for (Iterator iter = ele.getChildren("param").iterator(); iter.hasNext();)
			{
				itemEle = (Element) iter.next();
				name = itemEle.getAttributeValue("name").trim();
				if (name.startsWith(HEADER_VARIABLE))
				{
					headers.put(name.substring(HEADER_VARIABLE.length()), itemEle.getTextTrim());
				}
				else
				{
					map.put(name, itemEle.getTextTrim());
				}
			}
		}
		// LinkedHashMap is a HashMap subclass, so either accepted map type passes this cast.
		HashMap mxMap = (HashMap)objectStream.readObject();
		for (Iterator iter = mxMap.keySet().iterator();iter.hasNext();)
		{
			String name = (String) iter.next();
			if (name.startsWith(HEADER_VARIABLE))
			{
				headers.put(name.substring(HEADER_VARIABLE.length()), mxMap.get(name));
			}
			else
			{
				map.put(name, mxMap.get(name));
			}
		}


		List ret = new ArrayList();
		ret.add(map);
		ret.add(headers);

		return ret;
	}

	/**
	 * Ends the upload with a blank line and the doneWithFile argument and returns finishUpload's
	 * result, which ExternalProtocol stores as the item's hash name.
	 */
	@Override
	public String checkinEnd() throws FcsException
	{
		try
		{
			if (_conn == null)
				throw new Exception("Connection is null");

			_conn.writeln("");
			_conn.emitArg(FcsClient.resolveFcsParam("doneWithFile"), "true");
			return _conn.finishUpload();
		}
		catch (Exception e)
		{
			FcsServlet.handleException(e);
		}
		return null;
	}

	/**
	 * Keeps only the configuration element; integrationInfo is not used here.
	 */
	@Override
	public void init(Location integrationInfo, Element confElement)
	{
		_params = confElement;
	}
	/**
	 * return the content size
	 */
	@Override
	public long getContentSize(){
		return _contentSize;
	}
	
	/**
	 * On check-in, appends a checksumfooter form field holding the hex digest of the written
	 * bytes. On checkout, reads three lines after the content and compares the third, the remote
	 * digest, with the local one.
	 */
	@Override
	public void transportDone() throws FcsException 
	{
		try
		{
			if( (null != _out) && (_out instanceof FcsCheckSumOutputStream) )
			{
				FcsCheckSumOutputStream out = (FcsCheckSumOutputStream)_out;
				String digestStr = out.getDigestInHEX();
				writeFormField(_out, _boundary, "checksumfooter", digestStr);
			}
			if( (null != _in) && (_in instanceof FcsCheckSumInputStream) && _responseWithChecksum )
			{
				FcsCheckSumInputStream in = (FcsCheckSumInputStream)_in;
				// The local digest is taken before the trailer lines pass through the checksum
				// stream, so it covers the content alone.
				String localDigest = in.getDigestInHEX();
				BufferedReader r = new BufferedReader( new InputStreamReader(_in));
				//get the content boundary
				r.readLine();
				//remove the match content-disposition
				r.readLine();
				//read the checksum
				String remoteDigest = r.readLine();
				
				if( !localDigest.equals(remoteDigest) )
				{
					throw new Exception("Network Checksum Failed");
				}
			}

        } catch(Exception e2)
        {
        	FcsServlet.handleException(e2);                
        }

	}
	/**
	 * Writes one form part; for name n and value v the bytes are
	 * "\r\n--<boundary>\r\nContent-Disposition: form-data; name=\"n\"\r\n\r\nv\r\n".
	 */
	private static void writeFormField(OutputStream out, String boundary,
			String name, String value) throws Exception
	{
		writeln(out, "");
		writeln(out, "--" + boundary);
		writeln(out, "Content-Disposition: form-data; name=\"" + name + "\"");
		writeln(out, "");
		writeln(out, value);
	}

	/**
	 * Encodes the line as UTF-8 and appends CRLF.
	 */
	private static void writeln(OutputStream out, String lStr) throws Exception
	{
		out.write(lStr.getBytes("UTF8"));
		out.write("\r\n".getBytes("UTF8"));
	}
}
