/*
 * Turns an exported job string back into an XML tree, or builds a new tree for an outgoing job,
 * and keeps that tree as the job's state. An incoming string is Mime64-decoded, decrypted,
 * inflated and parsed. getExportStr runs the same steps in reverse. The id and timestamp fields
 * cache values held in child elements; getRootToExport fills them in lazily before export.
 * Subclasses supply the root tag and item count. Registration with the Kiosk only happens when
 * punchIt is called after construction.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.jdom.Document;
import com.calnera.jdom.Element;
import com.calnera.jdom.input.SAXBuilder;
import com.calnera.util.MxXMLUtils;

import java.io.Serializable;
import java.io.StringReader;

/**
 * Base class of the FCS jobs exchanged as encrypted XML strings
 */
public abstract class JobBase implements Serializable, XMLTags {
    private static final long serialVersionUID = 1L;
    protected Element _root;
    protected MCSInfo _mcsInfo;
    private long _id = -1;
    protected long _timeStamp = -1;
    protected FcsContext _fcsContext;

    /**
     * WARNING: WE DO NOT PUNCH THE TICKET.  They have to call punchIt explicitely
     * 
     * @exception FcsException
     */
    public JobBase(String exports, FcsContext fcsContext, boolean pushit) throws FcsException {
        // A null or empty string is rejected before any decoding is attempted.
        if (exports == null || exports.equals("")) {
            throw (new FcsException(getRootName() + " is null"));
        }

        Document doc = null;
        String r = null;
        try {
            // These steps undo getExportStr in reverse order: decode Mime64, decrypt, then
            // inflate. A failure at any step is reported as a bad job carrying the input text.
            r = MxXMLUtils.inflate(FcsSecurity.deCrypt(Mime64.decode(exports)));
        } catch (Exception e) {
            if (exports != null && !exports.equals("")) {
                // The input is shortened for the error message: substring(0, 999) keeps 999
                // characters, so a 5000-character export shows the truncation note plus its first
                // 999 characters.
                int len = 1000;
                if (exports.length() > len) {
                    exports = "(Truncated to " + len + " characters)" + exports.substring(0, len - 1);
                }
                throw (new FcsException(e.getMessage() + "; FCS Bad " + getRootName() + "\n" + exports));
            } else {
                throw (new FcsException(e.getMessage() + "; FCS Empty " + getRootName()));
            }
        }

        SAXBuilder b = MxXMLUtils.getSAXBuilder();
        try {
            doc = b.build(new StringReader(r));
        } catch (Exception e) {
            if (r != null && !r.equals("")) {
                int len = 1000;
                if (r.length() > len) {
                    r = "(Truncated to " + len + " characters)" + r.substring(0, len - 1);
                }
                throw (new FcsException(e.getMessage() + "; FCS Bad " + getRootName() + "\n" + r));
            } else {
                throw (new FcsException(e.getMessage() + "; FCS Empty " + getRootName()));
            }
        }
        // All later accessors read and write children of this root, so the parsed document is the
        // job's only stored state.
        _root = doc.getRootElement();
        _mcsInfo = new MCSInfo(_root.getChild("mcs"));
        _fcsContext = fcsContext;
        // The context is optional; JobReceipt(String) passes null, and then user name, debug flag
        // and error page are not propagated.
        if (fcsContext != null) {
            fcsContext.setUserName(_mcsInfo.getUserName());
            fcsContext.setDebug(isDebug());
            if (_mcsInfo.isBrowserAgent()) {
                fcsContext.setErrorPage(_mcsInfo.getErrorURL());
            }
        }
        // A value of -1 is taken as "no id". A parsed job without one gets 0 so that
        // getRootToExport, which only assigns a random id when the id is -1, keeps it unchanged.
        _id = MxXMLUtils.getElementValueLong(_root, "id");
        if (_id == -1) {
            _id = 0;
        }

        // The timestamp is chosen in this order: newTimeStamp as given, otherwise timeStamp
        // shifted by R215TimeStampDelta, otherwise the current time.
        _timeStamp = MxXMLUtils.getElementValueLong(_root, "newTimeStamp");
        if (_timeStamp == -1) {
            _timeStamp = MxXMLUtils.getElementValueLong(_root, "timeStamp");
            if (_timeStamp == -1) {
                _timeStamp = Resources.getCurrTime();
            } else {
                _timeStamp += Resources.R215TimeStampDelta();
            }
        }

        Logger.log(fcsContext, "{}", this);
    }

    /**
     * The MCS element is cloned, so this job's tree gets its own copy and the element stays with
     * mcsInfo.
     */
    public JobBase(MCSInfo mcsInfo, FcsContext fcsContext) {
        _root = new Element(getRootName());
        _mcsInfo = mcsInfo;
        Element eMCS = _mcsInfo.getRoot();
        _root.addContent((Element) eMCS.clone());
        _fcsContext = fcsContext;
        // Jobs built locally are stamped with the running FCS version, which getFcsVersion reads
        // back.
        setFcsVersionString(FcsVersion.getCurrentVersionString());
    }

    /**
     * No context is stored here, so _fcsContext stays null for jobs built this way.
     */
    public JobBase(Element eMCS) {
        _root = new Element(getRootName());
        _mcsInfo = new MCSInfo(eMCS);
        _root.addContent((Element) _mcsInfo.getRoot().clone());
        setFcsVersionString(FcsVersion.getCurrentVersionString());
    }

    /**
     * Unlike the other constructors, this one adds the new MCSInfo's own root element without
     * cloning it.
     */
    public JobBase() {
        _root = new Element(getRootName());
        _mcsInfo = new MCSInfo();
        _root.addContent(_mcsInfo.getRoot());
        setFcsVersionString(FcsVersion.getCurrentVersionString());
    }

    protected abstract String getRootName();

    public MCSInfo getMCSInfo() {
        return (_mcsInfo);
    }

    public String getExportStr() throws FcsException {
        return getExportStr(true);
    }

    public String getExportStr(boolean encrypted) throws FcsException {

        // When encryption is turned off, the output carries the "::IsNotEncrypted::" prefix in
        // front of the Mime64 text.
        boolean usingNoEncrypt = false || !encrypted;
        try {
            // getRootToExport is called first so the id and timestamp are filled in. Subclasses
            // can override it; JobRangeReceipt exports its separate ticket's tree this way.
            byte zip[] = MxXMLUtils.deflate(MxXMLUtils.toString(getRootToExport(), true));
            byte enc[] = encrypted ? FcsSecurity.encrypt(zip) : zip;
            return ((usingNoEncrypt ? "::IsNotEncrypted::" : "") + Mime64.encode(enc));
        } catch (Exception e) {
            throw (new FcsException(e));
        }
    }

    protected abstract int getItemsCount() throws FcsException;

    /**
     * This uses getRoot rather than getRootToExport, so printing a job never assigns an id or
     * timestamp.
     */
    public String toString() {
        Element e = getRoot();
        return (MxXMLUtils.toString(e, false));
    }

    public FcsVersion getFcsVersion() {
        String fcsVersion = MxXMLUtils.getElementValue(_root, "fcsVersion");
        return FcsVersion.getFcsVersionFromString(fcsVersion);
    }

    private void setFcsVersionString(String fcsVersionString) {
        MxXMLUtils.setElementValue(_root, "fcsVersion", fcsVersionString);
    }

    /**
     * The string is parsed with new Long, so a non-numeric id throws NumberFormatException before
     * the element is written.
     */
    public void setId(String id) {
        _id = new Long(id);
        MxXMLUtils.setElementValue(_root, "id", id);
    }

    public void setId(long id) {
        _id = id;
        MxXMLUtils.setElementValue(_root, "id", _id);
    }

    public long getId() {
        return (_id);
    }

    /**
     * The value goes into newTimeStamp, the element the parsing constructor reads first.
     */
    public void setTimeStamp(String timeStamp) {
        _timeStamp = new Long(timeStamp);
        MxXMLUtils.setElementValue(_root, "newTimeStamp", timeStamp);
    }

    public void setTimeStamp(long timeStamp) {
        _timeStamp = timeStamp;
        MxXMLUtils.setElementValue(_root, "newTimeStamp", _timeStamp);
    }

    public long getTimeStamp() {
        return (_timeStamp);
    }


    public Element getRootToExport() {
        // A timestamp of -1 means "unset". The element is checked before a new value is generated;
        // after setTimeStamp(-1) the element also reads -1, which forces regeneration.
        if (_timeStamp == -1) {
            _timeStamp = MxXMLUtils.getElementValueLong(_root, "newTimeStamp");
        }
        if (_timeStamp == -1) {
            // The field keeps the raw current time, but the elements are corrected by the Kiosk
            // time difference. With a difference of 500, newTimeStamp is written as now minus 500
            // and timeStamp as old time plus 500.
            long slaveDelta = Kiosk.getTimeDiff(_fcsContext);
            _timeStamp = Resources.getCurrTime();
            MxXMLUtils.setElementValue(_root, "newTimeStamp", _timeStamp - slaveDelta);
            MxXMLUtils.setElementValue(_root, "timeStamp", Resources.getOldCurrTime() + slaveDelta);
        }
        if (_id == -1) {
            _id = MxXMLUtils.getElementValueLong(_root, "id");
        }
        // An id that is still unset gets a random value, which is written into the XML so the
        // export carries it.
        if (_id == -1) {
            _id = Resources.nextRand();
            MxXMLUtils.setElementValue(_root, "id", _id);
        }
        return (_root);
    }

    public Element getRoot() {
        return (_root);
    }

    /*
     * Punches this job in the kiosk
     * 
     * @exception FcsException
     */
    protected void punchIt(FcsContext fcsContext) throws FcsException {

        // With delayTimestamp set, the timestamp is taken at punch time rather than at
        // construction, again corrected by the Kiosk time difference.
        if (isDelayTimestamp()) {
            _timeStamp = Resources.getCurrTime() - Kiosk.getTimeDiff(fcsContext);
            MxXMLUtils.setElementValue(_root, "newTimeStamp", _timeStamp);
        }
        // The Kiosk receives a JobProxy of this job; the ticket warning is then raised for the
        // job's recorded FCS version.
        Kiosk.punchIt(fcsContext, new JobProxy(this, 0), _mcsInfo);
        MLCHandler.doTicketWarning(getFcsVersion());
    }

    protected void unPunchIt(FcsContext fcsContext) throws FcsException {
        Kiosk.unPunchIt(fcsContext, new JobProxy(this, 0));
    }

    /**
     * These flags are stored as elements, so they travel with the exported string.
     */
    public boolean isDelayTimestamp() {
        return (MxXMLUtils.getElementValueBoolean(_root, "delayTimestamp"));
    }

    public void setDelayTimestamp(boolean delayTimestamp) {
        MxXMLUtils.setElementValue(_root, "delayTimestamp", delayTimestamp);
    }

    public void setDebug(boolean debug) {
        MxXMLUtils.setElementValue(_root, "debug", debug);
    }

    /**
     * The constructor reads this to set the context's debug mode.
     */
    private boolean isDebug() {
        return (MxXMLUtils.getElementValueBoolean(_root, "debug"));
    }

}
