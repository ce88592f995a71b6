/*
 * Returns the tenant UID after tenant files are deleted. The value is stored under the tag
 * "toTenantUid", and compute and load both use that tag, so they stay consistent with each other.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

/**
 * DeleteTenantFilesResponse
 */
public class DeleteTenantFilesResponse extends RequestResponse
{

    /**
     * Null after the no-argument constructor until load sets it.
     */
    private String tenantUid;

    /**
     * DeleteTenantFilesResponse
     * @param tenantUid String 
     */
    public DeleteTenantFilesResponse(String tenantUid) {
        this.tenantUid =  tenantUid;
    }

    /**
     * DeleteTenantFilesResponse
     */
    public DeleteTenantFilesResponse()  {
    }
            
    /**
      * compute
      * @param e Element 
      */
    @Override
    protected void compute(Element e) {
        FcsXMLUtils.setElementValue(e, "toTenantUid", this.tenantUid);
    }

    /**
      * load
      * @param d Element 
      */
    @Override
    public void load(Element d)
    {
        this.tenantUid = FcsXMLUtils.getElementValue(d, "toTenantUid");
    }
    
    /**
      * getTenantUid
      * @return String 
      */
    public String getTenantUid() {
        return( tenantUid );
    }
}
