/*
 * Describes a request to copy several files from a source location to a target location and store,
 * plus a map of embedded tickets. A sender fills the request with addToFilesMap and
 * setEmbededTicket, then compute writes it to XML. A receiver rebuilds it with the Element
 * constructor. Both sides use the element names srcLocation, embededTicketMap and filesMap, whose
 * copyItem children are the individual files.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public final class FileCopyData extends CheckinData
{
    protected StringBuffer immutable = new StringBuffer();
    private String srcLocationName;
    
    private List<FileMapItem> files;
    private HashMap<String,String> embededMap;

    /**
     * The file list starts empty and grows only through addToFilesMap.
     */
    public FileCopyData(String _srcLocationName,            
                        String copyType,
            			String locationName,
            			String storeName) throws FcsException
    {
        super(locationName,
                storeName);
        srcLocationName = _srcLocationName;
        files = new ArrayList<FileMapItem>();        
    }

    public void compute(Element root)
    {
    	try {
			// compute declares no checked exceptions, so a failure while writing the ticket map is
			// rethrown as a RuntimeException.
			FcsXMLUtils.setElementValueMap(root, "embededTicketMap", embededMap);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    	
        FcsXMLUtils.setElementValue(root, "srcLocation", srcLocationName);

        // Each FileMapItem appends its own element under filesMap, in the order the items were
        // added.
        Element filesETmp = root.getOwnerDocument().createElement("filesMap");
        root.appendChild(filesETmp);
        
        Iterator<FileMapItem> filesIT = files.iterator();
        while(filesIT.hasNext()) {
            FileMapItem fileMapItem = filesIT.next();
            fileMapItem.compute(filesETmp,this);
        }
    }
    
    public void addToFilesMap(String obid,
    		String toFileClientPath,
            long toFileSize,
            String checkSum,
            boolean secured,
            boolean overwrite,
            Map<String,String> fileVersionInfo)
    {        
        FileMapItem item = new FileMapItem(obid,
                                            toFileClientPath,
                                            toFileSize,
                                            checkSum,
                                            secured,
                                            overwrite,
                                            fileVersionInfo);
        files.add(item);
    }
    
    public void setEmbededTicket(HashMap<String,String> hm)
    {
    	embededMap = hm;
    }
    
    /**
     * Reads back what compute writes; the target location, store and extra info come from the
     * parent's parsing of the same root.
     */
    public FileCopyData(Element root)
    {
        super(root);
        srcLocationName = FcsXMLUtils.getElementValue(root, "srcLocation");
        embededMap = FcsXMLUtils.getElementValueMap(root, "embededTicketMap");
        // These three keys are dropped from the extra info because this class reads them itself.
        this.getadditionalinfo().remove("srcLocation");
        this.getadditionalinfo().remove("embededTicketMap");
        this.getadditionalinfo().remove("filesMap");

        files = new ArrayList<FileMapItem>();
        Element filesETmp = FcsXMLUtils.getChild(root, "filesMap");
        // Each copyItem becomes a FileMapItem that also gets the source location, target location,
        // store and remaining extra info.
        List<Element> l = FcsXMLUtils.getChildren(filesETmp,"copyItem");
        Iterator<Element> itFiles = l.iterator();
        while(itFiles.hasNext()) {
            files.add(new FileMapItem(itFiles.next() ,
                                        srcLocationName,
                                        this.getLocationName(),
                                        this.getStoreName(),
                                        this.getadditionalinfo()));
        }
    }

    public String getSrcLocationName()
    {
        return srcLocationName;
    }
    
    public HashMap<String,String> getEmbededTicketMap()
    {
    	return embededMap;
    }

    public String getRootTag()
    {
        return "multiCopy";
    }

    public String getImmutable()
    {
        return immutable.toString();
    }

    /**
     * Returns the list itself, so changes made by the caller affect what compute writes next.
     */
    public List<FileMapItem> getFiles()
    {
        return files;
    }
}
