/*
 * Reply to a rechecksum request that carries the hash name, file name and checksum. compute writes
 * them and load reads them back under the same tags.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

public class RechecksumResponse extends RequestResponse {
  
    private String hashName;  
    private String fileName;
    private String checksum;

    /**
     * Parameter order is hashName, fileName, checksum, which differs from the order the fields are
     * assigned in.
     */
    public RechecksumResponse(String hashName, String fileName, String checksum){
        this.fileName = fileName;
        this.hashName = hashName;
        this.checksum = checksum;
    }
    
    public RechecksumResponse(){
        
    }

    protected void compute(Element response) {
        FcsXMLUtils.setElementValue(response, "hashName", hashName);
        FcsXMLUtils.setElementValue(response, "fileName", fileName);
        // The checksum travels under the tag dbchecksum, so compute and load must both keep that
        // name.
        FcsXMLUtils.setElementValue(response, "dbchecksum", checksum);
    }

    public void load(Element response) {
        hashName = FcsXMLUtils.getElementValue(response, "hashName");
        fileName = FcsXMLUtils.getElementValue(response, "fileName");
        checksum = FcsXMLUtils.getElementValue(response, "dbchecksum");
    }


    /**
     * @return the hashName
     */
    public String getHashName() {
        return hashName;
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the checksum
     */
    public String getChecksum() {
        return checksum;
    }
 
}
