/*
 * Supplies icons for the upload UI by loading images from the classpath folder /images/.
 * getFileIcon maps a file name's extension through a static table to an image name and falls back
 * to a generic tile. All getters go through getIcon, which stores each loaded ImageIcon in a
 * static map keyed by image name, so repeated requests for the same image share one instance. The
 * class holds only static state and static methods.
 */
package com.calnera.fcs.applet;

import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class ImageCache {
	
	/**
	 * Keys are lowercase extensions without the dot, and values are image names under /images/.
	 * Several extensions map to the same name, for example jpg and jpeg, so they share one cached
	 * icon.
	 */
	final static HashMap _extensionToUrl;
	
	static {
		_extensionToUrl = new HashMap();
        _extensionToUrl.put("pdf", "iconTileAdobePDF.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("psd", "iconTileAdobeGeneric.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("ai", "iconTileAdobeGeneric.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        _extensionToUrl.put("bmp", "iconTileBMP.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("jpg", "iconTileJPEG.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        _extensionToUrl.put("jpeg", "iconTileJPEG.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("gif", "iconTileGIFPNG.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        _extensionToUrl.put("png", "iconTileGIFPNG.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("avi", "iconTileAVI.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("wmv", "iconTileWindowsMedia.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("mpg", "iconTileMPEG.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("xsn", "iconTileMSInfoPath.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("mde", "iconTileMSAccess.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        _extensionToUrl.put("xls", "iconTileMSExcel.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        _extensionToUrl.put("xlsx", "iconTileMSExcel.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        _extensionToUrl.put("ics", "iconTileiCalendar.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        _extensionToUrl.put("one", "iconTileMSOneNote.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("pps", "iconTileMSPowerPoint.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("ppt", "iconTileMSPowerPoint.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        _extensionToUrl.put("pptx", "iconTileMSPowerPoint.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("mpp", "iconTileMSProject.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("vsd", "iconTileMSVisio.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("rtf", "iconTileMSWordRTF.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("txt", "iconTileNotepad.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("doc", "iconTileMSWord.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        _extensionToUrl.put("docx", "iconTileMSWord.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("msg", "iconTileOutlookMessage.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		_extensionToUrl.put("zip", "iconTileZipFile.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        _extensionToUrl.put("htm", "iconTileHTML.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        _extensionToUrl.put("html", "iconTileHTML.gif"); //$NON-NLS-1$ //$NON-NLS-2$
	}
    
    /**
     * Keyed by image name, not by extension. Only successful loads are stored, so a missing image
     * is looked up again on every call.
     */
    static HashMap _imageIconCache = new HashMap();
	        	
	/**
	 * The extension is the text after the last dot, lowercased, so "Report.PDF" gives "pdf" and
	 * "a.tar.gz" gives "gz", which is not in the table and falls back to the generic tile. Null
	 * names, names without a dot, names ending in a dot and unknown extensions all get the generic
	 * tile.
	 */
	public static ImageIcon getFileIcon(String fileName) {
		String extension = null;
		String url = null;
		if (fileName != null) {
			int ndx = fileName.lastIndexOf('.');
			if (ndx != -1) {
                extension = fileName.substring(ndx + 1);
			}
		}		
		if (extension != null) {
			url = (String)_extensionToUrl.get(extension.toLowerCase());
		}
		if (url == null) {
			url = "iconTileGenericFile.gif"; //$NON-NLS-1$
		}
		return getIcon(url);
	}
	
	/**
	 * Each fixed-name getter returns the same shared ImageIcon instance after its first successful
	 * load.
	 */
	public static ImageIcon getDetailsIcon() {
		return getIcon("iconDetails.gif"); //$NON-NLS-1$
	}
	
	public static ImageIcon getHideDetailsIcon() {
        return getIcon("iconHideDetails.gif"); //$NON-NLS-1$
	}
    	
	public static ImageIcon getBrowseIcon() {
        return getIcon("iconBrowse.gif"); //$NON-NLS-1$
	}
    	
	public static ImageIcon getUploadCompleteIcon() {
        return getIcon("iconUploadComplete.gif"); //$NON-NLS-1$
	}
	
	public static ImageIcon getUploadInProgressIcon() {
        return getIcon("iconUploadInProgress.gif"); //$NON-NLS-1$
	}
	
	public static ImageIcon getUploadAbortedIcon() {
        return getIcon("iconUploadAborted.gif"); //$NON-NLS-1$
	}
		
	/**
	 * Returns an ImageIcon, or null if the path was invalid.
	 */
	private static ImageIcon getIcon(String name) {
        ImageIcon icon = null;
        // On a cache hit the stored icon is returned at once. On a miss, the leading slash makes
        // getResource resolve the path from the classpath root rather than from this class's
        // package.
        if ((icon = (ImageIcon)_imageIconCache.get(name)) == null) {
            URL imgURL = ImageCache.class.getResource("/images/" + name); //$NON-NLS-1$        	
            if (imgURL != null) {
            	icon = new ImageIcon(imgURL);
            	_imageIconCache.put(name, icon);
            } 
        }
        return icon;
    }		
}
