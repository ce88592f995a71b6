package com.calnera.fcs.rest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

public class FCSRedirectURL {
  /**
   * Null until init succeeds; volatile so the unlocked check in init sees a fully built value.
   */
  static volatile String serverbase;
  static boolean onpremise;
  
  public static void init(Context context) {
    if(serverbase != null) return;
    synchronized(FCSRedirectURL.class) {
      if(serverbase != null) return;
      String base;
      try {
        if(context == null)
          context = new Context("");
        base = Environment.getValue(context, "SERVICE_URL");
        if(base == null || base.isEmpty()) {
          serverbase = null;
          throw new RuntimeException("SERVICE_URL is undefined");
        }
      } catch (MatrixException e) {
        throw new RuntimeException(e);
      }

      // onpremise is written before serverbase so that the volatile write of serverbase also
      // publishes it to threads that return at the first check.
      onpremise = base.startsWith("http");
      serverbase = base + "/resources/fcsservices/fcs/mediaURL?boid=";
    }
  }

  // === Utilities
  static public List<String> getURL(Context context, List<BusinessObjectProxy> bos) {
    init(context);
    
    String                     tenant = context.getTenant();
    String                    charset = StandardCharsets.UTF_8.name();
    StringBuilder                   sb = new StringBuilder(50);
    if(!onpremise)    sb.append("https://").append(tenant);
                      sb.append(serverbase);
    // Length of the shared prefix; truncating back to it after each object lets one builder serve
    // the whole list, and an empty list gives an empty result.
    int                     sbLength = sb.length();
    List<String>             results = new ArrayList<>(bos.size());
    try {
      for(BusinessObjectProxy bo : bos) {
        sb.append(URLEncoder.encode(bo.getOID(),      charset)).
                          append("&format=").
              append(URLEncoder.encode(bo.getFormat(),   charset)).
                          append("&filename=").
              append(URLEncoder.encode(bo.getFileName(), charset));
        results.add(sb.toString());
        sb.setLength(sbLength);
      }
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    return results;
  }
  
  static public String getURL(Context context, String oid, String format, String filename) {
    init(context);
    
    StringBuilder sb = new StringBuilder(50);
    if(!onpremise) sb.append("https://").append(context.getTenant());
    String charset = StandardCharsets.UTF_8.name();
    sb.append(serverbase);
    try {
      sb.append(URLEncoder.encode(oid,    charset)).
                          append("&format=").
             append(URLEncoder.encode(format, charset)).
                          append("&filename=").
             append(URLEncoder.encode(filename, charset));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    return sb.toString();
  }

}
