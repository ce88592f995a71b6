package com.calnera.fcs.fcs;

import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FileCopyData;
import com.calnera.fcs.common.FileMapItem;
import com.calnera.fcs.common.FileMapItemIterator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This is an implementation of an
 * OutputStreamSource used for MCopy.
 */
public final class MCopyOutputStreamSource implements OutputStreamSource {

   /**
    * This is an array list object
    */
   private ArrayList<FileMapItem>     _fNameArrayList;

   /**
    * This is a int value for the index into the array list
    */
   private int                _index = 0;

   /**
    * This is a context object to support this method
    */
   private FcsContext  _fcsContext;


   /**
    * This is a FileCopyData object to support this method
    */
   private FileCopyData  _requestData;

   /**
    * MCopyOutputStreamSource
    * The constructor
    *
    * @param ctx the FcsContext object
    */
   public MCopyOutputStreamSource(FcsContext ctx, FileCopyData request )
         throws FcsException
   {
      // Every map item of the request is captured up front, in iterator order. A null request
      // leaves the list empty, so the first getNextOutputStream call throws.
      _fcsContext = ctx;
      _requestData = request;
      //create a new ArrayList with initial size of 33
      _fNameArrayList = new ArrayList<FileMapItem>(33);
      if(null != request ) {
         FileMapItemIterator mapItr = new FileMapItemIterator(request);
         while(mapItr.hasNext()) {
            FileMapItem item = mapItr.next();
            _fNameArrayList.add(item);
         }
      }

   } // MCopyOutputStreamSource(FcsContext, FileCopyData)

   /**
    * getNextOutputStream
    *
    * This method gets the next OutputStream for the given file name
    * Note that FCS only gets the location, not the full path using
    * this method.
    *
    * @param filename the name of name for which to retrieve the OutputStream
    */
   @Override
   public OutputStream getNextOutputStream(String filename, boolean isNetworkChecksum) 
      throws IOException 
   {
      // Each call consumes the next map item in request order. Calls beyond the number of items
      // throw.
      if(_index < 0  || _fNameArrayList.size() <= _index)
         throw new IOException("Index out of bounds for file : " + filename + ", too many call to getNextOutputStream");


      FileMapItem fMapItem = (FileMapItem) _fNameArrayList.get(_index++);
      try {
         // The new destination Item is registered in the context. Its hash name is written back to
         // the map item only after the stream is obtained, so getDestHashName stays unset for
         // items never requested.
         Item item = Item.newItem(_requestData,_fcsContext);
         _fcsContext.addNewItem(item);
	 if(fMapItem.getDbCheckSumEnabled()) {
	    item.computeDBChecksum(true);
	    item.setDBCheckSum(fMapItem.getDbChecksum());
	    item.dBchecksumWarnOnly(fMapItem.getDbCheckSumWarnOnly());
	 }

         OutputStream out = item.getOutputStream(filename);
         fMapItem.setDestHashName(item.getHashName());
         return out;

      }
      catch (FcsException e) {
         // Only the message of the FcsException is kept.
         throw new IOException(e.getMessage());
      }
   } // getNextOutputStream

   /**
    * getMapItem
    *
    *
    * @return the map item at the given index, or null if the index is out of range
    */
   public FileMapItem getMapItem(int index) {
      FileMapItem item = null;

      // This does not move the cursor used by getNextOutputStream.
      if( index >= 0  && _fNameArrayList.size() > index)
         item = (FileMapItem)_fNameArrayList.get(index);

      return (item);

   }



} // public final class MCopyOutputStreamSource
