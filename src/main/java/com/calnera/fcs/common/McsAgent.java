/*
 * Agent that copies the connection string, cookies and ticket version from an FcsContext when it
 * is built, then tries to measure the clock offset to the remote server. refreshTimeDiff sends an
 * fcsInit ticket and unwraps the reply into XML. It stores local time minus mcsServerTime in
 * _timeDiff. Any failure is only logged and leaves _timeDiff unchanged.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.copy.Security;
import com.calnera.fcs.fcs.FcsContext;

import java.io.StringReader;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class McsAgent extends Agent 
{
    public static String SERVLET_PATH = "/servlet/fcs";
    
    private static boolean refreshOff = false;
    private String contextConnect;
    private String cookiesStr;
    private FcsVersion version;
    
    protected McsAgent(FcsContext fcsContext) 
    {
        contextConnect = null;
        if (fcsContext != null)
        {
            contextConnect = fcsContext.getContextConnect();
            cookiesStr = fcsContext.getCookiesString();
            version = fcsContext.getTicketVersion();
        }
        
        refreshTimeDiff();
    }

    static 
    {
        // Read once when the class loads; when true, refreshTimeDiff never contacts the server.
        refreshOff = FcsResources.get("MX_FCSINIT_OFF", false);
    }

    public void refreshTimeDiff() 
    {
        // A null FcsContext leaves contextConnect null, so the refresh is skipped entirely.
        if (contextConnect == null)
            return;
        try 
        {
            if (!FcsResources.isNull(contextConnect) && !contextConnect.equals("localhost") && !refreshOff) 
            { 
                // Only tickets older than R420 trigger the init round trip; newer ones keep
                // whatever _timeDiff already holds.
                if (version.IsStrictlyOlderVersionThan(FcsVersion.R420)) 
                {
                    HashMap resMap = new HashMap();
                    String initStr = FcsClient.sendTicket("fcsInit", "", contextConnect + SERVLET_PATH + "/fcsInit", cookiesStr, resMap, null);

                    // Undoes the reply's encoding in order: Mime64 decode, then decrypt, then
                    // inflate into XML text.
                    initStr = FcsXMLUtils.inflate(Security.deCrypt(Mime64.decode(initStr)));
                    
                    Logger.log(initStr);
                    Element root = FcsXMLUtils.newDocumentBuilder().parse(new InputSource(new StringReader(initStr))).getDocumentElement();
                    // The remote version comes from the ds_fcsversion entry that sendTicket put
                    // into resMap; servers older than R216 are compared using getOldCurrTime.
                    FcsVersion mcsVersion = FcsVersion.getFcsVersionFromString((String)resMap.get("ds_fcsversion"));
                    if (mcsVersion.IsStrictlyOlderVersionThan(FcsVersion.R216))
                        _timeDiff = FcsResources.getOldCurrTime() - FcsXMLUtils.getElementValueLong(root, "mcsServerTime"); 
                    else 
                        _timeDiff = FcsResources.getCurrTime() - FcsXMLUtils.getElementValueLong(root, "mcsServerTime");
                    
                    Logger.log("Time diff is: " + _timeDiff);
                }
            }
        } catch (Exception ex) {
            Logger.log(ex.toString(), 3);
            Logger.log(1, ex);
            Logger.log("Can't connect to: " + contextConnect, 3);
            Logger.log("Assuming that FCS and MCS clocks are in sync",
                       3);
        }
    }
}
