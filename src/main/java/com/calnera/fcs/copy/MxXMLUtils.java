/*
 * Static helpers that read and write child elements of a JDOM Element as trimmed text, booleans,
 * longs or Java-serialized objects stored as Mime64 text. They also render XML to strings,
 * compress and expand byte data with Deflater and Inflater, and join two URL pieces. Each setter
 * removes the first child with the same tag and inserts the new child at the front.
 * getElementValueObject reverses the Serializable setter by decoding the Mime64 text and
 * unserializing it. String rendering goes through getOutputter, which picks a compact or pretty
 * Format.
 */
package com.calnera.fcs.copy;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.FcsResources;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class MxXMLUtils {
	public static String getElementValue(Element data, String tag, boolean noTrim) {
		if (noTrim) {
			return data.getChildText(tag);
		}

		return data.getChildTextTrim(tag);
	}

	public static String getElementValue(Element data, String tag) {
		return data.getChildTextTrim(tag);
	}

	/**
	 * Any failure, including a missing child, prints the stack trace and returns null; the cast to
	 * T is unchecked, so a wrong type only fails with a ClassCastException where the caller
	 * assigns the result.
	 */
	public static <T> T getElementValueObject(Element data, String tag) {
		Object ret = null;
		try {
			ByteArrayInputStream bos = new ByteArrayInputStream(Mime64.decode(MxXMLUtils.getElementValue(data, tag)));
			ret = FcsResources.unserialize(bos);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (T) ret;
	}

	public static boolean getElementValueBoolean(Element data, String tag) {
		String temp = getElementValue(data, tag);

		// A missing or empty child yields false, and only the exact trimmed text "true" yields
		// true, so "TRUE" or "yes" also read as false.
		if ((temp==null) || temp.equals("")) {
			return false;
		}

		return ("true".equals(temp));
	}

	public static long getElementValueLong(Element data, String tag) {
		String temp = getElementValue(data, tag);

		// A missing or empty child yields -1, which looks the same as a stored -1; text that is
		// not a number throws NumberFormatException.
		if ((temp==null) || temp.equals("")) {
			return -1;
		}

		return new Long(temp);
	}

	public static Element setElementValue(Element data, String tag, String value) {
		Element ret = new Element(tag).setText(value);

		// Only the first child with this tag is removed; the new child is inserted at index 0, so
		// it becomes the element's first content.
		if (data.getChild(tag) != null) {
			data.removeChild(tag);
		}

		data.addContent(0, ret);

		return ret;
	}

	/**
	 * The object is written with Java serialization and stored as Mime64 text, which is the form
	 * getElementValueObject expects to read back.
	 */
	public static Element setElementValue(Element data, String tag, Serializable obj ) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		oos.flush();
		return setElementValue(data, tag, Mime64.encode(bos.toByteArray()));
	}

	public static Element setElementValue(Element data, String tag, long value) {
		return setElementValue(data, tag, Long.toString(value));
	}

	public static Element setElementValue(Element data, String tag, boolean value) {
		return setElementValue(data, tag, new Boolean(value).toString());
	}


	/**
	 * Every trailing slash of s1 and every leading slash of s2 is stripped before joining with a
	 * single slash, so ("x//", "//y") gives "x/y". If one argument is null, the other is returned
	 * stripped; if both are null, the result is null.
	 */
	public static String buildURL(String s1, String s2) {
		String ret = null;

		while ((s1 != null) && s1.endsWith("/")) {
			s1 = s1.substring(0, s1.length() - 1);
		}

		while ((s2 != null) && s2.startsWith("/")) {
			s2 = s2.substring(1);
		}

		if (s1 != null) {
			ret = s1;
		}

		if (s2 != null) {
			ret = (ret == null) ? s2 : ret + "/" + s2;
		}

		return ret;
	}

	/**
	 * Transforms XML to different levels of pretty printing
	 */
	public static String toString(Element data, boolean raw) {
		try {
			return getOutputter(raw).outputString(data);
		} catch (Exception e) {
			// On failure the exception message is returned in place of XML, so callers cannot tell
			// an error from output by the return type.
			return e.getMessage();
		}
	}

	public static XMLOutputter getOutputter(boolean raw, String encoding) {
		Format format = getOutputFormat(raw);
		// The encoding is set only for names other than UTF-8 or UTF8, since JDOM formats already
		// default to UTF-8.
		if((encoding != null) && (!"UTF-8".equalsIgnoreCase(encoding)) && (!"UTF8".equalsIgnoreCase(encoding))){
			format.setEncoding(encoding);
		}

		return new XMLOutputter(format);
	}

	public static XMLOutputter getOutputter(){
		return getOutputter(false, null);
	}

	public static XMLOutputter getOutputter(boolean raw){
		return getOutputter(raw, null);
	}

	private static Format getOutputFormat(boolean raw) {
		Format ret = null;

		if (raw) {
			// Raw output is compact but keeps text whitespace exactly as stored; otherwise the
			// pretty format indents and trims.
			ret = Format.getCompactFormat();
			ret.setTextMode(Format.TextMode.PRESERVE);
		} else {
			ret = Format.getPrettyFormat();
		}

		return ret;
	}

	public static byte[] deflate(String target ) throws Exception {
		return deflate(target.getBytes("UTF8"));
	}

	public static byte [] deflate(byte[] in) throws IOException {
		// The buffer holds at least one byte, so an empty input still gets its stream trailer
		// written before finished() turns true.
		byte[] ret = new byte[Math.max(in.length, 1)];
		int bytesDelated;
		Deflater compressor = new Deflater();
		compressor.setInput(in);
		compressor.finish();
		// keep deflating until the whole compressed stream has been written
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		while (!compressor.finished()) {
			bytesDelated = compressor.deflate(ret);
			result.write(ret, 0, bytesDelated);
		}
		compressor.end();
		return result.toByteArray();
	}

	static int counter = 0;
	public static String inflate(byte[] comPressedBytes) throws Exception {
		byte[] result = inflateToByteArray(comPressedBytes);
		return new String(result, 0, result.length, "UTF8");
	}

	public static byte[] inflateToByteArray(byte[] comPressedBytes) throws Exception {
		// Output is read in chunks of five times the compressed length; an empty input gives a
		// zero-length buffer, inflate returns 0 and the result is empty.
		int mul = 5;
		int multiplier = comPressedBytes.length * mul;
		Inflater decompresser = new Inflater();
		decompresser.setInput(comPressedBytes, 0, comPressedBytes.length);
		byte[] buf = new byte[multiplier];
		List list = new ArrayList();
		int bytesRead = 0;
		while ((bytesRead = decompresser.inflate(buf)) > 0) {
			byte[] slice = new byte[bytesRead];
			System.arraycopy(buf, 0, slice, 0, slice.length);
			list.add(slice);
		}
		decompresser.end();
		int size = list.size();
		// With no chunks, the result is a zero-length array; otherwise the chunks are copied one
		// after another into the result.
		byte[] result = new byte[ size == 0 ? 0 : (size - 1)*multiplier +
				((byte [])list.get(size-1)).length ];
		int curr = 0;
		for (byte[] byteA : (List<byte[]>)list) {
			System.arraycopy(byteA, 0, result, curr, byteA.length);
			curr += byteA.length;
		}
		return result;
	}

	 public static String toString(Document document) {
		return toString(document, false);
	 }

	 /**
	  * noSpace is passed on as raw, so true produces compact output that keeps text whitespace.
	  */
	 public static String toString(Document document, boolean noSpace) {
		 return toString(document.getRootElement(), noSpace);
	 }

	 public static SAXBuilder getSAXBuilder(){
	    	return new SAXBuilder();
	}
}
