/*
 * Request data for a file index job that carries a parallel-mode flag and a thread count; compute
 * writes them under fileIndexMode and fileIndexThrd, and the element constructor reads them back
 * from those same tags.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;

import org.w3c.dom.Element;

public class IndexGenData extends  RequestData {

    private boolean	fullParal;
    private long nbThreads;

    public IndexGenData (String name, String notes, boolean fullParal, long nbThreads){
        super(name, notes);
        this.fullParal = fullParal;
        this.nbThreads = nbThreads;
    }

    /**
     * Reads its own fields after super(root) runs; these tag names must stay in step with the ones
     * compute writes.
     */
    public IndexGenData (Element root){
        super(root);
        this.fullParal = FcsXMLUtils.getElementValueBoolean(root, "fileIndexMode");
        this.nbThreads = FcsXMLUtils.getElementValueLong(root, "fileIndexThrd");
    }

    @Override
    public String getRootTag() {
        return "fileindex";
    }

    public boolean getParalMode(){
        return this.fullParal;
    }

    public long getNbThrd(){
        return this.nbThreads;
    }

    @Override
    public void compute(Element root) {
        FcsXMLUtils.setElementValue(root, "fileIndexMode", this.fullParal);
        FcsXMLUtils.setElementValue(root, "fileIndexThrd", this.nbThreads);
    }

}
