/*
 * Carries a single integer bucket back from a compare-file request. compute writes it as a
 * "bucket" element, and load reads it back.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

/**
 * CompareFileResponse
 */
public final class CompareFileResponse extends RequestResponse
{
    private int bucket;

    /**
     * CompareFileResponse
     * @param bucket int 
     */
    public CompareFileResponse(int bucket) {
        this.bucket = bucket;
    }

    /**
     * CompareFileResponse
     */
    public CompareFileResponse()    {
    }

    /**
      * compute
      * @param e Element 
      */
    @Override
    protected void compute(Element e) {
        FcsXMLUtils.setElementValue(e, "bucket", this.bucket);
    }

    /**
      * load
      * @param d Element 
      */
    @Override
    public void load(Element d)
    {
        // The value is read as a long and narrowed to int, so only its low 32 bits are kept.
        this.bucket = (int)FcsXMLUtils.getElementValueLong(d, "bucket");
    }

    /**
     * getBucket
     * @return int 
     */
    public int getBucket() {
        return bucket;
    }
}
