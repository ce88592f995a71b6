/*
 * Carries one boolean and ten int flags in a binary form through MatrixSerializable, or as a named
 * XML element through MatrixXMLSerializable. Each form has a decoding constructor and a matching
 * encode method that visit the fields in the same fixed order, so what one writes the other reads
 * back. The binary form writes bare values with no field names, while the XML form wraps each
 * value in a child element named after its field.
 */
package com.calnera.jdl;

import com.calnera.jni.MatrixSerializable;

/**
 * Public mutable fields with no checks: the int flags take whatever value the caller or the stream
 * supplies, and nothing here ties isSet to the other fields.
 */
public class bosComposeePropertySt
implements java.io.Serializable {
  public boolean isSet;

  public int ownerFlag;

  public int organizationFlag;

  public int projectFlag;

  public int copyFilesFlag;

  public int copyHistoryFlag;

  public int copyPathsFlag;

  public int keepLogicalIdFlag;

  public int inheritFilesFlag;

  public int keepUpdatestampFlag;

  public int keepReservedFlag;

  /**
   * Leaves isSet false and every flag 0, the Java field defaults.
   */
  public bosComposeePropertySt() {}

  public bosComposeePropertySt(boolean p_isSet,
                               int p_ownerFlag,
                               int p_organizationFlag,
                               int p_projectFlag,
                               int p_copyFilesFlag,
                               int p_copyHistoryFlag,
                               int p_copyPathsFlag,
                               int p_keepLogicalIdFlag,
                               int p_inheritFilesFlag,
                               int p_keepUpdatestampFlag,
                               int p_keepReservedFlag)
  {
    // Copies each argument into the field of the same name, with no validation.
    this.isSet = p_isSet;
    this.ownerFlag = p_ownerFlag;
    this.organizationFlag = p_organizationFlag;
    this.projectFlag = p_projectFlag;
    this.copyFilesFlag = p_copyFilesFlag;
    this.copyHistoryFlag = p_copyHistoryFlag;
    this.copyPathsFlag = p_copyPathsFlag;
    this.keepLogicalIdFlag = p_keepLogicalIdFlag;
    this.inheritFilesFlag = p_inheritFilesFlag;
    this.keepUpdatestampFlag = p_keepUpdatestampFlag;
    this.keepReservedFlag = p_keepReservedFlag;
  }

  public bosComposeePropertySt(MatrixSerializable p_enc)
    throws Exception
  {
    // Reads values by position: the boolean first, then ten ints, in exactly the order
    // encode(MatrixSerializable) writes them. Swapping two lines on one side, or adding a field to
    // only one side, shifts every later value without error. A decoding failure propagates as
    // Exception, so no object is returned.
    this.isSet = p_enc.decodeBoolean();
    this.ownerFlag = p_enc.decodeInteger();
    this.organizationFlag = p_enc.decodeInteger();
    this.projectFlag = p_enc.decodeInteger();
    this.copyFilesFlag = p_enc.decodeInteger();
    this.copyHistoryFlag = p_enc.decodeInteger();
    this.copyPathsFlag = p_enc.decodeInteger();
    this.keepLogicalIdFlag = p_enc.decodeInteger();
    this.inheritFilesFlag = p_enc.decodeInteger();
    this.keepUpdatestampFlag = p_enc.decodeInteger();
    this.keepReservedFlag = p_enc.decodeInteger();
  }

  public void encode(MatrixSerializable p_enc) throws Exception
  {
    // Must mirror the binary constructor's order exactly, because the stream carries no names to
    // realign on.
    p_enc.encodeBoolean(this.isSet);
    p_enc.encodeInteger(this.ownerFlag);
    p_enc.encodeInteger(this.organizationFlag);
    p_enc.encodeInteger(this.projectFlag);
    p_enc.encodeInteger(this.copyFilesFlag);
    p_enc.encodeInteger(this.copyHistoryFlag);
    p_enc.encodeInteger(this.copyPathsFlag);
    p_enc.encodeInteger(this.keepLogicalIdFlag);
    p_enc.encodeInteger(this.inheritFilesFlag);
    p_enc.encodeInteger(this.keepUpdatestampFlag);
    p_enc.encodeInteger(this.keepReservedFlag);
  }

  public bosComposeePropertySt(MatrixXMLSerializable p_enc, String p_tagName,
                               int p_depth)
    throws Exception
  {
    // The post-increment opens the element at the caller's depth and leaves p_depth one deeper for
    // the children. With p_depth 2, the start is read at 2 and each field at 3, and decodeEnd gets
    // 2 back after the pre-decrement.
    p_enc.decodeStart(p_tagName, p_depth++);

    // Each child is looked up by its literal tag name, which must match the name the XML encode
    // method writes for that field.
    this.isSet = p_enc.decodeBoolean("isSet",p_depth);

    this.ownerFlag = p_enc.decodeInteger("ownerFlag",p_depth);

    this.organizationFlag = p_enc.decodeInteger("organizationFlag",p_depth);

    this.projectFlag = p_enc.decodeInteger("projectFlag",p_depth);

    this.copyFilesFlag = p_enc.decodeInteger("copyFilesFlag",p_depth);

    this.copyHistoryFlag = p_enc.decodeInteger("copyHistoryFlag",p_depth);

    this.copyPathsFlag = p_enc.decodeInteger("copyPathsFlag",p_depth);

    this.keepLogicalIdFlag = p_enc.decodeInteger("keepLogicalIdFlag",p_depth);

    this.inheritFilesFlag = p_enc.decodeInteger("inheritFilesFlag",p_depth);

    this.keepUpdatestampFlag = p_enc.decodeInteger("keepUpdatestampFlag",p_depth);

    this.keepReservedFlag = p_enc.decodeInteger("keepReservedFlag",p_depth);

    p_enc.decodeEnd(p_tagName, --p_depth);
  }

  public void encode(MatrixXMLSerializable p_enc, String p_tagName,
                     int p_depth)
    throws Exception
  {
    // Follows the same depth pattern as the XML constructor: the start tag is at the caller's
    // depth, the fields are one level deeper, and the end tag is back at the caller's depth.
    p_enc.encodeStart(p_tagName, null, p_depth++);
    p_enc.encodeBoolean("isSet",p_depth,this.isSet);
    p_enc.encodeInteger("ownerFlag",p_depth,this.ownerFlag);
    p_enc.encodeInteger("organizationFlag",p_depth,this.organizationFlag);
    p_enc.encodeInteger("projectFlag",p_depth,this.projectFlag);
    p_enc.encodeInteger("copyFilesFlag",p_depth,this.copyFilesFlag);
    p_enc.encodeInteger("copyHistoryFlag",p_depth,this.copyHistoryFlag);
    p_enc.encodeInteger("copyPathsFlag",p_depth,this.copyPathsFlag);
    p_enc.encodeInteger("keepLogicalIdFlag",p_depth,this.keepLogicalIdFlag);
    p_enc.encodeInteger("inheritFilesFlag",p_depth,this.inheritFilesFlag);
    p_enc.encodeInteger("keepUpdatestampFlag",p_depth,this.keepUpdatestampFlag);
    p_enc.encodeInteger("keepReservedFlag",p_depth,this.keepReservedFlag);
    p_enc.encodeEnd(p_tagName, --p_depth);
  }
}
