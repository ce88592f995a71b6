/*
 * Holds the parameters of a "listStorage" request: prefix, path, next-entry marker, target size
 * and age, on top of the location and type passed to RequestData. compute writes them as
 * "nextEntry", "size", "timeStamp", "path" and "prefix" child elements. The Element constructor
 * reads those same names back, so the two must change together.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

public class ListStorageData extends RequestData {
    private String prefix;
    private String path;
    private String nextEntry;
    /**
     * Serialized as "size"; age below travels as "timeStamp".
     */
    private long targetSize;
    private long age;;


  public ListStorageData(String location, String type,
        String prefix,String path,String nextEntry, long targetSize,  long age)
    {
        super(location, type);
        this.prefix = prefix;
        this.path = path;
        this.nextEntry = nextEntry;
        this.targetSize = targetSize;
        this.age= age;        
        
    }

    public void compute(Element root) {
        FcsXMLUtils.setElementValue(root, "nextEntry", this.nextEntry);
        FcsXMLUtils.setElementValue(root, "size", targetSize);        
        FcsXMLUtils.setElementValue(root, "timeStamp", age);        
        FcsXMLUtils.setElementValue(root, "path", path);        
        FcsXMLUtils.setElementValue(root, "prefix", prefix);        
    }

    /**
     * Used by JobTicket.parse through reflection; it needs this exact public signature taking an
     * Element.
     */
    public ListStorageData(Element root) {
        super(root);

        this.nextEntry = FcsXMLUtils.getElementValue(root, "nextEntry");
        this.prefix = FcsXMLUtils.getElementValue(root, "prefix");
        this.targetSize = FcsXMLUtils.getElementValueLong(root, "size");        
        this.age = FcsXMLUtils.getElementValueLong(root, "timeStamp");        
        this.path = FcsXMLUtils.getElementValue(root, "path");              
        
        
    }

  public String getNextEntry() {
    return this.nextEntry;
  }
  
  public String getPrefix() {
    return this.prefix;
  }
  
  public long getTargetSize() {
    return this.targetSize;
  }
  
  public long getAge() {
    return this.age;
  }
  
  public String getPath() {
    return this.path;
  }




    public String getRootTag() {
        return "listStorage";
    }



}
