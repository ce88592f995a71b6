/*
 * Collects integer num values for a response, writes them as repeated num elements, reads them
 * back while ignoring other children, and joins them into a pipe-separated string in reverse
 * order.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class AtimeCheckResponse extends RequestResponse {

	private ArrayList<Integer> nums;

	public AtimeCheckResponse() {
		nums = new ArrayList<Integer>();
	}

	public void addValue(int i) {
		nums.add(i);
	}

	@Override
	protected void compute(Element e) {
		for (Integer val : nums) {
			FcsXMLUtils.setElementValue(e, "num", Integer.toString(val));			
		}
	}
	
	@Override
	public void load(Element fromElement) {
		// Children other than num are skipped. Text that is not an integer makes Integer.parseInt
		// throw NumberFormatException.
		List<Element> children = FcsXMLUtils.getChildren(fromElement);
		nums = new ArrayList<Integer>();
		for (Element element : children ) {
			if(element.getNodeName().equals("num"))
				nums.add(Integer.parseInt(element.getTextContent()));
		}		
	}
	
	
	/**
	 * Each value is inserted at the front, so [1, 2, 3] builds "3|2|1|" and, after trimming,
	 * returns "3|2|1". An empty list returns "".
	 */
	public String getResult() {
		StringBuffer sb = new StringBuffer();
		for (Integer val : nums) {
			sb.insert(0, '|');
			sb.insert(0, Integer.toString(val));
		}
		if (sb.length() > 0) {
			// delete last '|'
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}
	
}
