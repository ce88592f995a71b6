/*
 * Base for tickets and receipts exchanged as encrypted XML. Export first calls prepare, which
 * builds a root holding the version, flags, immutable signature, URL, MCS info and the subclass's
 * compute output. It then calls getRootToExport to stamp time and id, deflates the text, and
 * encrypts it either symmetrically or through encrypt2 with target and source key aliases. load
 * reverses this: decrypt, parse, read the same header tags, push version, user and debug settings
 * into the context, and recover id and timestamp. punchIt and unPunchIt hand id and timestamp to
 * agent, which must be set before exporting or punching.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.fcs.FcsContext;

import java.io.Serializable;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

abstract public class JobBase implements Serializable, XMLTags
{
    private static final long serialVersionUID = 1;

    protected MCSInfo _mcsInfo;
    /**
     * -1 marks an unset id; getRootToExport then takes the id from the XML or draws a random one.
     */
    private long _id = -1L;
    /**
     * -1 marks an unset stamp; otherwise it holds local time in milliseconds, not yet shifted by
     * the agent's time difference.
     */
    protected long _timeStamp = -1L;
    protected FcsContext _fcsContext;
    protected Agent agent;
    /**
     * Text signed by createSignature on the first export; JobReceipt appends to it temporarily
     * while validating.
     */
    protected StringBuffer immutable = new StringBuffer();
    protected String _destination = "";
    protected String _mcsurl = "";
    /**
     * Empty means not yet resolved; getExportStr looks both keys up on first use and caches them
     * here.
     */
    protected String _targetKey = "";
    protected String _sourceKey = "";
    protected FcsVersion version;
    private boolean isDelayTimestamp;
    private boolean isDebug;
    private String    immutableSignature;
    private String fcsurl;
    
    protected JobBase(MCSInfo mcsInfo, FcsContext context)
    {
        _mcsInfo = mcsInfo;
        _fcsContext = context;
        version = FcsVersion.getCurrentVersion();
    }

    protected JobBase(FcsContext context) //receipt
    {
        this._fcsContext = context;
        _mcsInfo = new MCSInfo();
        version = FcsVersion.getCurrentVersion();
    }

    public MCSInfo getMCSInfo()
    {
        return _mcsInfo;
    }

    private Element prepare() throws Exception
    {       	
        Document doc = FcsXMLUtils.newDocumentBuilder().newDocument();
        Element root = doc.createElement(getRootName());
        doc.appendChild(root);
        // The signature is created only once, on first use, and then reused, including a value set
        // through setImmutableSignature or read by load.
        if(FcsResources.isNull(immutableSignature)){
            immutableSignature = FcsSecurity.createSignature(immutable.toString());
        }
        FcsXMLUtils.setElementValue(root, "fcsVersion", version.getVersionString());
        FcsXMLUtils.setElementValue(root, "delayTimestamp", isDelayTimestamp);
        FcsXMLUtils.setElementValue(root, "debug", isDebug);
        FcsXMLUtils.setElementValue(root, "ImmutableSignature", immutableSignature);

        FcsXMLUtils.setElementValue(root, "fcsUrl", fcsurl);
   
        // MCS info is written first, then the subclass writes into the same root.
        _mcsInfo.compute(root);
        compute(root);
        return root;
    }

    abstract public void compute(Element root) throws Exception;

    public String getExportStr() throws FcsException
    {
        try
        {
            Element root = prepare();
            getRootToExport(root);

            String stringBuffer = null;
            String ret = null;

            byte data[] = FcsXMLUtils.deflate(FcsXMLUtils.toString(root, true));
            // Takes the symmetric path only when a context exists and forces it; otherwise both
            // key aliases and a target version are needed for encrypt2.
            if (_fcsContext != null && _fcsContext.isForceSymetricKey())
            {
                ret = Mime64.encode(FcsSecurity.encrypt(data,_fcsContext.isLegacyAlgorithm()));
            }
            else
            {
                if ("".equals(_targetKey))
                {
                    _targetKey = FcsSecurity.getPublicKeyAlias(_destination, _mcsurl);
                }

                if ("".equals(_sourceKey))
                {
                    _sourceKey = FcsSecurity.getPrivateKeyAlias();
                }

                // Version priority: first the version load stored in the context, then the
                // destination's FCS version, then this build's current version.
                FcsVersion toVersion = null;
                if ( _fcsContext != null && _fcsContext.getTicketVersion() != null)
                {
                    toVersion = _fcsContext.getTicketVersion();
                }
                else if(!FcsResources.isNull(_destination))
                {
                    toVersion = FcsAgent.getFCSVersion(_destination);
                }
                else
                {
                    toVersion = FcsVersion.getCurrentVersion();
                }

                ret = FcsSecurity.encrypt2(data, _targetKey, _sourceKey, stringBuffer, false, toVersion, _fcsContext);
            }
            Logger.log("FCS Encrypted Ticket/Receipt String = " + ret);

            Logger.log(_fcsContext, "{}", this);

            return ret;
        }
        catch (Exception e)
        {
            // Any failure along the way, including an unset agent, is rethrown wrapped in
            // FcsException.
            throw new FcsException(e);
        }
    }

    /**
     * Subclasses can override this to change how ticket text is appended to a decrypt error; by
     * default it goes on a new line.
     */
    protected String ticketOnException(String extraInfo)
    {
        return "\n" + extraInfo;
    }

    /**
     * Null or empty input, or a failed decryption, gives FcsException with code 400. A parse
     * failure gets 400 only when the plaintext is empty; other invalid XML is thrown without a
     * code.
     */
    protected Element load(String ticket) throws FcsException
    {
        if (ticket == null || ticket.equals(""))
        {
            throw new FcsException(getRootName() + " is null", 400);
        }

        Element root = null;
        Document xdoc;
        String onclear = null;

        try
        {
            Logger.log("FCS Decrypt Ticket/Receipt String = " + ticket);
            onclear = FcsSecurity.deCrypt2(ticket, _fcsContext);
        }
        catch (Exception e)
        {
            int charAllowed = 10000;
            String truncatedTicket = ticket;
            if (ticket.length() > charAllowed)
            {
                // A 12000-character ticket keeps its first 9999 characters, after the truncation
                // note.
                truncatedTicket = ("(Truncated to " + charAllowed + " characters)") + ticket.substring(0, charAllowed-1);
            }
            throw new FcsException(e.toString() + "; FCS Bad " + getRootName() + ticketOnException(truncatedTicket),e, 400);
        }

        try
        {
            InputSource is = new InputSource(new StringReader(onclear));
            xdoc = FcsXMLUtils.newDocumentBuilder().parse(is);
        }
        catch (Exception e)
        {
            if (onclear == null || onclear.equals(""))
            {
                throw new FcsException(e.toString() + "; FCS Empty " + getRootName(), 400);
            }
            else
            {
                Logger.log(onclear, 4);
                throw new FcsException("FCS Invalid XML " + getRootName(), e);
            }
        }

        root = xdoc.getDocumentElement();
        // Header tags are read back under the same names prepare writes.
        this.version = FcsVersion.getFcsVersionFromString(FcsXMLUtils.getElementValue(root, "fcsVersion"));
        this.isDelayTimestamp = FcsXMLUtils.getElementValueBoolean(root, "delayTimestamp");
        this.isDebug = FcsXMLUtils.getElementValueBoolean(root, "debug");
        this.immutableSignature = FcsXMLUtils.getElementValue(root, "ImmutableSignature");
        this.fcsurl = FcsXMLUtils.getElementValue(root, "fcsUrl");
        
        _mcsInfo = new MCSInfo(FcsXMLUtils.getChild(root, "mcs"));       

        // Without a context, none of these settings are applied and a local context cannot force
        // delayed timestamps.
        if ( _fcsContext != null)
        {
            _fcsContext.setTicketVersion(this.getFcsVersion());
            _fcsContext.setUserName(_mcsInfo.getUserName());
            _fcsContext.setDebug(isDebug);

            if (_mcsInfo.isBrowserAgent())
            {
                _fcsContext.setErrorPage(_mcsInfo.getErrorURL());
            }

            _fcsContext.setContextConnect(_mcsInfo.getID());

            if (_fcsContext.isLocalContext())
            {
                // Forces punchIt to restamp with the current time at punch time.
                setDelayTimestamp(true); 
            }
        }

        String strTicket = FcsXMLUtils.toString(root, false);
        Logger.log(_fcsContext, "{}", strTicket);

        _id = FcsXMLUtils.getElementValueLong(root, "id");
        // Turns -1 into 0 so that the loaded job is not treated as unset by getRootToExport, which
        // would replace its id with a random one.
        if ( _id == -1L)
            _id = 0L;

        // Prefers newTimeStamp. Otherwise it uses timeStamp plus R215TimeStampDelta(), and if
        // neither yields a value other than -1, the current time.
        _timeStamp = FcsXMLUtils.getElementValueLong(root, "newTimeStamp");
        if (_timeStamp == -1L)
        {
            _timeStamp = FcsXMLUtils.getElementValueLong(root, "timeStamp");
            if (_timeStamp == -1L)
            {
                _timeStamp = FcsResources.getCurrTime();
            }
            else
            {
                _timeStamp += FcsResources.R215TimeStampDelta();
            }
        }

        return root;
    }
    
    /**
     * The id to export instead of a random one.
     */
    public void setId(String id)
    {
        // Long.parseLong throws NumberFormatException for null or non-numeric text, and the id
        // then stays as it was.
        _id = Long.parseLong(id);
    }

    /**
     * The local time to stamp the export with, in milliseconds, instead of the time of export.
     */
    public void setTimeStamp(String timeStamp)
    {
        _timeStamp = Long.parseLong(timeStamp);
    }

    public FcsVersion getFcsVersion()
    {
        return this.version;
    }    

    abstract protected int getItemsCount() throws FcsException;

    /**
     * Rebuilds the XML through prepare and getRootToExport, so it fixes an unset id or timestamp
     * just as an export would; an error becomes the returned text.
     */
    @Override
    public String toString()
    {
        try
        {
            Element root = prepare();
            getRootToExport(root);

            return FcsXMLUtils.toString(root, false);
        }
        catch (Exception e)
        {
            return e.toString();
        }
    }

    abstract protected String getRootName();

    /**
     * The in-memory timestamp keeps the local time, while the XML gets it minus agent's time
     * difference. agent must be set.
     */
    private void getRootToExport(Element root)
    {
        // An unset stamp falls back to the root's newTimeStamp, then to the current time.
        if (_timeStamp == -1L)
        {
            _timeStamp = FcsXMLUtils.getElementValueLong(root,"newTimeStamp");
        }        
        if (_timeStamp == -1L)
        {
            _timeStamp = FcsResources.getCurrTime();
        }
        long delta = agent.getTimeDiff();
        FcsXMLUtils.setElementValue(root,"newTimeStamp", _timeStamp - delta);
        // With _timeStamp 10000, current time 10500 and delta 200, newTimeStamp is 9800 and
        // timeStamp is getOldCurrTime() minus 500 minus 200.
        FcsXMLUtils.setElementValue(root,"timeStamp", FcsResources.getOldCurrTime() - (FcsResources.getCurrTime() - _timeStamp) - delta);


        // An unset id falls back to the root's id, then to a random value, and is kept so later
        // exports reuse it.
        if (_id == -1L)
        {
            _id = FcsXMLUtils.getElementValueLong(root, "id");
        }
        
        if (_id == -1L)
        {
            _id = FcsResources.nextRand();
        }

        FcsXMLUtils.setElementValue(root, "id", _id);

    }

    protected void punchIt() throws FcsException
    {
        if (isDelayTimestamp())
        {
            // A delayed stamp is replaced by the current time shifted by the agent's difference,
            // read when punchIt runs.
            _timeStamp = FcsResources.getCurrTime() - agent.getTimeDiff();
        }

        JobProxy proxy = new JobProxy(_id, _timeStamp);
        agent.punchIt(proxy, version);
        MLCHandler.doTicketWarning(this.getFcsVersion());
    }

    protected void unPunchIt()
    {
        // The proxy equals the one punchIt passed, because JobProxy equality uses only the id.
        JobProxy proxy = new JobProxy(_id, _timeStamp);
        agent.unPunchIt(proxy);
    }

    public boolean isDelayTimestamp()
    {
        return isDelayTimestamp;
    }

    public void setDelayTimestamp(boolean newisDelayTimestamp)
    {
        isDelayTimestamp = newisDelayTimestamp;
    }

    public void setDebug(boolean newisDebug)
    {
        isDebug = newisDebug;
    }

    public String getImmutableSignature(){
        return immutableSignature;
    }

    protected void setImmutableSignature(String signature){
        this.immutableSignature = signature;
    }

    public String getDestination(){
        return _destination;
    }

    public void setDestination(String destination){
        _destination = destination;
    }

    public String getMCSUrl(){
        return _mcsurl;
    }

    public void setMCSUrl(String url){
        _mcsurl = url;
    }

    protected String getSourcetKey(){
        return _sourceKey;
    }

    protected void setSourceKey(String srcKey){
        _sourceKey = srcKey;
    }

    protected String getTargetKey(){
        return _targetKey;
    }

    protected void setTargetKey(String targetKey){
        _targetKey = targetKey;
    }
    
    public void setFcsURL(String url)
    {
    	// Also sets the destination, which getExportStr uses for the public key alias lookup and
    	// the version lookup.
    	fcsurl = url;
    	setDestination(url);
    }
    
    public String getFcsURL(){
    	return this.fcsurl;
    }
}
