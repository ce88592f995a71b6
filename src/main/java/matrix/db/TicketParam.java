/*
 * Holds a ticket's URL, target, processing and error pages, a cookie string, a connect string, an
 * id and a timestamp. Each constructor fills a different subset and leaves the other fields null.
 * getRoot writes all eight values as child elements of a new JDOM element through MxXMLUtils. The
 * Element constructor reads the same eight names back, so the two form a round trip.
 */
package matrix.db;

import com.calnera.fcs.copy.MxXMLUtils;
import org.jdom.Element;

import java.io.Serializable;

public final class TicketParam implements Serializable {
    private String _timestamp = null;

    private String _id = null;

    private String _url;

    private String _targetPage;

    private String _processingPage;

    private String _errorPage;

    private String _cookies;

    private String _contextConnect;

    public TicketParam(String connect) {
        _contextConnect = connect;
    }

    /**
     * The connect string is set to the same value as the URL.
     */
    public TicketParam(String url, String targetPage, String processingPage, String errorPage) {
        _url = url;
        _contextConnect = url;
        _targetPage = targetPage;
        _processingPage = processingPage;
        _errorPage = errorPage;
    }

    public TicketParam() {
        // do nothing
    }

    /**
     * Only the id and timestamp are set here; the URL, page, cookie and connect fields stay null.
     */
    public TicketParam(String id, String timestamp) {
        _id = id;
        _timestamp = timestamp;
    }

    public String getUrl() {
        return _url;
    }

    public String getTargetPage() {
        return _targetPage;
    }

    public String getProcessingPage() {
        return _processingPage;
    }

    public String getErrorPage() {
        return _errorPage;
    }

    public String getCookieString() {
        return _cookies;
    }

    public void setCookieString(String value) {
        _cookies = value;
    }

    public String getContextConnect() {
        return _contextConnect;
    }

    public String getTimestamp() {
        return _timestamp;
    }

    public String getId() {
        return _id;
    }

    /**
     * The child names used here must match the ones read by the TicketParam(Element) constructor,
     * or values are lost on the way back.
     */
    public Element getRoot(String tag) {
        Element root = new Element(tag);
        MxXMLUtils.setElementValue(root, "url", _url);
        MxXMLUtils.setElementValue(root, "targetPage", _targetPage);
        MxXMLUtils.setElementValue(root, "processingPage", _processingPage);
        MxXMLUtils.setElementValue(root, "errorPage", _errorPage);
        MxXMLUtils.setElementValue(root, "cookies", _cookies);
        MxXMLUtils.setElementValue(root, "contextConnect", _contextConnect);
        MxXMLUtils.setElementValue(root, "id", _id);
        MxXMLUtils.setElementValue(root, "timestamp", _timestamp);
        return root;
    }

    /**
     * Reads each field by the same element name getRoot writes, so a root from getRoot restores
     * all eight values.
     */
    public TicketParam(Element root) {
        _url = MxXMLUtils.getElementValue(root, "url");
        _targetPage = MxXMLUtils.getElementValue(root, "targetPage");
        _processingPage = MxXMLUtils.getElementValue(root, "processingPage");
        _errorPage = MxXMLUtils.getElementValue(root, "errorPage");
        _cookies = MxXMLUtils.getElementValue(root, "cookies");
        _contextConnect = MxXMLUtils.getElementValue(root, "contextConnect");
        _id = MxXMLUtils.getElementValue(root, "id");
        _timestamp = MxXMLUtils.getElementValue(root, "timestamp");
    }
}
