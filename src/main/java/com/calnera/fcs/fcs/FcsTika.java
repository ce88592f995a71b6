/*
 * Loads one shared Tika MIME type registry when the class initialises, from Tika's bundled
 * definitions plus an optional extra file, and returns that same instance to every caller.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.Logger;

import java.net.URL;
import java.util.Arrays;

import org.apache.tika.mime.MimeTypes;
import org.apache.tika.mime.MimeTypesFactory;

public class FcsTika
{
    private static MimeTypes mimetypes;

    static
    {
        URL tika = FcsMultipartRequest.class.getClassLoader().getResource("org/apache/tika/mime/tika-mimetypes.xml");
        URL ds = FcsMultipartRequest.class.getClassLoader().getResource("com/ds/tika/mime/ds-mimetypes.xml");
        MimeTypes types = null;
        // The extra file is used only when found, and is listed after Tika's own.
        URL[] resources = (ds != null)?new URL[]{tika,ds}:new URL[]{tika};
        
        Logger.log("Loading Tika configurations " + Arrays.toString(resources), 2);
        try
        {
            mimetypes = MimeTypesFactory.create(resources);
        }
        catch(Exception e)
        {
            // Failure here makes class initialisation itself fail.
            throw new RuntimeException("Unable to load Tika configurations", e);
        }
    }

    public static MimeTypes getMimeTypes()
    {
        return mimetypes;
    }

}
