/*
 * Pairs a format string with a string array and converts both through a MatrixSerializable binary
 * form or a named XML element, with format first in every form. The array goes through bosArrays
 * helpers.
 */
package com.calnera.jdl;

import com.calnera.jni.MatrixSerializable;

public class bosFileSt
implements java.io.Serializable {

  public String format;

  public String[] files;

  public bosFileSt() {}

  public bosFileSt(String p_format,
                        String[] p_files)
  {
    this.format = p_format;
    this.files = p_files;
  }

  public bosFileSt(MatrixSerializable p_enc)
    throws Exception
  {
    this.format = p_enc.decodeString();
    // Reading format before the array matches the order encode writes. The array is read by the
    // bosArrays overload that takes only the codec.
    this.files = bosArrays.bosStringArray(p_enc);
  }

  public void encode(MatrixSerializable p_enc) throws Exception
  {
    p_enc.encodeString(this.format);
    bosArrays.bosStringArray(p_enc, this.files);
  }

  public bosFileSt(MatrixXMLSerializable p_enc, String p_tagName,
                        int p_depth)
    throws Exception
  {
    // Opens at the caller's depth, reads both children one level deeper, and closes back at the
    // caller's depth.
    p_enc.decodeStart(p_tagName, p_depth++);

    this.format = p_enc.decodeString("format",p_depth);

    this.files = bosArrays.bosStringArray(p_enc,"files",p_depth);

    p_enc.decodeEnd(p_tagName, --p_depth);
  }

  public void encode(MatrixXMLSerializable p_enc, String p_tagName,
                     int p_depth)
    throws Exception
  {
    p_enc.encodeStart(p_tagName, null, p_depth++);
    p_enc.encodeString("format",p_depth,this.format);
    bosArrays.bosStringArray(p_enc,"files",p_depth,this.files);
    p_enc.encodeEnd(p_tagName, --p_depth);
  }
}
