package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

/**
 * CompareFileData
 */
public final class CompareFileData extends RequestData
{
    private String hashName;

    /**
     * CompareFileData
     * @param locationName String 
     * @param storeName String 
     * @param hashName String 
     */
    public CompareFileData(String locationName,String storeName, String hashName)
    {
        super(locationName,storeName);
        this.hashName = hashName;
    }

    /**
     * CompareFileData
     * @param e Element 
     */
    public CompareFileData(Element e)
    {
        super(e);
        this.hashName = FcsXMLUtils.getElementValue(e,"hashName");
    }

    /**
     * getHashName
     * @return String 
     */
    public String getHashName() {
        return hashName;
    }

    /**
    * getRootTag
    */
    @Override
    public String getRootTag() {
        return "compareFile";
    }

    /**
     * compute
     * @param e Element 
     */
    @Override
    public void compute(Element e) {
        FcsXMLUtils.setElementValue(e, "hashName", this.hashName);
    }
}
