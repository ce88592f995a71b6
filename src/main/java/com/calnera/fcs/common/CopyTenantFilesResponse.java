/*
 * Returns the target tenant UID after tenant files are copied. compute writes it as "toTenantUid",
 * and load reads the same tag back. The no-argument constructor leaves the UID null until load
 * runs.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

/**
 * CopyTenantFilesResponse
 */
public class CopyTenantFilesResponse extends RequestResponse
{
    /**
     * Holds the UID passed to the constructor or read by load.
     */
    private String _toTenantUid;

    /**
     * CopyTenantFilesResponse
     * @param toTenantUid String 
     */
    public CopyTenantFilesResponse(String toTenantUid)
    {
        _toTenantUid =  toTenantUid;
    }

    /**
     * CopyTenantFilesResponse
     */
    public CopyTenantFilesResponse()
    {
    }
            

    /**
      * compute
      * @param e Element 
      */
    @Override
    protected void compute(Element e) {
        FcsXMLUtils.setElementValue(e, "toTenantUid", _toTenantUid);       
    }

    /**
      * load
      * @param d Element 
      */
    @Override
    public void load(Element d)
    {
        _toTenantUid = FcsXMLUtils.getElementValue(d, "toTenantUid");
    }
    
    /**
    * getToTenantUid
    * @return String 
    */
    public String getToTenantUid()
    {
        return( _toTenantUid );
    }
}
