package com.calnera.fcs.common;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.copy.MxXMLUtils;
import com.calnera.fcs.copy.Security;
import com.calnera.fcs.mcs.McsBase;
import com.calnera.jdl.bosLocationSt;
import org.jdom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketParam;

/**
 * Data for a single Image request
 */
public class ImageRequestData 
{


  /**
   * Constructor from a compacted string
   *
   * @exception     Exception
   */
  public ImageRequestData(String exports) throws Exception
  {
    byte exp[]          = Mime64.decode(exports);
    byte dec[]          = Security.deCrypt(exp);
    byte zip[]          = MxXMLUtils.inflateToByteArray(dec);
    ByteArrayInputStream bais = new ByteArrayInputStream(zip);
    ObjectInputStream ois     = new ObjectInputStream(bais);
    _list                     = (ArrayList)ois.readObject();
    
    _fileName        = (String)_list.get(0);
    _hashName        = (String)_list.get(1);
    if (_list.get(2) instanceof bosLocationSt) {
        _loc = (bosLocationSt)_list.get(2);
        _isLocationMLC = true;
    } else {
        _loc    = bosLocationStFromHashMap((HashMap<String, Object>)_list.get(2));        
    }
    _size            = (Long)_list.get(3);
    _contextConnect  = (String)_list.get(4);
    _debug           = (Boolean)_list.get(5);
  }


  /**
   * Constructor from a parameter list
   */
  public ImageRequestData(List<Serializable> args) throws Exception
  {
    _list            = args;
    _fileName        = (String)args.get(0);
    _hashName        = (String)args.get(1);
    if (_list.get(2) instanceof bosLocationSt) {
        _loc = (bosLocationSt)_list.get(2);
        _isLocationMLC = true;
    } else {
        _loc    = bosLocationStFromHashMap((HashMap<String, Object>)_list.get(2));        
    }
    _size            = (Long)args.get(3);
    _contextConnect  = (String)args.get(4);
    _debug           = (Boolean)args.get(5);
  }

  /**
   * Constructor from  individual members
   */
  public ImageRequestData(String fileName,
                          String hashName,
                          bosLocationSt loc,
                          Long size,
                          String contextConnect,
                          Boolean debug)
  {

    _fileName       = fileName;
    _hashName       = hashName;
    _loc            = loc;
    _size           = size;
    _contextConnect = contextConnect;
    _debug          = debug;
  }

  private bosLocationSt bosLocationStFromHashMap(HashMap<String, Object> hashMap) throws Exception{
      bosLocationSt loc = new bosLocationSt();
      for (Map.Entry<String, Object> entry: hashMap.entrySet()) {
          bosLocationSt.class.getField(entry.getKey()).set(loc, entry.getValue());
      }
      return loc;
  }
  
  private HashMap<String, Object> bosLocationSttoHashMap(bosLocationSt loc) throws Exception{
      HashMap<String, Object> hashMap = new HashMap<String, Object>();
      for (Field field: bosLocationSt.class.getFields()) {
          hashMap.put(field.getName(), field.get(loc));
      }
      return hashMap;
  }
  
  /**
   * Compact the arguments into a single array list
   *
   */
  protected void compact() throws Exception
  {
    _list = new ArrayList<Serializable>();
    _list.add(_fileName);
    _list.add(_hashName);
    
    
    if (_isLocationMLC) {
        _list.add(_loc);
    } else {
        // Store the location as a map of its public fields
        _list.add(bosLocationSttoHashMap(_loc));
    }
    _list.add(_size);
    _list.add(_contextConnect);
    _list.add(_debug);
  }


  /**
   * Returns the exported string of this file
   *
   * @exception     Exception
   */
  public String getExportString() throws Exception
  {
    compact();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream oos    = new ObjectOutputStream(bos);
    oos.writeObject(_list);
    oos.flush();
    
    byte dat[]                = bos.toByteArray();
    byte zz[]                 = MxXMLUtils.deflate(dat);
    byte se[]                 = Security.encrypt(zz);
    return FcsResources.encode(Mime64.encode(se));
  }

  /**
   * Return the action to use for this file
   *
   * @return                Action to use
   */
  public String getAction()
  {
    return("dynamicImage");
  }


  public static String[] splitStaticURL(String url) throws Exception
  {
    String arg = "arg=";
    int index  = url.indexOf(arg);
    if (index < 0)
      throw(new FcsException(url + " is not a valid static URL"));
    return(new String[]
            {
              url.substring(0, index + arg.length()),
              FcsResources.decode(url.substring(index + arg.length()))});
  }


  /**
   * Returns the  list of static urls for the given imagerequest data
   *
   * @param context         Context
   * @param url             Base URL of the static file to fetch
   * @param images          Images to serve
   * @return                Static URLs
   * @exception             Exception
   */
  public static String[] getImageURLS(Context context, String url, ArrayList<BusinessObjectProxy> images)
         throws Exception
  {
    // return the image url as in the ticket request

    Element root      = new Element("processGetStaticFileURL");
    root.addContent(new TicketParam(url).getRoot("params"));
    root.addContent(BusinessObjectProxy.getBopElement("list", images));
    return((String[])McsBase.serverInvoke(context, "processGetStaticFileURL", root, String[].class,
                                          "com.calnera.fcs.backend.CheckoutHandler"));
  }


  /**
   * Returns the list of static urls for a given fcs request data
   *
   * @param context         Context
   * @param images          Images to serve
   * @param request         Request map holding the MCS URL
   * @return                List of URLs
   * @exception             Exception
   */  
  public static String[] getImageURLS(Context context, ArrayList<BusinessObjectProxy> images, HashMap<String, String> request)  throws Exception
  {
    return(getImageURLS(context, request.get("MCSURL"), images));  
  }



  public static HashMap<String, String> getRequestMap(String url, String action)
  {
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("MCSURL", url);
    return(map);
  }

   /**
   * Get the file name
   *
   * @return  File name
   */
  public String getFileName()
  {
    return(_fileName);
  }


  /**
   * Get the HashName
   *
   * @return   HashName
   */
  public String getHashName() { return(_hashName); }


  /**
   * Get the location information (bosLocationSt object)
   *
   * @return   Location information
   */
  public bosLocationSt getLocationInfo()
  {
    return(_loc);
  }

  /**
   * Get the size information
   *
   * @return  Size in bytes
   */
  public Long getSize()
  {
    return(_size);
  }

  
  /**
   * Get the context connection information
   *
   * @return  Context connection information
   */
  public String getContextConnect()
  {
    return(_contextConnect);
  }

  public boolean getDebug()
  {
    return(_debug);
  }

  public String toString()
  {
    return(getAction() + " with parameters " + String.valueOf(_list));
  }

  /**
   * File name
   */
  protected String _fileName;

  /**
   * Hash name
   */
  protected String _hashName;

  /**
   * Location information
   */
  protected bosLocationSt _loc;
  
  /**
   * Whether the location is stored as a bosLocationSt object
   */
  protected boolean _isLocationMLC = false;

  
  /**
   * File size
   */
  protected Long _size;


  /**
   * Context connection information
   */
  protected String _contextConnect;


  /**
   * DEBUG Flag
   */
  protected boolean _debug;

  
  /**
   * Keep information here
   */
  protected List<Serializable> _list;

  public void isLocationMLC(boolean isLocationMLC) {
      _isLocationMLC = isLocationMLC;
  }
  
}
