package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

/**
 * DeleteTenantFilesData
 */
public class DeleteTenantFilesData extends RequestData
{

    private String tenantUid;
    private String path;
    private String pathPrefix;

    /**
     * DeleteTenantFilesData
     * @param locationName String 
     * @param storeName String 
     * @param prefix String 
     * @param path String 
     * @param fromTenantUid String 
     */
    public DeleteTenantFilesData(String locationName, String storeName, String prefix, String path, 
                               String fromTenantUid)
    {
        super(locationName, storeName);
        this.pathPrefix = prefix;
        this.path = path;
        this.tenantUid = fromTenantUid;
    }

    /**
     * compute
     * @param e Element 
     */
    public void compute(Element e) {
        FcsXMLUtils.setElementValue(e, "fromTenantUid", this.tenantUid);
        FcsXMLUtils.setElementValue(e, "path", this.path);
        FcsXMLUtils.setElementValue(e, "prefix", this.pathPrefix);
    }

    /**
     * DeleteTenantFilesData
     * @param e Element 
     */
    public DeleteTenantFilesData(Element e)
    {
        super(e);
        this.tenantUid = FcsXMLUtils.getElementValue(e, "fromTenantUid");
        this.path = FcsXMLUtils.getElementValue(e, "path");
        this.pathPrefix = FcsXMLUtils.getElementValue(e, "prefix");
    }

    /**
     * getTenantUid
     * @return String 
     */
    public String getTenantUid()
    {
        return tenantUid;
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
        return "deleteTenantFiles";
    }
    
}
