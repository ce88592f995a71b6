/*
 * Pairs a selection of objects with an array of client tasks and moves the pair through two
 * serializers: a binary stream with no field names and a tagged XML form with nesting levels. Each
 * decode constructor reads the two fields in the same order the matching encode writes them,
 * objects first and tasks second.
 */
package com.calnera.jdl;

import com.calnera.jni.MatrixSerializable;

import java.io.Serializable;

public class bosSelectObjectsDataSt implements Serializable
{
	/**
	 * the objects
	 *
	 */
	public bosSelectObjectsSt objects;
	/**
	 * the tasks
	 *
	 */
	public bosClientTaskSt[] tasks;
   /**
    * Constructors
    */
	public  bosSelectObjectsDataSt() {}

	public bosSelectObjectsDataSt(bosSelectObjectsSt objects, bosClientTaskSt[] tasks) {
		this.objects = objects;
		this.tasks = tasks;
	}

   /**
    * encoding methods
    */
	public bosSelectObjectsDataSt(MatrixSerializable serializer) throws Exception
	{
		objects = new bosSelectObjectsSt(serializer);
		tasks = bosArrays.bosClientTaskStArray(serializer);
	}

	public void encode(MatrixSerializable serializer) throws Exception
	{
		// Throws NullPointerException if objects is still null, for instance after the no-argument
		// constructor.
		objects.encode(serializer);
		bosArrays.bosClientTaskStArray(serializer, tasks);
	}
	public bosSelectObjectsDataSt(MatrixXMLSerializable serializer, String tag, int level)
		throws Exception
	{
		// The start tag gets the caller's level, the children one level deeper, and the decrement
		// before the end tag brings it back.
		serializer.decodeStart(tag, level++);
		objects = new bosSelectObjectsSt(serializer,"objects",level);
		tasks = bosArrays.bosClientTaskStArray(serializer,"tasks",level);
		level--;
		serializer.decodeEnd(tag, level);
	}

	public void encode(MatrixXMLSerializable serializer, String tag, int level) throws Exception
	{
		serializer.encodeStart(tag, null, level++);
		objects.encode(serializer,"objects",level);
		bosArrays.bosClientTaskStArray(serializer,"tasks",level,tasks);
		level--;
		serializer.encodeEnd(tag, level);
	}


}
