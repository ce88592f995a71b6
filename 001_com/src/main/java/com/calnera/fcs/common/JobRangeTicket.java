package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;
import com.calnera.util.MxXMLUtils;

/**
 * A JobRangeTicket is a CIM command requesting a range of check in<br>
 * It is send to the Fcs directly (i.e received from a HTTPServletRequest)<br>
 * @see JobTicket
 */

public class JobRangeTicket extends JobTicket {

  public JobRangeTicket(String export, FcsContext fcsContext, boolean makeReceipt) throws FcsException { 
    super(export, fcsContext);
    if (makeReceipt) { new JobRangeReceipt(this, _fcsContext); } 
    else {
      MCSInfo mcsInfo = null;
      if (fcsContext != null && fcsContext.getTicket() != null){
        mcsInfo = getMCSInfo();
      }
      String contextConnect = getContextConnect();
      if (Resources.isNull(contextConnect))
        contextConnect = mcsInfo.getContextConnect();
      mcsInfo.setContextConnect(contextConnect);
      new JobReceipt(this, _fcsContext);
    }
  }

  // Used by JobRangeReceipt to build the ticket it sends
  public JobRangeTicket(JobBase jt, FcsContext fcsContext) throws FcsException { super(jt, fcsContext); }
  
  
  protected String getRootName() {
    return "receiptRange";
  }

  /**
   * Add a CSResponse to the list
   *
   * @param  r    CheckinResponse to add to the list of requests
   */
  public void addResponse(CheckinResponse r) {
      r.compute();
      CheckinData crd = r._requestData;
      addRequest(new CheckinRangeData(crd, r.getHashName(), r.getSizeInLong()));
      try { addLocation(r.getLocation(), _fcsContext.getTicket().getLocationInfo(r.getLocation())); }
      catch (Exception e) { Logger.log(e); }
  }

  /**
   * Return the userdefined context connection string.
   * 
   * @return  User defined context connection string
   */
  public String getContextConnect()
  {
    return MxXMLUtils.getElementValue(_root, "contextConnect");
  }

  
  /**
   * Set the userdefined context connection string.
   *
   * @param contextConnect    User defined string
   */
  public void setContextConnect(String contextConnect)
  {
    MxXMLUtils.setElementValue(_root, "contextConnect", contextConnect);
  }
}
