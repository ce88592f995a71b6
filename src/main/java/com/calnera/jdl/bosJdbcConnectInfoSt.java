/*
 * Carries four JDBC connection strings and moves them through two codecs: a positional
 * MatrixSerializable stream and a named-element MatrixXMLSerializable form. Each decode
 * constructor reads fields in the order its matching encode writes them.
 */
package com.calnera.jdl;

import java.io.Serializable;

public class bosJdbcConnectInfoSt implements Serializable {
    public String jdbcUrl;
    public String userName;
    public String password;
    public String driver;
    
    public bosJdbcConnectInfoSt() {
    }
    
    public bosJdbcConnectInfoSt(String jdbcUrl_in, String userName_in, String password_in, String driver_in) {
        jdbcUrl = jdbcUrl_in;
        userName = userName_in;
        password = password_in;
        driver = driver_in;
    }
    
    /**
     * Fields are read purely by position, so this order must stay identical to the binary encode
     * below or values land in the wrong fields.
     */
    public bosJdbcConnectInfoSt( com.calnera.jni.MatrixSerializable decoder_in) throws Exception {
    jdbcUrl = decoder_in.decodeString();
    userName = decoder_in.decodeString();
    password = decoder_in.decodeString();
    driver = decoder_in.decodeString();    }
    
    public void encode(com.calnera.jni.MatrixSerializable decoder_in) throws Exception {
    decoder_in.encodeString(jdbcUrl);
    decoder_in.encodeString(userName);
    decoder_in.encodeString(password);
    decoder_in.encodeString(driver);    }
    /**
     * decodeStart gets the caller's depth, the post-increment makes each field one level deeper,
     * and the decrement restores it for decodeEnd; called with 0, start and end use 0 and fields
     * use 1.
     */
    public bosJdbcConnectInfoSt( com.calnera.jdl.MatrixXMLSerializable xmlDecoder_in, String name_in, int id_in) throws Exception {
    xmlDecoder_in.decodeStart(name_in, id_in++);
    jdbcUrl = xmlDecoder_in.decodeString("jdbcUrl", id_in);
    userName = xmlDecoder_in.decodeString("userName", id_in);
    password = xmlDecoder_in.decodeString("password", id_in);
    driver = xmlDecoder_in.decodeString("driver", id_in);    id_in--;
    xmlDecoder_in.decodeEnd(name_in, id_in);}
    
    public void encode(com.calnera.jdl.MatrixXMLSerializable xmlDecoder_in, String name_in, int id_in) throws Exception {
    // Passes null as encodeStart's second argument, then nests the four named strings one level
    // below the start element.
    xmlDecoder_in.encodeStart(name_in, null, id_in++);
    xmlDecoder_in.encodeString("jdbcUrl", id_in, jdbcUrl);
    xmlDecoder_in.encodeString("userName", id_in, userName);
    xmlDecoder_in.encodeString("password", id_in, password);
    xmlDecoder_in.encodeString("driver", id_in, driver);    id_in--;
    xmlDecoder_in.encodeEnd(name_in, id_in);}
    
}
