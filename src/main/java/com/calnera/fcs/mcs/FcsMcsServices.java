/*
 * Finds the LF root working and staging directories, and their prefix, for a store or for the
 * location the server prefers for it. getPreferedLocation asks the server which location to use.
 * getStoreLocProperty and getStoreLocPrefix then read from the store when the location equals the
 * store name, and from the location otherwise. The list overload adds replication status and each
 * file's captured path, from which getPrefixFromCapturedFilePath derives a per-file prefix. Both
 * getLFRootDirectories forms log any failure and rethrow it as a MatrixException.
 */
package com.calnera.fcs.mcs;

import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.copy.MxXMLUtils;
import org.jdom.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.LFRootDirWrapper;
import matrix.util.MatrixException;

public class FcsMcsServices extends McsBase {

    /**
     * Property names read from the store or location; getStoreLocProperty wraps each one as
     * property[name].value.
     */
    public static final String unixLFRootWorkingDir_KeyName   = "unixLFRootWorkingDir";
    public static final String unixLFRootStagingDir_KeyName   = "unixLFRootStagingDir";
    public static final String windowsLFRootWorkingDir_KeyName = "windowsLFRootWorkingDir";
    public static final String windowsLFRootStagingDir_KeyName = "windowsLFRootStagingDir";

    /**
     * Put in front of the MQL command when a file name holds '#', which is backslash-escaped in
     * the select.
     */
    private static final String _escape = "escape";
    private static final String _empty  = "";

    public static LFRootDirWrapper getLFRootDirectories(
            Context context,
            String storelocationName
    ) throws MatrixException {
        // Same lookup, with the store or location prefix applied.
        return getLFRootDirectories(context, storelocationName, true);
    }


    public static LFRootDirWrapper getLFRootDirectories(
            Context context,
            String storelocationName,
            boolean withPrefix
    ) throws MatrixException {
        String          location    = null;
        LFRootDirWrapper lfRootW     = null;
        String          unixWorkingDir   = null;
        String          unixStagingDir   = null;
        String          winWorkingDir    = null;
        String          winStagingDir    = null;

        try {

            // location is still null here, so no override is sent and the server's choice is used.
            location = getPreferedLocation(context, storelocationName,location);
            String prefix = null;

            if (withPrefix){
                // The prefix is read only when requested. It is applied only if FcsResources.isNull
                // rejects it.
                prefix=getStoreLocPrefix(context,storelocationName,location);
            }

            unixWorkingDir = getStoreLocProperty(context,storelocationName,location,unixLFRootWorkingDir_KeyName);
            unixStagingDir = getStoreLocProperty(context,storelocationName,location,unixLFRootStagingDir_KeyName);
            winWorkingDir  = getStoreLocProperty(context,storelocationName,location,windowsLFRootWorkingDir_KeyName);
            winStagingDir  = getStoreLocProperty(context,storelocationName,location,windowsLFRootStagingDir_KeyName);
            // Each directory is the raw MQL dump text for its property.
            lfRootW = new LFRootDirWrapper(unixWorkingDir,unixStagingDir,winWorkingDir,winStagingDir);

            if (withPrefix && ! FcsResources.isNull(prefix)){
                lfRootW.setPrefix(prefix);
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
            Logger.log(ex);
            if (ex instanceof MatrixException) {
                throw (MatrixException) ex;
            } else {
                throw new MatrixException(ex.getMessage());
            }
        }
        return(lfRootW);
    }

    /**
     * Returns an empty list when no location is resolved. Otherwise each bop adds one entry from
     * the replication pair of its own file, or one entry when there is no pair list.
     */
    public static ArrayList <LFRootDirWrapper> getLFRootDirectories(
            Context context,
            String storelocationName,
            ArrayList <BusinessObjectProxy> bops
    ) throws MatrixException {
        ArrayList <LFRootDirWrapper> resultList = new ArrayList <LFRootDirWrapper>();
        String                      location      = null;
        LFRootDirWrapper            lfRootW       = null;
        List                        replPairs = null;
        String                      path              = null;
        String                      prefix            = null;
        LFRootDirWrapper lfRootW2           = null;


        try {

            // The location is resolved again inside the call below; neither call passes an
            // override.
            location = getPreferedLocation(context, storelocationName,location);
            lfRootW = getLFRootDirectories(context, storelocationName, true);
            // lfRootW keeps the store or location prefix. lfRootW2 is a prefix-free template that
            // each per-file entry is cloned from.
            lfRootW2 = lfRootW.cloneWithoutPrefix();

            if (! FcsResources.isNull(location)) {
                Map replicationStatus = Checkout.getReplicationStatus(context, bops);
                if (null != replicationStatus){
                    // The replication status maps each location to its list of BopInOutPair
                    // entries. replPairs stays null when there is no status or no entry for this
                    // location.
                    replPairs = (List) replicationStatus.get(location);
                }
                BusinessObjectProxy bop;
                for (int i = 0; i < bops.size(); i++) {
                    bop = bops.get(i);
                    if (null != replPairs) {
                        // A bop matches a pair when the OIDs are equal and the format and file
                        // name are each equal or both null. A bop with no matching pair adds
                        // nothing, and one that matches several pairs adds one entry per match, so
                        // the list need not be as long as bops.
                        for (int j = 0; j < replPairs.size(); j++) {
                            BusinessObjectProxy.BopInOutPair pair = (BusinessObjectProxy.BopInOutPair) replPairs.get(j);
                            if (bop.getOID().equals(pair.getCopyBop().getOID()) && Objects.equals(bop.getFormat(), pair.getCopyBop().getFormat()) && Objects.equals(bop.getFileName(), pair.getCopyBop().getFileName())) {
                                // A file not yet replicated at the location gets a prefix from its
                                // own captured path there. A replicated file gets lfRootW with the
                                // store prefix, and the same instance is added each time.
                                if (! pair.getCopyBop().isReplicated()) {
                                    path = getCapturedFilePath(context, storelocationName, location, bop);
                                    prefix = getPrefixFromCapturedFilePath(path);
                                    // A fresh clone for each entry keeps one file's prefix from
                                    // leaking into another; when the derived prefix is empty the
                                    // entry keeps no prefix.
                                    LFRootDirWrapper tempLfRoot = lfRootW2.cloneWithoutPrefix();
                                    if (! FcsResources.isNull(prefix)) {
                                        tempLfRoot.setPrefix(prefix);
                                    }
                                    resultList.add( tempLfRoot );
                                }
                                else{
                                    resultList.add(lfRootW);
                                }
                            }
                        }
                    }
                    else {
                        // With no pair list, every bop is handled as unreplicated and adds exactly
                        // one entry.
                        path = getCapturedFilePath(context, storelocationName, location, bop);
                        prefix = getPrefixFromCapturedFilePath(path);
                        LFRootDirWrapper tempLfRoot = lfRootW2.cloneWithoutPrefix();
                        if (! FcsResources.isNull(prefix)){
                            tempLfRoot.setPrefix(prefix);
                        }
                       resultList.add(tempLfRoot);
                    }
                }
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
            Logger.log(ex);
            if (ex instanceof MatrixException) {
                throw (MatrixException) ex;
            } else {
                throw new MatrixException(ex.getMessage());
            }
        }
        return(resultList);
    }

    public static String getStoreLocProperty(
            Context context,
            String storelocationName,
            String location,
            String propertyName
    ) throws MatrixException{
        String    result;
        String    slName;
        String    select;
        String    query;

        // For store S1 and location S1 the query is print store $1 select $2 dump $3 with $1 = S1.
        // For location L1 it becomes print location with $1 = L1. storelocationName must not be
        // null.
        if (storelocationName.equals(location)) {
            query = "print store ";
            slName = storelocationName;
        } else {
            query = "print location ";
            slName = location;
        }

        query += "$1 select $2 dump $3";
        // For unixLFRootWorkingDir this selects property[unixLFRootWorkingDir].value, dumped with
        // | as the separator.
        select = "property[" + propertyName + "].value";
        result = CommonFunctions.mql(context,query, slName,select,"|");
        return(result);
    }

    public static String getStoreLocPrefix(Context context,
            String storelocationName,
                                           String location
    ) throws MatrixException{
        String result;
        String slName;
        String query;

        if (storelocationName.equals(location)) {
            query = "print store ";
            slName = storelocationName;
        } else {
            query = "print location ";
            slName = location;
        }
        // Chooses store or location the same way as getStoreLocProperty; only the select is fixed
        // to prefix.
        query += "$1 select prefix dump $2";
        result = CommonFunctions.mql(context,query, slName, "|");
        return(result);
    }


    public static String getCapturedFilePath(
            Context context,
            String storelocationName,
            String location,
            BusinessObjectProxy bop
    ) throws MatrixException{
        String result;
        String pre = _empty;
        String fileName = bop.getFileName();
        // A name such as a#b.txt becomes a\#b.txt and the command starts with escape. Other names
        // use the plain command with a leading space.
        if (fileName.indexOf("#") >= 0){
            pre = _escape;
            fileName = fileName.replace("#","\\#");
        }
        String query = pre + " print bus $1 select $2 dump $3";
        // For format F1, file a.txt and location L1 this selects
        // format[F1].file[a.txt].locationfile[L1], which is the file's path at that location.
        String select =
                "format[" + bop.getFormat() + "]" +
                        ".file[" + fileName + "]" +
                        ".locationfile[" + location + "]";
        result = CommonFunctions.mql(context, query, bop.getOID(), select, "|");
        return(result);
    }

     /**
      * Climbs three directories above the file. For /root/tenant_x/aa/bb/f.txt that reaches
      * /root/tenant_x, whose name starts with tenant_, so the prefix is its parent /root. For
      * /root/store/aa/bb/f.txt it reaches /root/store, which is the prefix itself. A path rejected
      * by FcsResources.isNull gives an empty string.
      */
     public static String getPrefixFromCapturedFilePath(String capturedFilePath) throws MatrixException{
        String prefix = _empty;
         File filePath;
         File tempFile;
         File prefixFile;
         String fileName;

         if (! FcsResources.isNull(capturedFilePath)) {
             filePath = new File(capturedFilePath);
             if (null != filePath) {
                 tempFile = filePath.getParentFile();
                 tempFile = tempFile.getParentFile();
                 tempFile = tempFile.getParentFile();
                 if (null != tempFile) {
                     fileName = tempFile.getName();
                     if (! FcsResources.isNull(fileName)) {
                         if (fileName.startsWith("tenant_")) {
                            prefixFile = tempFile.getParentFile();
                            if (null != prefixFile) {
                                prefix = prefixFile.getPath();
                            }
                         } else {
                            if (null != tempFile.getPath()) {
                                prefix = tempFile.getPath();
                            }
                         }
                     }
                 }
             }
         }
        return prefix;
     }

    /**
     * Sends the store name and override as an XML element to processGetPreferredLocation on the
     * common functions class, and returns the location name it answers with.
     */
    public static String getPreferedLocation(
        Context context,
        String storeName,
        String locationOverride
    ) throws Exception{
        Element root= new Element("processGetPreferredLocation");
        MxXMLUtils.setElementValue(root,STORE,storeName);
        MxXMLUtils.setElementValue(root, LOCATION_OVERRIDE, locationOverride);
        return serverInvoke(context,"processGetPreferredLocation",root, String.class, COMMON_FUNCTIONS);
    }

}
