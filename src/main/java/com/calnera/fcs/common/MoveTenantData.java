/*
 * Request payload for moving a tenant between pods. It holds source and destination pod ids and
 * tenant uids alongside the location and store kept by RequestData. One constructor reads the four
 * values from a request element and the other takes them directly. compute writes them under the
 * same tag names, so reading and writing match.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

public class MoveTenantData extends RequestData{

    private String srctenantuid;
    private String dsttenantuid;
    private String srcpodid;
    private String dstpodid;
    
    public MoveTenantData(Element moveTenantRequest){
        super(moveTenantRequest);
        srcpodid = FcsXMLUtils.getElementValue(moveTenantRequest, "srcpodid");
        dstpodid = FcsXMLUtils.getElementValue(moveTenantRequest, "dstpodid");
        srctenantuid = FcsXMLUtils.getElementValue(moveTenantRequest, "srctenantuid");
        dsttenantuid = FcsXMLUtils.getElementValue(moveTenantRequest, "dsttenantuid");
    }
    
    /**
     * Argument order is tenant uids first and pod ids second; swapping them would silently store a
     * pod id as a tenant uid.
     */
    public MoveTenantData(String locName, String store, String srcuid, String dstuid, String srcpod, String dstpod) {
        super(locName, store);
        srcpodid = srcpod;
        dstpodid = dstpod;
        srctenantuid = srcuid;
        dsttenantuid = dstuid;
    }

    @Override
    public String getRootTag() {
        return "movetenant";
    }

    /**
     * @return the srctenantuid
     */
    public String getSrcTenantUid() {
        return srctenantuid;
    }

    /**
     * @return the dsttenantuid
     */
    public String getDstTenantUid() {
        return dsttenantuid;
    }

    /**
     * @return the srcpodid
     */
    public String getSrcPodId() {
        return srcpodid;
    }

    /**
     * @return the dstpodid
     */
    public String getDstPodId() {
        return dstpodid;
    }

    @Override
    public void compute(Element moveTenantRequest) {
        FcsXMLUtils.setElementValue(moveTenantRequest, "srcpodid", srcpodid);
        FcsXMLUtils.setElementValue(moveTenantRequest, "dstpodid", dstpodid);
        FcsXMLUtils.setElementValue(moveTenantRequest, "srctenantuid", srctenantuid);
        FcsXMLUtils.setElementValue(moveTenantRequest, "dsttenantuid", dsttenantuid);
    }
}
