/*
 * Wraps a getpublickey element that carries a public key alias and a certificate as child values.
 * One constructor builds that element into a given document. The other wraps an existing element,
 * such as the one GetDataElement returns after Mime64-decoding, decrypting, inflating and parsing
 * an exported string. getExportStr runs the same path in reverse: serialize, deflate, encrypt,
 * Mime64-encode.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.fcs.FcsContext;

import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class GetPublicKeyData implements XMLTags
{
    private Element _root;

    
    /**
     * The new root is appended to doc, so doc must not already have a document element, because
     * DOM rejects a second root.
     */
    public GetPublicKeyData(Document doc, String alias, String cert)
    {
        _root = doc.createElement(getRootTag());
        doc.appendChild(_root);

        FcsXMLUtils.setElementValue(_root, "publickeyalias", alias);
        FcsXMLUtils.setElementValue(_root, "publickeycert", cert);
    }

    public GetPublicKeyData(Element root)
    {
        _root = root;
    }

    public String getRootTag()
    {
        return "getpublickey";
    }

    /**
     * Undoes getExportStr step by step, decrypting with the given context; a failure at any step
     * propagates as the thrown Exception.
     */
    public static Element GetDataElement(String data, FcsContext context)
    throws Exception
    {
        String dataXML = FcsXMLUtils.inflate(FcsSecurity.deCrypt(Mime64.decode(data), context));
        InputSource is = new InputSource(new StringReader(dataXML));
        Document requestDoc = FcsXMLUtils.newDocumentBuilder().parse(is);
        return requestDoc.getDocumentElement();
    }

    public String getAlias()
    {
        return FcsXMLUtils.getElementValue(_root, "publickeyalias");
    }

    public String getPublicKey()
    {
        return FcsXMLUtils.getElementValue(_root, "publickeycert");
    }
    
    /**
     * Passes false to encrypt, in the position where JobBase passes the context's legacy-algorithm
     * flag.
     */
    public String getExportStr() throws Exception {
        return Mime64.encode(FcsSecurity.encrypt(FcsXMLUtils.deflate(FcsXMLUtils.toString(_root, true)), false));
    }
}
