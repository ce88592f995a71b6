/*
 * Loads a network credentials XML document, decrypting it first when asked, and answers lookups by
 * building an XPath query from the request details. Every field of an entry must either hold "*"
 * or equal the request's value; the first matching entry in document order wins. The loaded text
 * can also be written back out as plain or encrypted bytes.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.copy.Security;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds the network credentials document and looks up the credential
 * matching an authentication request.
 */
public class FcsCredentials {
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	
	private String _credentialsStr = null;
	private byte[] _credentialsBytes = null;
	private Document docXML = null;
	
	private static String AND = " and ";
	
	/**
	 * The file bytes are turned into text with the platform default charset, so the plain and
	 * encrypted forms must use the same encoding as the machine reading them.
	 */
	public FcsCredentials(String path, boolean encrypted) throws Exception {
		byte[] enclos = FcsResources.readFile(path);
		if(encrypted) {			
			_credentialsStr = new String(Security.deCrypt(enclos));
		} else {
			_credentialsStr = new String(enclos);
		}
		if (!validate()) {
			throw new FcsException("FcsCredentials: Validate Credential Failed.");
		}
	}

	public boolean validate() {
		// Parsing happens once and the document is cached; after one success every later call
		// returns true without reparsing.
		if (docXML == null) {
			try {
				InputSource is = new InputSource(new StringReader(_credentialsStr));  
				docXML = FcsXMLUtils.newDocumentBuilder().parse(is);
			} catch (Exception e) {
				return false;
			}			
		}
		return true;
	}
	
	// Quotes a value as an XPath string literal so it cannot alter the expression
	private static String quote(String value) {
		// XPath 1.0 string literals have no escape syntax, so the quote character is chosen to be
		// one that does not occur in the value.
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		// When both quote kinds occur, each single quote is split out. Example: a'b"c becomes
		// concat('a',"'",'b"c').
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}
	
	private String getExpression(String host, 
			   					int port, 
			   					String prompt, 
			   					String protocol, 
			   					String scheme, 
			   					String site, 
			   					String url, 
			   					String type) {
		// Selects any child element of any auth element whose fields all match. A null argument
		// leaves only the wildcard test, so such a field matches only entries that hold "*".
		StringBuffer buffer = new StringBuffer("//auth/*[");
		buffer.append("(host='*'" + (host == null ? "" : " or host=" + quote(host)) + ")");
		buffer.append(AND);
		// The port is always an int, so it is written directly without quote. Example: port 80
		// gives (port='*' or port='80').
		buffer.append("(port='*' or " + "port='" + port + "'" + ")");
		buffer.append(AND);
		buffer.append("(prompt='*'" + (prompt == null ? "" : " or prompt=" + quote(prompt)) + ")");
		buffer.append(AND);
		buffer.append("(protocol='*'" + (protocol == null ? "" : " or protocol=" + quote(protocol)) + ")");
		buffer.append(AND);
		buffer.append("(scheme='*'" + (scheme == null ? "" : " or scheme=" + quote(scheme)) + ")");
		buffer.append(AND);
		buffer.append("(site='*'" + (site == null ? "" : " or site=" + quote(site)) + ")");
		buffer.append(AND);
		buffer.append("(url='*'" + (url == null ? "" : " or url=" + quote(url)) + ")");
		buffer.append(AND);
		buffer.append("(type='*'" + (type == null ? "" : " or type=" + quote(type)) + ")");
		buffer.append("]");
		
		return buffer.toString();
	}
	
	public ArrayList<String> getCredential(String host, 
										int port, 
										String prompt, 
										String protocol, 
										String scheme, 
										String site, 
										String url, 
										String type) throws FcsException {
		String expression = getExpression(host, port, prompt, protocol, scheme, site, url, type);
		Logger.log("Fcs FcsCredentials : xpath Expression = " + expression);
		
    	XPath xPath =  XPathFactory.newInstance().newXPath();
        NodeList nodes;
		try {
			// The query runs against the document cached by validate, which the constructor has
			// already required to succeed.
			nodes = (NodeList) xPath.evaluate(expression, docXML.getDocumentElement(), XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new FcsException(e);
		}
		
        if(nodes.getLength() < 1) {
        	throw new FcsException("FcsCredentials: No Suitable Credential for" 
        			+ " host = " + host 
        			+ " port = " + port 
        			+ " prompt = " + prompt 
        			+ " protocol = " + protocol 
        			+ " scheme = " + scheme 
        			+ " site = " + (site == null ? site : site.toString())
        			+ " url = " + (url == null ? url : url.toString())
        			+ " type = " + type
        			);            
        }
        // Several matches are only logged as a warning; document order decides which entry is
        // used.
        if(nodes.getLength() > 1) {
        	Logger.log("FcsCredentials: Multiple Suitable Credentials.", 3);
        }

        // Returns the username and password text of the first match, in that order.
        Element cerEle = (Element)nodes.item(0);
		ArrayList<String> cer = new ArrayList<String> ();
		cer.add(FcsXMLUtils.getElementValue(cerEle, USERNAME));
		cer.add(FcsXMLUtils.getElementValue(cerEle, PASSWORD));		
		
		return cer;
	}
	
	private void encrypt() throws Exception {
		_credentialsBytes = Security.encrypt(_credentialsStr.getBytes());
	}
	
	public void exportPlain(String path) throws Exception {
		// Writes the decrypted text in plain form, using the platform default charset.
		FcsResources.writeFile(path, _credentialsStr.getBytes());
	}
	
	public void exportEncrypted(String path) throws Exception {
		// The encrypted bytes are computed once and reused by later exports.
		if (_credentialsBytes == null) {
			encrypt();
		}
		FcsResources.writeFile(path, _credentialsBytes);
	}
}
