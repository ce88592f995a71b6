/*
 * Holds user, page, connection, cookie, URL and tenant strings and round-trips them through XML.
 * compute builds an mcs element with one child per field and appends it to the given root, and the
 * Element constructor reads the same tag names back. The page fields hold names that getTargetURL,
 * getErrorURL and getProcessingURL resolve against the stored URL through FcsXMLUtils.buildURL
 * each time they are called.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

//This structure is used to encapsulate user, ticket and URL
//information.

public class MCSInfo implements XMLTags
{
    public static final String  GLOBAL_TENANT        = "global";
    private String              user;
    private String              targetpage;
    private String              errorpage;
    private String              processingpage;
    private String              context;
    private String              cookie;
    private String              url;
    private String              id;
    private String              tenant;
    private String              tenantUid;
    private String              admTenant;

    /**
     * Empty instance for callers to fill through the setters before calling compute.
     */
    public MCSInfo()
    {
    }

    /**
     * Fills fields from the child tags that compute writes.
     */
    public MCSInfo(Element e)
    {
        // compute puts these tags inside an mcs child of its root, so the element passed here
        // should be that mcs element.
        user = FcsXMLUtils.getElementValue(e, "username");
        targetpage = FcsXMLUtils.getElementValue(e, "targetPage");
        errorpage = FcsXMLUtils.getElementValue(e, ERROR_PAGE_TAG);
        processingpage = FcsXMLUtils.getElementValue(e, "processingPage");
        context = FcsXMLUtils.getElementValue(e, "contextConnect");
        cookie = FcsXMLUtils.getElementValue(e, "cookies");
        url = FcsXMLUtils.getElementValue(e, "url");
        id = FcsXMLUtils.getElementValue(e, "id");
        tenant = FcsXMLUtils.getElementValue(e, "tenant");
        tenantUid = FcsXMLUtils.getElementValue(e, "tenantUid");
        admTenant = FcsXMLUtils.getElementValue(e, "admtenant");
    }

    public void compute(Element root)
    {
        // Created through root's owner document because DOM lets root append only nodes that
        // belong to its own document.
        Element mcs = root.getOwnerDocument().createElement("mcs");
        FcsXMLUtils.setElementValue(mcs, "username", user);
        FcsXMLUtils.setElementValue(mcs, "targetPage", targetpage);
        FcsXMLUtils.setElementValue(mcs, ERROR_PAGE_TAG, errorpage);
        FcsXMLUtils.setElementValue(mcs, "processingPage", processingpage);
        FcsXMLUtils.setElementValue(mcs, "contextConnect", context);
        FcsXMLUtils.setElementValue(mcs, "cookies", cookie);
        FcsXMLUtils.setElementValue(mcs, "url", url);
        FcsXMLUtils.setElementValue(mcs, "id", id);
        FcsXMLUtils.setElementValue(mcs, "tenant", tenant);
        FcsXMLUtils.setElementValue(mcs, "tenantUid", tenantUid);
        FcsXMLUtils.setElementValue(mcs, "admtenant", admTenant);
        // Appended only after every child is set; each compute call adds another mcs element
        // rather than replacing an earlier one.
        root.appendChild(mcs);
    }

    /**
     * True for any non-empty URL; a null or empty URL means the caller is not treated as a
     * browser.
     */
    public boolean isBrowserAgent()
    {
        String url = getURL();
        return !(url == null || url.equals(""));
    }

    public void setUserName(String user)
    {
        this.user = user;
    }

    public String getUserName()
    {
        return user;
    }

    public String getID()
    {
        return getContextConnect();
    }

    public String getTargetPage()
    {
        return targetpage;
    }

    public String getErrorPage()
    {
        return errorpage;
    }

    public String getProcessingPage()
    {
        return processingpage;
    }

    public String getContextConnect()
    {
        return context;
    }

    public String getCookieString()
    {
        return cookie;
    }
    
    /**
     * How a null base URL or a null path is handled, for example a page that was never set, is
     * left to buildURL.
     */
    public String getURL(String path){
        return FcsXMLUtils.buildURL(getURL(), path);
    }
    
    public String getURL()
    {
        return url;
    }

    public void setID(String id)
    {
        this.id = id;
    }

    public void setURL(String url)
    {
        this.url = url;
    }

    public void setTargetPage(String page)
    {
        targetpage = page;
    }

    public void setProcessingPage(String page)
    {
        processingpage = page;
    }

    public void setCookieString(String cookie)
    {
        this.cookie = cookie;
    }

    public void setErrorPage(String page)
    {
        errorpage = page;
    }

    public void setContextConnect(String con)
    {
        context = con;
    }

    /**
     * Built on each call, so later setURL or setTargetPage calls change the result.
     */
    public String getTargetURL()
    {
        return getURL(getTargetPage());
    }

    public String getErrorURL()
    {
        return getURL(getErrorPage());
    }

    public String getProcessingURL()
    {
        return getURL(getProcessingPage());
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getTenantUid() {
        return tenantUid;
    }

    public void setTenantUid(String tenantUid) {
        this.tenantUid = tenantUid;
    }

    public String getAdmTenant() {
        return admTenant;
    }

    public void setAdmTenant(String admTenant) {
        this.admTenant = admTenant;
    }
    
    
    
} //MCSInfo
