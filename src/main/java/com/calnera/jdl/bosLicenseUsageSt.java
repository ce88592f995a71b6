/*
 * Holds one license-usage record, four strings then three ints, and moves it through a positional
 * MatrixSerializable stream or a named MatrixXMLSerializable form. Each decode constructor reads
 * the fields in the order its encode writes them; the binary form carries no names, so that order
 * is its only guide. The XML form names each field and nests it one level below start and end
 * markers placed at the caller's depth.
 */
package com.calnera.jdl;

import java.io.Serializable;

public class bosLicenseUsageSt implements Serializable {
    public String licName;
    public String userName;
    public String acidName;
    public String customerId;
    public int grantDate;
    public int expireDate;
    public int casualHour;
    
    public bosLicenseUsageSt() {
    }
    
    public bosLicenseUsageSt(String licName_in, String userName_in, String acidName_in, String customerId_in, int grantDate_in, int expireDate_in, int casualHour_in) {
        licName = licName_in;
        userName = userName_in;
        acidName = acidName_in;
        customerId = customerId_in;
        grantDate = grantDate_in;
        expireDate = expireDate_in;
        casualHour = casualHour_in;
    }
    
    /**
     * All four strings are read before the three integers; reordering here without changing the
     * binary encode would shift every later value into the wrong field.
     */
    public bosLicenseUsageSt( com.calnera.jni.MatrixSerializable decoder_in) throws Exception {
    licName = decoder_in.decodeString();
    userName = decoder_in.decodeString();
    acidName = decoder_in.decodeString();
    customerId = decoder_in.decodeString();
    grantDate = decoder_in.decodeInteger();
    expireDate = decoder_in.decodeInteger();
    casualHour = decoder_in.decodeInteger();    }
    
    public void encode(com.calnera.jni.MatrixSerializable decoder_in) throws Exception {
    decoder_in.encodeString(licName);
    decoder_in.encodeString(userName);
    decoder_in.encodeString(acidName);
    decoder_in.encodeString(customerId);
    decoder_in.encodeInteger(grantDate);
    decoder_in.encodeInteger(expireDate);
    decoder_in.encodeInteger(casualHour);    }
    /**
     * The post-increment on decodeStart leaves start at the caller's depth and the seven fields
     * one deeper; the decrement before decodeEnd brings it back, so with id_in of 1, fields read
     * at 2 and the end marker at 1.
     */
    public bosLicenseUsageSt( com.calnera.jdl.MatrixXMLSerializable xmlDecoder_in, String name_in, int id_in) throws Exception {
    xmlDecoder_in.decodeStart(name_in, id_in++);
    licName = xmlDecoder_in.decodeString("licName", id_in);
    userName = xmlDecoder_in.decodeString("userName", id_in);
    acidName = xmlDecoder_in.decodeString("acidName", id_in);
    customerId = xmlDecoder_in.decodeString("customerId", id_in);
    grantDate = xmlDecoder_in.decodeInteger("grantDate", id_in);
    expireDate = xmlDecoder_in.decodeInteger("expireDate", id_in);
    casualHour = xmlDecoder_in.decodeInteger("casualHour", id_in);    id_in--;
    xmlDecoder_in.decodeEnd(name_in, id_in);}
    
    /**
     * Uses the same seven element names and depth steps as the XML decode constructor, which is
     * what lets that constructor read this output back.
     */
    public void encode(com.calnera.jdl.MatrixXMLSerializable xmlDecoder_in, String name_in, int id_in) throws Exception {
    xmlDecoder_in.encodeStart(name_in, null, id_in++);
    xmlDecoder_in.encodeString("licName", id_in, licName);
    xmlDecoder_in.encodeString("userName", id_in, userName);
    xmlDecoder_in.encodeString("acidName", id_in, acidName);
    xmlDecoder_in.encodeString("customerId", id_in, customerId);
    xmlDecoder_in.encodeInteger("grantDate", id_in, grantDate);
    xmlDecoder_in.encodeInteger("expireDate", id_in, expireDate);
    xmlDecoder_in.encodeInteger("casualHour", id_in, casualHour);    id_in--;
    xmlDecoder_in.encodeEnd(name_in, id_in);}
    
}
