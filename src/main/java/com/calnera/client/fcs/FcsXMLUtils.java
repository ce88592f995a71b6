/*
 * Reads and writes values as child elements of a W3C DOM element, serializes elements to text and
 * inflates compressed bytes. Getters take the first direct child element with the matching tag and
 * return its trimmed text; a missing child reads as the empty string, or as -1 for numbers. A map
 * is Java-serialized, encoded with Mime64 into the element's text and read back through
 * FcsResources.unserialize. Deflating and URL building are handed to MxXMLUtils.
 */
package com.calnera.client.fcs;

import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.copy.MxXMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * W3C DOM helpers for tickets, receipts and key files. Setting a value always appends a new child,
 * so repeated tags are kept.
 */
public class FcsXMLUtils {

	public static DocumentBuilder newDocumentBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Parsing a document that has a DOCTYPE declaration then fails; a parser without this
			// feature makes setFeature throw, and this method throws IllegalStateException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			return factory.newDocumentBuilder();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Element getChild(Element parent, String name) {
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only direct children are searched, the name must match exactly, and the first match
			// wins.
			if (n instanceof Element && name.equals(n.getNodeName()))
				return (Element) n;
		}
		return null;
	}

	public static List<Element> getChildren(Element parent) {
		return getChildren(parent, null);
	}

	public static List<Element> getChildren(Element parent, String name) {
		List<Element> ret = new ArrayList<Element>();
		if (parent == null)
			return ret;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// A null name keeps every child element, while text and comment nodes are always
			// skipped.
			if (n instanceof Element && (name == null || name.equals(n.getNodeName())))
				ret.add((Element) n);
		}
		return ret;
	}

	public static String getElementValue(Element data, String tag) {
		Element child = getChild(data, tag);
		return child == null ? "" : child.getTextContent().trim();
	}

	public static boolean getElementValueBoolean(Element data, String tag) {
		// Only the exact lower-case text true counts: True, TRUE or 1 all give false.
		return "true".equals(getElementValue(data, tag));
	}

	public static long getElementValueLong(Element data, String tag) {
		String value = getElementValue(data, tag);
		if (value.isEmpty())
			return -1;
		// Text that is not a whole number, such as 12a, makes parseLong throw
		// NumberFormatException.
		return Long.parseLong(value);
	}

	public static Element setElementValue(Element data, String tag, String value) {
		// A child is appended even when one with this tag already exists, so getElementValue,
		// which reads the first child, still returns the earlier value.
		Element ret = data.getOwnerDocument().createElement(tag);
		// A null value leaves the element empty, which getElementValue reads back as the empty
		// string.
		if (value != null)
			ret.setTextContent(value);
		data.appendChild(ret);
		return ret;
	}

	public static Element setElementValue(Element data, String tag, long value) {
		return setElementValue(data, tag, Long.toString(value));
	}

	public static Element setElementValue(Element data, String tag, boolean value) {
		return setElementValue(data, tag, Boolean.toString(value));
	}

	public static Element setElementValueMap(Element data, String tag, HashMap<String, String> map) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(map);
		}
		return setElementValue(data, tag, Mime64.encode(bos.toByteArray()));
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String, String> getElementValueMap(Element data, String tag) {
		String value = getElementValue(data, tag);
		// An absent or empty tag gives null, not an empty map.
		if (value.isEmpty())
			return null;
		try {
			return (HashMap<String, String>) FcsResources.unserialize(new ByteArrayInputStream(Mime64.decode(value)));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String toString(Element data, boolean raw) {
		return toString(data, raw, true);
	}

	public static String toString(Element data, boolean raw, boolean omitDeclaration) {
		try {
			// A failure is returned as the exception's text instead of being thrown, so the caller
			// gets a string either way.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			if (!raw) {
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(data), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			return e.toString();
		}
	}

	public static byte[] deflate(String target) throws IOException {
		return deflate(target.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] deflate(byte[] in) throws IOException {
		return MxXMLUtils.deflate(in);
	}

	public static String inflate(byte[] compressed) throws IOException {
		return new String(inflateToByteArray(compressed), StandardCharsets.UTF_8);
	}

	/**
	 * new Inflater() expects zlib-wrapped data, with its header and checksum.
	 */
	public static byte[] inflateToByteArray(byte[] compressed) throws IOException {
		Inflater decompressor = new Inflater();
		decompressor.setInput(compressed);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			while (!decompressor.finished()) {
				int n = decompressor.inflate(buf);
				// No output while the inflater waits for input or a dictionary means the data
				// ended early; without this check the loop would never end.
				if (n == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
					throw new IOException("Truncated compressed data");
				result.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IOException(e);
		} finally {
			// end frees the inflater's native memory on every path, including errors.
			decompressor.end();
		}
		return result.toByteArray();
	}

	public static String buildURL(String s1, String s2) {
		return MxXMLUtils.buildURL(s1, s2);
	}
}
