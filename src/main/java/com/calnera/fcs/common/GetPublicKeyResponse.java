/*
 * Holds a response-data element carrying public and AES key aliases and certificates. It is either
 * built fresh from four strings or recovered from an exported receipt string. getExportStr makes
 * that string by serializing, deflating, encrypting and Mime64-encoding the XML, and the string
 * constructor undoes those steps in reverse order. The getters read child values from whichever
 * root was set.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.copy.FcsXMLUtils;

import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class GetPublicKeyResponse implements XMLTags {
    private Element _root;


    /**
     * Each call creates its own document, so the root is never shared with another response.
     */
    public GetPublicKeyResponse(String publicKeyAlias, String publicKeyCert, String aesAlias, String aesCert)
    {
        Document doc = FcsXMLUtils.newDocumentBuilder().newDocument();
        _root = doc.createElement("response-data");
        doc.appendChild(_root);
        FcsXMLUtils.setElementValue(_root, "publickeyalias", publicKeyAlias);
        FcsXMLUtils.setElementValue(_root, "publickeycert", publicKeyCert);
        FcsXMLUtils.setElementValue(_root, "aeskeyalias", aesAlias);
        FcsXMLUtils.setElementValue(_root, "aeskeycert", aesCert);
    }

    /**
     * Decrypts with a null context, whereas GetPublicKeyData.GetDataElement takes one. Bad
     * encoding, keys or XML surface as the thrown Exception.
     */
    public GetPublicKeyResponse(String receipt)
    throws Exception
    {
        String onclear  = FcsXMLUtils.inflate(FcsSecurity.deCrypt(Mime64.decode(receipt), null));
        InputSource is = new InputSource(new StringReader(onclear));
        Document doc = FcsXMLUtils.newDocumentBuilder().parse(is);
        _root = doc.getDocumentElement();
    }

    public String getPublicKeyAlias()
    {
        return FcsXMLUtils.getElementValue(_root,"publickeyalias");
    }

    public String getPublicKey()
    {
        return FcsXMLUtils.getElementValue(_root,"publickeycert");
    }

    public String getAESKeyAlias()
    {
        return FcsXMLUtils.getElementValue(_root,"aeskeyalias");
    }

    public String getAESKey()
    {
        return FcsXMLUtils.getElementValue(_root,"aeskeycert");
    }

    public String getExportStr()
    throws Exception
    {
        // Passes the same false flag as GetPublicKeyData, so both directions agree on the
        // encryption mode.
        byte data[] =  FcsSecurity.encrypt(FcsXMLUtils.deflate(FcsXMLUtils.toString(_root, true)), false);
        return Mime64.encode(data);
    }
}
