/*
 * Holds a user string and a tenant string and converts them to and from a MatrixSerializable
 * binary form or a named XML element, always reading and writing user before tenant.
 */
package com.calnera.jdl;

import com.calnera.jni.MatrixSerializable;

public class bosContextSetSt
implements java.io.Serializable {
  public String user;

  public String tenant;

  public bosContextSetSt() {}

  public bosContextSetSt(String p_user,
                         String p_tenant)
  {
    this.user = p_user;
    this.tenant = p_tenant;
  }

  public bosContextSetSt(MatrixSerializable p_enc)
    throws Exception
  {
    // Reads by position, so the order must stay the same as encode writes it: user first, then
    // tenant.
    this.user = p_enc.decodeString();
    this.tenant = p_enc.decodeString();
  }

  public void encode(MatrixSerializable p_enc) throws Exception
  {
    p_enc.encodeString(this.user);
    p_enc.encodeString(this.tenant);
  }

  public bosContextSetSt(MatrixXMLSerializable p_enc, String p_tagName,
                         int p_depth)
    throws Exception
  {
    // The post-increment reads the start at the caller's depth and the two fields one level
    // deeper; the pre-decrement returns to the caller's depth for the end.
    p_enc.decodeStart(p_tagName, p_depth++);

    this.user = p_enc.decodeString("user",p_depth);

    this.tenant = p_enc.decodeString("tenant",p_depth);

    p_enc.decodeEnd(p_tagName, --p_depth);
  }

  public void encode(MatrixXMLSerializable p_enc, String p_tagName,
                     int p_depth)
    throws Exception
  {
    p_enc.encodeStart(p_tagName, null, p_depth++);
    p_enc.encodeString("user",p_depth,this.user);
    p_enc.encodeString("tenant",p_depth,this.tenant);
    p_enc.encodeEnd(p_tagName, --p_depth);
  }
}
