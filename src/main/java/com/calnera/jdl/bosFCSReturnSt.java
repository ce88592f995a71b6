/*
 * Bundles nine strings, a boolean and a bosClientTaskSt array, and moves them through
 * MatrixSerializable binary encoding or MatrixXMLSerializable XML elements. The codec handles the
 * scalar fields directly, while the array goes to bosArrays helpers, with an overload for each
 * form. The decoding constructors and encode methods visit the eleven fields in the same order,
 * which both forms depend on.
 */
package com.calnera.jdl;

import com.calnera.jni.MatrixSerializable;

public class bosFCSReturnSt
implements java.io.Serializable {

  public String storeName;

  public String hashName;

  public String fileName;

  public String specifierType;

  public String specifier;

  public String qualifier;

  /**
   * size is carried as a String, not a number, so no parsing or range check happens here.
   */
  public String size;

  public boolean overrideReplace;

  /**
   * The field constructor assigns the reference it is given, so the caller and this object share
   * one array.
   */
  public bosClientTaskSt[] tasks;

  public String version;

  public String checksum;

  public bosFCSReturnSt() {}

  public bosFCSReturnSt(String p_storeName,
                        String p_hashName,
                        String p_fileName,
                        String p_specifierType,
                        String p_specifier,
                        String p_qualifier,
                        String p_size,
                        boolean p_overrideReplace,
                        bosClientTaskSt[] p_tasks,
                        String p_version,
                        String p_checksum)
  {
    this.storeName = p_storeName;
    this.hashName = p_hashName;
    this.fileName = p_fileName;
    this.specifierType = p_specifierType;
    this.specifier = p_specifier;
    this.qualifier = p_qualifier;
    this.size = p_size;
    this.overrideReplace = p_overrideReplace;
    this.tasks = p_tasks;
    this.version = p_version;
    this.checksum = p_checksum;
  }

  /**
   * The binary read order is seven strings, the boolean, the tasks array via bosArrays, then
   * version and checksum. encode, below, writes the same sequence, so any change must be made on
   * both sides.
   */
  public bosFCSReturnSt(MatrixSerializable p_enc)
    throws Exception
  {
    this.storeName = p_enc.decodeString();
    this.hashName = p_enc.decodeString();
    this.fileName = p_enc.decodeString();
    this.specifierType = p_enc.decodeString();
    this.specifier = p_enc.decodeString();
    this.qualifier = p_enc.decodeString();
    this.size = p_enc.decodeString();
    this.overrideReplace = p_enc.decodeBoolean();
    // The bosArrays overload that takes only the codec reads the array from the stream; the
    // overload taking the codec and the array, in encode, writes it.
    this.tasks = bosArrays.bosClientTaskStArray(p_enc);
    this.version = p_enc.decodeString();
    this.checksum = p_enc.decodeString();
  }

  public void encode(MatrixSerializable p_enc) throws Exception
  {
    p_enc.encodeString(this.storeName);
    p_enc.encodeString(this.hashName);
    p_enc.encodeString(this.fileName);
    p_enc.encodeString(this.specifierType);
    p_enc.encodeString(this.specifier);
    p_enc.encodeString(this.qualifier);
    p_enc.encodeString(this.size);
    p_enc.encodeBoolean(this.overrideReplace);
    bosArrays.bosClientTaskStArray(p_enc, this.tasks);
    p_enc.encodeString(this.version);
    p_enc.encodeString(this.checksum);
  }

  public bosFCSReturnSt(MatrixXMLSerializable p_enc, String p_tagName,
                        int p_depth)
    throws Exception
  {
    // For example, when called with p_depth 1, the element starts at 1, each field including the
    // tasks array is read at 2, and decodeEnd receives 1.
    p_enc.decodeStart(p_tagName, p_depth++);

    this.storeName = p_enc.decodeString("storeName",p_depth);

    this.hashName = p_enc.decodeString("hashName",p_depth);

    this.fileName = p_enc.decodeString("fileName",p_depth);

    this.specifierType = p_enc.decodeString("specifierType",p_depth);

    this.specifier = p_enc.decodeString("specifier",p_depth);

    this.qualifier = p_enc.decodeString("qualifier",p_depth);

    this.size = p_enc.decodeString("size",p_depth);

    this.overrideReplace = p_enc.decodeBoolean("overrideReplace",p_depth);

    // The array gets its own tag name, tasks, and is read at the inner depth like the scalar
    // fields.
    this.tasks = bosArrays.bosClientTaskStArray(p_enc,"tasks",p_depth);

    this.version = p_enc.decodeString("version",p_depth);

    this.checksum = p_enc.decodeString("checksum",p_depth);

    p_enc.decodeEnd(p_tagName, --p_depth);
  }

  public void encode(MatrixXMLSerializable p_enc, String p_tagName,
                     int p_depth)
    throws Exception
  {
    // Mirrors the XML constructor, with the same tag names, the same order and the same depth
    // step.
    p_enc.encodeStart(p_tagName, null, p_depth++);
    p_enc.encodeString("storeName",p_depth,this.storeName);
    p_enc.encodeString("hashName",p_depth,this.hashName);
    p_enc.encodeString("fileName",p_depth,this.fileName);
    p_enc.encodeString("specifierType",p_depth,this.specifierType);
    p_enc.encodeString("specifier",p_depth,this.specifier);
    p_enc.encodeString("qualifier",p_depth,this.qualifier);
    p_enc.encodeString("size",p_depth,this.size);
    p_enc.encodeBoolean("overrideReplace",p_depth,this.overrideReplace);
    bosArrays.bosClientTaskStArray(p_enc,"tasks",p_depth,this.tasks);
    p_enc.encodeString("version",p_depth,this.version);
    p_enc.encodeString("checksum",p_depth,this.checksum);
    p_enc.encodeEnd(p_tagName, --p_depth);
  }
}
