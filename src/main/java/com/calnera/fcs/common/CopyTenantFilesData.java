package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

/**
 * CopyTenantFilesData
 */
public class CopyTenantFilesData extends RequestData
{

    private String path;
    private String fromTenantUid;
    private String toTenantUid;
    private String pathPrefix;

    /**
     * CopyTenantFilesData
     * @param locationName String 
     * @param storeName String 
     * @param prefix String 
     * @param path String 
     * @param fromTenantUid String 
     * @param toTenantUid String 
     */
    public CopyTenantFilesData(String locationName, String storeName, String prefix, String path, 
                               String fromTenantUid, String toTenantUid)
    {
        super(locationName, storeName);
        this.path = path;
        this.fromTenantUid = fromTenantUid;
        this.toTenantUid = toTenantUid;
        this.pathPrefix = prefix;
    }

    /**
     * compute
     * @param e Element 
     */
    public void compute(Element e) {

        FcsXMLUtils.setElementValue(e, "fromTenantUid", this.fromTenantUid);
        FcsXMLUtils.setElementValue(e, "toTenantUid", this.toTenantUid);
        FcsXMLUtils.setElementValue(e, "path", this.path);
        FcsXMLUtils.setElementValue(e, "prefix", this.pathPrefix);
    }

    /**
     * CopyTenantFilesData
     * @param e Element 
     */
    public CopyTenantFilesData(Element e)
    {
        super(e);

        this.fromTenantUid = FcsXMLUtils.getElementValue(e, "fromTenantUid");
        this.toTenantUid = FcsXMLUtils.getElementValue(e, "toTenantUid");
        this.path = FcsXMLUtils.getElementValue(e, "path");
        this.pathPrefix = FcsXMLUtils.getElementValue(e, "prefix");

    }


    /**
     * getFromTenantUid
     * @return String 
     */
    public String getFromTenantUid()
    {
        return fromTenantUid;
    }

    /**
     * getToTenantUid
     * @return String 
     */
    public String getToTenantUid()
    {
        return toTenantUid;
    }

    /**
     * getPath
     * @return String 
     */
    public String getPath()
    {
        return path;
    }

    /**
     * getPrefix
     * @return String 
     */
    public String getPrefix()
    {
        return this.pathPrefix;
    }

    /**
     * getRootTag
     * @return String 
     */
    public String getRootTag() {
        return "copyTenantFiles";
    }
    
}
