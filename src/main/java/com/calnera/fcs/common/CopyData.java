/*
 * Carries one copy request: the source location and store, the file's names and size, the owning
 * object, the format, and the ticket map the destination uses to check the file out of the source.
 * compute writes these fields as child elements of the root named by getRootTag. The target
 * location and store go to the parent constructor.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Copy request: the destination server checks the file out of the source location with the
 * embedded ticket and checks it into its own location for the destination object's format.
 */
public class CopyData extends RequestData {
	private String srcLocation;
	private String srcStore;
	private String fileName;
	private String hashName;
	private long size;
	private HashMap<String, String> embededTicket;
	private String boid;
	private String format;

	public CopyData(String srcLocation, String srcStore, String location, String store, String fileName, String hashName, long size,
			HashMap<String, String> embededTicket, String boid, String format) {
		super(location, store);
		this.srcLocation = srcLocation;
		this.srcStore = srcStore;
		this.fileName = fileName;
		this.hashName = hashName;
		this.size = size;
		this.embededTicket = embededTicket;
		this.boid = boid;
		this.format = format;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFormat() {
		return format;
	}

	public long getSrcFileSize() {
		return size;
	}

	@Override
	public String getRootTag() {
		return COPY_DATA_TAG;
	}

	@Override
	public void compute(Element root) {
		FcsXMLUtils.setElementValue(root, SRC_LOCATION_NAME_TAG, srcLocation);
		// This element name is a literal, while the others come from shared tag constants.
		FcsXMLUtils.setElementValue(root, "srcStore", srcStore);
		FcsXMLUtils.setElementValue(root, FILE_NAME_TAG, fileName);
		FcsXMLUtils.setElementValue(root, HASH_NAME_TAG, hashName);
		FcsXMLUtils.setElementValue(root, SIZE_TAG, size);
		FcsXMLUtils.setElementValue(root, BUSINESS_OBJECT_ID_TAG, boid);
		FcsXMLUtils.setElementValue(root, FORMAT_TAG, format);
		try {
			FcsXMLUtils.setElementValueMap(root, EMBEDED_TICKET_MAP_TAG, embededTicket);
		} catch (Exception e) {
			// compute declares no checked exception, so the failure is rethrown unchecked with its
			// cause attached, and building the request fails.
			throw new RuntimeException(e);
		}
	}
}
