/*
 * Converts the single return value of a remote exec call to and from a small XML tree, one element
 * per value, with lists, maps and string arrays nesting their members as child elements. compute
 * writes the held value under the given element and load reads it back from that element's first
 * child, so a value written by one side is rebuilt by the other. Both directions recurse through
 * the same fixed set of tag names and must stay in step. BusinessObjectProxy is reached only by
 * reflection through static members resolved once when the class loads.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Return value of a remote exec call, carried as XML. Each value becomes one element named after
 * its class's canonical name, e.g. "java.util.ArrayList", or "java.lang.String.array" for String[]. Only null, ArrayList, HashMap, String,
 * Boolean, Long, Integer, String[], FcsException and BusinessObjectProxy (tag "bop") are
 * supported.
 */
public class ExecResponse extends RequestResponse
{
    /**
     * Value carried by this response: set by the constructor before compute, or replaced by load
     * when reading.
     */
    private Object ret;
    final static String NULL_TYPE = "NULL";
    final static String STRING_ARRAY_TYPE = "java.lang.String.array";
    
    /**
     * Resolved once by reflection; if the class or either member cannot be found, the failure is
     * only logged and businessObjectProxyClass may stay null.
     */
    static Class<?> businessObjectProxyClass;
    static Method boptoXML;       
    static Constructor<?> xmltobop;    
    
    static {
        // Loading matrix.db.BusinessObjectProxy by name keeps this class usable where that class
        // is absent; convertToXML checks for null before using it.
        try {
            businessObjectProxyClass = Class.forName("matrix.db.BusinessObjectProxy");
            boptoXML = businessObjectProxyClass.getMethod("getRoot", Document.class);
            xmltobop= businessObjectProxyClass.getConstructor(Element.class);
        } catch (Exception e) {
            Logger.log(e);
        }

    }
    
    public ExecResponse(Object ret)
    {
        this.ret = ret;
    }
    
    public ExecResponse()
    {    
    }
    
    /**
     * compute declares no checked exceptions, so an unsupported value or a reflection failure
     * reaches the caller as a RuntimeException that wraps the original.
     */
    @Override
    protected void compute(Element e)
    {
        try {
            convertToXML(e, ret);
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Only the first child element is decoded. An element with no children, a malformed number or
     * a decoded remote FcsException all surface here as an FcsException, and wrapping an
     * FcsException keeps its HTTP and status codes.
     */
    @Override
    public void load(Element e) throws FcsException
    {
        try {
            ret = convertFromXML((Element) FcsXMLUtils.getChildren(e).get(0));
        } catch (Exception ex) {
            throw new FcsException(ex);
        }
    }
    
    public Object getReturnData()
    {
        return ret;
    }
    
    
    /**
     * Tags are compared in a fixed order and unknown ones are rejected. Boolean text other than
     * "true" in any case gives false, while Long and Integer text that is not a valid number
     * throws NumberFormatException, which load wraps.
     */
    @SuppressWarnings("unchecked")
    private Object convertFromXML(Element e) throws Exception
    {
        // These tags must match the ones convertToXML writes. A
        // "com.calnera.fcs.common.FcsException" element is thrown, not returned.
        String tag = e.getNodeName();
        if (tag.equals(NULL_TYPE)) {
            // It's null.
            return null;
        } else if (tag.equals(ArrayList.class.getCanonicalName())) {
            // It's ArrayList
            ArrayList<Object> value = new ArrayList<Object>();
            // Children are decoded in document order, so list order matches the order convertToXML
            // wrote them.
            List<Element> children = FcsXMLUtils.getChildren(e);
            for (Element child : children) {
                value.add(convertFromXML(child));
            }
            return value;
        } else if (tag.equals(HashMap.class.getCanonicalName())) {
            // It's HashMap
            HashMap<Object, Object> value = new HashMap<Object,Object>();            
            List<Element> children = FcsXMLUtils.getChildren(e);
            // Each MapItem must hold the key as its first child and the value as its second; a
            // later item with an equal key replaces the earlier entry.
            for (Element mapItem : children) {
                List<Element> ll = FcsXMLUtils.getChildren(mapItem);
                value.put(convertFromXML(ll.get(0)), 
                        convertFromXML(ll.get(1)));
            }
            return value;
        } else if (tag.equals(String.class.getCanonicalName())) {
            // It's String
            return e.getTextContent();
        } else if (tag.equals(Boolean.class.getCanonicalName())) {
            // It's Boolean
            return Boolean.parseBoolean(e.getTextContent());
        } else if (tag.equals(Long.class.getCanonicalName())) {
            // It's Long
            return Long.parseLong(e.getTextContent());
        } else if (tag.equals(Integer.class.getCanonicalName())) {
            // It's Integer
            return Integer.parseInt(e.getTextContent());
        } else if (tag.equals(STRING_ARRAY_TYPE)) {
            // It's String[]
            ArrayList<Object> value = new ArrayList<Object>();
            // Members are decoded one by one and then copied into a String array; a null member
            // comes back from its NULL element and is stored as null.
            List<Element> children = FcsXMLUtils.getChildren(e);
            for (Element child : children) {
                value.add(convertFromXML(child));
            }
            return value.toArray(new String[0]);
        } else if (tag.equals(FcsException.class.getCanonicalName())) {
            // It's FcsException
            throw new FcsException(e.getTextContent());
        } else if (tag.equals("bop")) {
            // It's BusinessObjectProxy
            return xmltobop.newInstance(e); 
        } else {
            // Any tag outside the supported set fails the whole decode instead of being skipped.
            throw new FcsException("Class " + tag + " is not allowed in RemoteExec");
        }
    }
        

    /**
     * Appends one element for value under root, recursing for containers. Branches are tried in
     * order, and the first instanceof match picks the tag.
     */
    private static void convertToXML(Element root, Object value) throws Exception
    {
        // New elements must come from root's own document to be appended to it.
        Document doc = root.getOwnerDocument();
        // create sub node in the node
        if (value == null) {
            // It's null
            root.appendChild(doc.createElement(NULL_TYPE));
        } else if (value instanceof ArrayList<?>) {
            // It's ArrayList
            Element e = doc.createElement(ArrayList.class.getCanonicalName());
            // An instanceof test means any ArrayList subclass is written under the ArrayList tag
            // and is read back as a plain ArrayList.
            ArrayList<?> l = (ArrayList<?>) value;
            for (Object ll : l) {
                convertToXML(e, ll);
            }
            root.appendChild(e);
        } else if (value instanceof HashMap<?, ?>) {
            // It's HashMap
            Element e = doc.createElement(HashMap.class.getCanonicalName());
            HashMap<?, ?> l = (HashMap<?, ?>) value;
            // Example: a map of "a" to 1 becomes a HashMap element holding one MapItem, whose
            // children are a String element with text "a" and an Integer element with text "1".
            for (Object key : l.keySet()) {
                Element mapItem = doc.createElement("MapItem");
                convertToXML(mapItem, key);
                convertToXML(mapItem, l.get(key));
                e.appendChild(mapItem);
            }
            root.appendChild(e);
        } else if (value instanceof String) {
            // It's String
            Element e = doc.createElement(String.class.getCanonicalName());
            e.setTextContent((String) value);
            root.appendChild(e);
        } else if (value instanceof Boolean) {
            // It's Boolean
            Element e = doc.createElement(Boolean.class.getCanonicalName());
            e.setTextContent(((Boolean) value).toString());
            root.appendChild(e);
        } else if (value instanceof Long) {
            // It's Long
            Element e = doc.createElement(Long.class.getCanonicalName());
            e.setTextContent(((Long) value).toString());
            root.appendChild(e);
        } else if (value instanceof Integer) {
            // It's Integer
            Element e = doc.createElement(Integer.class.getCanonicalName());
            e.setTextContent(((Integer) value).toString());
            root.appendChild(e);
        } else if (value instanceof String[]) {
            // It's String[]
            Element e = doc.createElement(STRING_ARRAY_TYPE);
            // Each member is written as its own String element, or as NULL for a null member.
            for (String s : (String[])value) {
                convertToXML(e, s);
            }            
            root.appendChild(e);
        } else if (value instanceof FcsException) {
            // It's FcsException
            Element e = doc.createElement(FcsException.class.getCanonicalName());
            // Only the message is sent; on the reading side a new FcsException is thrown with the
            // default HTTP code 500 and status code -1.
            e.setTextContent(((FcsException) value).getMessage());
            root.appendChild(e);
        } else if (businessObjectProxyClass != null && businessObjectProxyClass.isInstance(value)) {
            // It's BusinessObjectProxy
            root.appendChild((Element) boptoXML.invoke(value, root.getOwnerDocument()));
        } else {
            // Reached for any other type, and also for a proxy object when the class could not be
            // loaded at startup.
            throw new FcsException("Class " + value.getClass().getCanonicalName() + " is not allowed in RemoteExec");
        }
    }
}
