package com.calnera.fcs.common;

import org.w3c.dom.Element;

/**
 * Request data for a link directory request.
 */

public class LinkDirData extends RequestData {


  public LinkDirData(String pathFrom, String newName) {
    super(pathFrom, newName);
  }

  /**
   * Adds no child elements. Everything this request carries is written by RequestData.
   */
  public void compute(Element root) {
    // nothing to add
  }

  /**
   * JobTicket.parse calls this by reflection for "linkdir" elements.
   */
  public LinkDirData(Element root) {
    super(root);
  }

  public String getRootTag() {
    return "linkdir";
  }

}
