package com.calnera.fcs.common;

import com.calnera.client.fcs.LocalFileSource;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.fcs.fcs.FcsService;
import com.calnera.fcs.fcs.probe.CheckoutProbe;

/**
 * This class is a job ticket that is use in xlife
 */

public class JobTicketXLife extends JobTicket {

  /**
   * Creates a new instance of JobTicket from an XML string.
   *
   * @param ticketXml               ticket to parse
   * @param context                 context that will be attached to this
   *                                ticket
   * @throws FcsException in case of error
   */
  public JobTicketXLife(String ticketXml, FcsContext context) throws FcsException {
    super(ticketXml, context);
  }


  /**
   * Runs a checkout against a new local context. The ticket is built in checkout mode, so it
   * unpunches before punching. The context is always disposed, and with true only when the
   * checkout returns without an exception.
   */
  public static void localCheckout(String ticket, LocalFileSource lfs, String root) throws FcsException {
    FcsContext ctx = new FcsContext();
    ctx.setLocalContext(true);

    boolean isCommited = false;
    try {

      ctx.getProbe().setVerb("localCheckout");
      // The verb is set on the existing probe before it is wrapped in a CheckoutProbe.
      ctx.setProbe(new CheckoutProbe(ctx.getProbe()));
      FcsService.localCheckout(new JobTicket(ticket, ctx, true), lfs, root);

      isCommited = true;

    } finally {
      ctx.dispose(isCommited);
    }
  }

  /**
   * Makes the protected unPunchIt callable from outside.
   */
  public void unPunch() {
    super.unPunchIt();
  }


}
