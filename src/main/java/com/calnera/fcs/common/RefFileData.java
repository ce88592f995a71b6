/*
 * Check-in request for a reference file. Beyond the fields CheckinData holds, it carries a url,
 * correlation id, file name and format. compute writes them and the Element constructor reads them
 * under matching tags inside a refFile element.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

/**
 * class wraps data required check in the reference file
 * 
 *        ref file description --
 * 
 *        url location where file resides corelationID coralation with orignial
 *        fileName fileName format of file
 */
public class RefFileData extends CheckinData {
    private String url;
    private String corelationID;
    private String filename;
    private String format;

    @Override
    public void compute(Element checkin) {
        FcsXMLUtils.setElementValue(checkin, "url", url);
        // The correlation id uses the tag corelation, and the reader in the constructor must use
        // that same tag.
        FcsXMLUtils.setElementValue(checkin, "corelation", corelationID);
        FcsXMLUtils.setElementValue(checkin, "fileName", filename);
        FcsXMLUtils.setElementValue(checkin, "format", format);
    }

    public RefFileData(String name, String store,
                       String url,
                       String corelationID, String filename, String format) {
        super(name, store);
        this.url = url;
        this.corelationID = corelationID;
        this.filename = filename;
        this.format = format;
    }

    public RefFileData(Element request) {
        // Base-class fields come from the same request element through super before this class
        // reads its own four tags.
        super(request);
        url = FcsXMLUtils.getElementValue(request, "url");
        corelationID = FcsXMLUtils.getElementValue(request, "corelation");
        filename = FcsXMLUtils.getElementValue(request, "fileName");
        format = FcsXMLUtils.getElementValue(request, "format");
    }

    public String getUrl() {
        return url;
    }

    /**
     * Overrides the CheckinData accessor to return the id passed to or parsed by this object.
     */
    @Override
    public String getCorelationID() {
        return corelationID;
    }

    public String getFilename() {
        return filename;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public String getRootTag() {
        return "refFile";
    }
}
