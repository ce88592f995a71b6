/*
 * Holds the options and name-value data for one transaction: whether it updates or adds, whether
 * history and triggers are switched off, a ceStamp string and the pairs. It converts to and from a
 * binary MatrixSerializable stream and a tagged XML form. In both forms the decode constructor
 * reads the five fields in the order the encode method writes them, so adding or reordering a
 * field means changing all four methods together.
 */
package com.calnera.jdl;

import com.calnera.jni.MatrixSerializable;

import java.io.Serializable;

public class bosTransactionInfoSt implements Serializable
{
	/**
	 * Using this to indicate the update or add in the transaction
	 */
	public boolean update;
	/**
	 * Disable History feature 
	 */
	public boolean historyOff;
	/**
	 * Disable trigger feature during to transaction
	 */
	public boolean triggerOff;
	/**
	 * The ceStamp
	 */
	public String ceStamp;
	/**
	 * The nameValue pairs
	 */
	public bosNameValueSt[] data;
   /**
    * Constructors
    */

	public  bosTransactionInfoSt() {}

	public bosTransactionInfoSt(boolean update, boolean historyOff, boolean triggerOff, String ceStamp, bosNameValueSt[] data) {
		this.update = update;
		this.historyOff = historyOff;
		this.triggerOff = triggerOff;
		this.ceStamp = ceStamp;
		this.data = data;
	}

   /**
    * encoding methods
    */
	public bosTransactionInfoSt(MatrixSerializable serializer) throws Exception
	{
		// The binary stream carries no field names, so the three booleans are told apart only by
		// position, and swapping two reads would silently swap the flags.
		update = serializer.decodeBoolean();
		historyOff = serializer.decodeBoolean();
		triggerOff = serializer.decodeBoolean();
		ceStamp = serializer.decodeString();
		data = bosArrays.bosNameValueStArray(serializer);
	}

	public void encode(MatrixSerializable serializer) throws Exception
	{
		serializer.encodeBoolean(update);
		serializer.encodeBoolean(historyOff);
		serializer.encodeBoolean(triggerOff);
		serializer.encodeString(ceStamp);
		bosArrays.bosNameValueStArray(serializer, data);
	}
	public bosTransactionInfoSt(MatrixXMLSerializable serializer, String tag, int level)
		throws Exception
	{
		// With a caller level of 2, the start and end tags sit at level 2 and each field at level
		// 3.
		serializer.decodeStart(tag, level++);
		update = serializer.decodeBoolean("update",level);
		historyOff = serializer.decodeBoolean("historyOff",level);
		triggerOff = serializer.decodeBoolean("triggerOff",level);
		ceStamp = serializer.decodeString("ceStamp",level);
		data = bosArrays.bosNameValueStArray(serializer,"data",level);
		level--;
		serializer.decodeEnd(tag, level);
	}

	public void encode(MatrixXMLSerializable serializer, String tag, int level) throws Exception
	{
		serializer.encodeStart(tag, null, level++);
		serializer.encodeBoolean("update",level,update);
		serializer.encodeBoolean("historyOff",level,historyOff);
		serializer.encodeBoolean("triggerOff",level,triggerOff);
		serializer.encodeString("ceStamp",level,ceStamp);
		bosArrays.bosNameValueStArray(serializer,"data",level,data);
		level--;
		serializer.encodeEnd(tag, level);
	}


}
