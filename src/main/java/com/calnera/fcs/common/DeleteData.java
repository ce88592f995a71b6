package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

/**
 * DeleteData
 */
public class DeleteData extends RequestData
{
	
	private String		hashname;
	private boolean		force;
	private boolean		purge;
	private Long		size;
	private Long		modDate;
	private String		checksum;
	private String id;
	private String filename;

	/**
	 * DeleteData
	 * @param locationName String 
	 * @param storeName String 
	 * @param hashname String 
	 */
	public DeleteData(final String locationName,final String storeName,final String hashname) 
	{
		this(locationName, storeName, hashname, null, null, (String)null, false, false);
	}

	/**
	 * DeleteData
	 * @param locationName String 
	 * @param storeName String 
	 * @param hashname String 
	 * @param size Long 
	 * @param modDate Long 
	 * @param checksum String
	 */
	public DeleteData(final String locationName,final String storeName,
					  final String hashname, final Long size, final Long modDate, final String checksum)
	{
		this(locationName, storeName, hashname, size, modDate, checksum, false, false);
	}

	/**
	 * DeleteData
	 * @param locationName String 
	 * @param storeName String 
	 * @param hashname String 
	 * @param size Long 
	 * @param modDate Long 
	 * @param checksum String 
	 * @param force boolean 
	 */
	public DeleteData(final String locationName,final String storeName,
					  final String hashname, final Long size, final Long modDate, final String checksum, boolean force)
	{
		this(locationName, storeName, hashname, size, modDate, checksum, force, false);
	}

	/**
	 * DeleteData
	 * @param locationName String 
	 * @param storeName String 
	 * @param hashname String 
	 * @param size Long 
	 * @param modDate Long 
	 * @param checksum String 
	 * @param force boolean 
	 * @param purge boolean 
	 */
	public DeleteData(final String locationName,final String storeName,
					  final String hashname, final Long size, final Long modDate, final String checksum,
					  boolean force, boolean purge)
	{
		super(locationName, storeName);
		
		this.hashname = hashname;
		this.size = size;
		this.modDate = modDate;
		this.checksum = checksum;
		this.force = force;
		this.purge = purge;
	}
	
	
	/**
	* compute
	* @param e Element 
	 */
	@Override
	public void compute(Element e) {
		FcsXMLUtils.setElementValue(e, "hashName", this.hashname);
		FcsXMLUtils.setElementValue(e, "force", this.force);
		FcsXMLUtils.setElementValue(e, "purge", this.purge);
		
		if (this.size != null) {
			FcsXMLUtils.setElementValue(e, "size", this.size.longValue());
		}
		
		if (this.modDate != null) {
			FcsXMLUtils.setElementValue(e, "modDate", this.modDate.longValue());
		}
		
		if (this.checksum != null) {
			FcsXMLUtils.setElementValue(e, "checksum", this.checksum);
		}

		if (this.id != null) {
			FcsXMLUtils.setElementValue(e, "fileid", this.id);
		}		

		if (this.filename != null) {
			FcsXMLUtils.setElementValue(e, "fileName", this.filename);
		}		
	}

	/**
	 * DeleteData
	 * @param e Element
	 */
	public DeleteData(Element e)  
	{
		super(e);
		
		hashname = FcsXMLUtils.getElementValue(e, "hashName");
		force = FcsXMLUtils.getElementValueBoolean(e, "force");
		purge = FcsXMLUtils.getElementValueBoolean(e, "purge");
		
		long tmp = FcsXMLUtils.getElementValueLong(e, "size");
		size = (tmp == -1) ? null : tmp;
		
		tmp = FcsXMLUtils.getElementValueLong(e, "modDate");
		modDate = (tmp == -1) ? null : tmp;
		
		String str = FcsXMLUtils.getElementValue(e, "checksum");
		checksum = (str.length() > 0) ? str : null;

		id = FcsXMLUtils.getElementValue(e,"fileid");

		filename = FcsXMLUtils.getElementValue(e, "fileName");
		
	}
	
	/**
	* getHashName
	* @return String
	 */
	public String getHashName() { return hashname; }
	
	/**
	 * getSize
	 * @return Long 
	 */
	public Long getSize() { return size; }
	
	/**
	 * getModDate
	 * @return Long 
	 */
	public Long getModDate() { return modDate; }
	
	/**
	 * getChecksum
	 * @return String 
	 */
	public String getChecksum() { return checksum; }
	
	
	/**
	* getRootTag
	*/
	@Override
	public String getRootTag() 	{ return "delete"; }
	
	/**
	 * setForce
	 */
	public void setForce() { force = true; }
	
	/**
	 * isForce
	 * @return boolean 
	 */
	public boolean isForce() { return force; }
	
	/**
	 * isPurge
	 * @return boolean 
	 */
	public boolean isPurge() { return purge; }
	
	

	/**
	 * equals
	 * @param obj Object 
	 * @return boolean 
	 */
	public boolean equals(final Object obj) 
	{
		if (this == obj)
		{
			return true;
		}

		if (obj == null)
		{
			return false;
		}

		if (getClass() != obj.getClass())
		{
			return false;
		}

		// Cast the Object reference to DeleteData
		final DeleteData aData = (DeleteData) obj;

		// Compare each field for equality

		if (this.getLocationName() == null)
		{
			if (aData.getLocationName() != null)
			{
				return false;
			}
		}
		else
		{
			if (!this.getLocationName().equals(aData.getLocationName()))
			{
				return false;
			}
		}
		
		if (this.getStoreName() == null)
		{
			if (aData.getStoreName() != null)
			{
				return false;
			}
		}
		else
		{
			if (!this.getStoreName().equals(aData.getStoreName()))
			{
				return false;
			}
		}

		if (hashname == null)
		{
			if (aData.hashname != null)
			{
				return false;
			}
		}
		else
		{
			if (!hashname.equals(aData.hashname))
			{
				return false;
			}
		}

		if (size == null)
		{
			if (aData.size != null)
			{
				return false;
			}
		}
		else
		{
			if (!size.equals(aData.size))
			{
				return false;
			}
		}

		if (modDate == null)
		{
			if (aData.modDate != null)
			{
				return false;
			}
		}
		else
		{
			if (!modDate.equals(aData.modDate))
			{
				return false;
			}
		}

		if (this.force != aData.force)
		{
			return false;
		}

		if (this.purge != aData.purge)
		{
			return false;
		}

		return true;
	}

	/**
	 * getId
	 * @return id
	 */
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * getFilename
	 * @return filename
	 */
	public String getFilename() {
		return this.filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

}
