/*
 * Holds one license record, a name plus four int counters, and serializes it through a positional
 * MatrixSerializable stream or a named MatrixXMLSerializable form. Each decode constructor reads
 * in the order its encode writes, and the XML pair wraps fields in start and end markers at the
 * caller's depth.
 */
package com.calnera.jdl;

import java.io.Serializable;

public class bosLicenseInfoSt implements Serializable {
    public String name;
    public int totalCount;
    public int inuseCount;
    public int casualHour;
    public int expireDate;
    
    public bosLicenseInfoSt() {
    }
    
    public bosLicenseInfoSt(String name_in, int totalCount_in, int inuseCount_in, int casualHour_in, int expireDate_in) {
        name = name_in;
        totalCount = totalCount_in;
        inuseCount = inuseCount_in;
        casualHour = casualHour_in;
        expireDate = expireDate_in;
    }
    
    /**
     * The name string comes first, then the four integers in declared order; the binary encode
     * must write exactly this sequence since nothing marks which value is which.
     */
    public bosLicenseInfoSt( com.calnera.jni.MatrixSerializable decoder_in) throws Exception {
    name = decoder_in.decodeString();
    totalCount = decoder_in.decodeInteger();
    inuseCount = decoder_in.decodeInteger();
    casualHour = decoder_in.decodeInteger();
    expireDate = decoder_in.decodeInteger();    }
    
    public void encode(com.calnera.jni.MatrixSerializable decoder_in) throws Exception {
    decoder_in.encodeString(name);
    decoder_in.encodeInteger(totalCount);
    decoder_in.encodeInteger(inuseCount);
    decoder_in.encodeInteger(casualHour);
    decoder_in.encodeInteger(expireDate);    }
    /**
     * With id_in of 2, decodeStart receives 2, each named field is read at 3, and after the
     * decrement decodeEnd receives 2 again, so start and end stay paired.
     */
    public bosLicenseInfoSt( com.calnera.jdl.MatrixXMLSerializable xmlDecoder_in, String name_in, int id_in) throws Exception {
    xmlDecoder_in.decodeStart(name_in, id_in++);
    name = xmlDecoder_in.decodeString("name", id_in);
    totalCount = xmlDecoder_in.decodeInteger("totalCount", id_in);
    inuseCount = xmlDecoder_in.decodeInteger("inuseCount", id_in);
    casualHour = xmlDecoder_in.decodeInteger("casualHour", id_in);
    expireDate = xmlDecoder_in.decodeInteger("expireDate", id_in);    id_in--;
    xmlDecoder_in.decodeEnd(name_in, id_in);}
    
    /**
     * Mirrors the XML decode constructor: same element names and same depth shift, so a record
     * written here can be read back by that constructor.
     */
    public void encode(com.calnera.jdl.MatrixXMLSerializable xmlDecoder_in, String name_in, int id_in) throws Exception {
    xmlDecoder_in.encodeStart(name_in, null, id_in++);
    xmlDecoder_in.encodeString("name", id_in, name);
    xmlDecoder_in.encodeInteger("totalCount", id_in, totalCount);
    xmlDecoder_in.encodeInteger("inuseCount", id_in, inuseCount);
    xmlDecoder_in.encodeInteger("casualHour", id_in, casualHour);
    xmlDecoder_in.encodeInteger("expireDate", id_in, expireDate);    id_in--;
    xmlDecoder_in.encodeEnd(name_in, id_in);}
    
}
