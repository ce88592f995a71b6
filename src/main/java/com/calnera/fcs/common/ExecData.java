/*
 * Describes a call to make: a class name with constructor arguments, and a method name with method
 * arguments, under the "execData" root tag. compute writes the names as plain elements. Each
 * argument's UTF-8 bytes go through Mime64.encode into its own child element, inside a container
 * element for each list. The Element constructor reverses this in the same order, and
 * getInvocationParamsFromXML hands the four values to ExecParams.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.fcs.ExecParams;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.w3c.dom.Element;

/**
 * ExecData
 */
public class ExecData extends RequestData
{
	private String className;
	/**
	 * The order of elements is kept through compute and the Element constructor, so index i names
	 * the same argument on both sides.
	 */
	private String[] constructArgs;
	private String methodName;
	private String[] methodArgs;


	/**
	 * ExecData
	 * @param locationName String 
	 * @param storeName String 
	 * @param className String 
	 * @param constructArgs String[] 
	 * @param methodName String 
	 * @param methodArgs String[] 
	 */
	public ExecData(final String locationName,final String storeName,
					final String className, final String[] constructArgs,
					final String methodName, final String[] methodArgs)
	{
		super(locationName, storeName);
		
		this.className = className;
		this.constructArgs = constructArgs;
		this.methodName = methodName;
		this.methodArgs = methodArgs;
	}

	/**
	 * compute
	 * @param e Element
	 */
	public void compute(Element e)
	{
		FcsXMLUtils.setElementValue(e, "execDataClass", this.className);
		
		// The container element is appended even when the array is empty, so the reader always
		// finds it.
		Element tmp = e.getOwnerDocument().createElement("execDataCtorArgs");
		for (String tmpS : this.constructArgs)
		{
			Element tmp2 = e.getOwnerDocument().createElement("execDataCtorArg");
			// Arguments are encoded as UTF-8 bytes and then passed to Mime64.encode. The
			// constructor decodes them with the same charset.
			tmp2.setTextContent(Mime64.encode(tmpS.getBytes(StandardCharsets.UTF_8)));			
			tmp.appendChild(tmp2);
		}
		e.appendChild(tmp);

		FcsXMLUtils.setElementValue(e, "execDataMethod", this.methodName);

		tmp = e.getOwnerDocument().createElement("execDataMethodArgs");
		for (String tmpS : this.methodArgs)
		{
			Element tmp2 = e.getOwnerDocument().createElement("execDataMethodArg");
			tmp2.setTextContent(Mime64.encode(tmpS.getBytes(StandardCharsets.UTF_8)));			
			tmp.appendChild(tmp2);
		}
		e.appendChild(tmp);
	}

	/**
	 * ExecData
	 * @param e Element 
	 * @throws FcsException
	 */
	public ExecData(Element e)  throws FcsException
	{
		super(e);

		// Failures in parsing or decoding, of any kind, are rethrown as FcsException.
		try
		{
			this.className = FcsXMLUtils.getElementValue(e, "execDataClass");
			List<Element> tmpSL = FcsXMLUtils.getChildren(FcsXMLUtils.getChild(e, "execDataCtorArgs"), "execDataCtorArg");
			this.constructArgs = new String[tmpSL.size()];
			for (int i = 0; i < tmpSL.size(); i++)
			{
				Element tmpE = tmpSL.get(i);
				// Arrays are sized from the child count, so two "execDataCtorArg" children produce
				// a two-element array filled in document order.
				this.constructArgs[i] = new String(Mime64.decode(tmpE.getTextContent()), StandardCharsets.UTF_8);
			}
			this.methodName = FcsXMLUtils.getElementValue(e, "execDataMethod");
			tmpSL = FcsXMLUtils.getChildren(FcsXMLUtils.getChild(e, "execDataMethodArgs"), "execDataMethodArg");
			this.methodArgs = new String[tmpSL.size()];
			for (int i = 0; i < tmpSL.size(); i++)
			{
				Element tmpE = tmpSL.get(i);
				this.methodArgs[i] = new String(Mime64.decode(tmpE.getTextContent()), StandardCharsets.UTF_8);
			}			
		}
		catch (Exception ex)
		{
			throw new FcsException(ex);
		}
	}

	/**
	 * getInvocationParamsFromXML
	 * @return ExecParams 
	 */
	public ExecParams getInvocationParamsFromXML()
	{
		// The arrays are handed to ExecParams by reference, so changes to them after this call are
		// visible in the returned object.
		return new ExecParams(this.className, this.constructArgs, this.methodName, this.methodArgs);
	}

	/**
	 * getRootTag
	 * @return String 
	 */
	public String getRootTag()
	{
		return "execData";
	}
}
