package com.calnera.fcs.fcs;

import java.io.File;
import java.util.Comparator;

/**
 * Class for Item Tree operations.
 */
public class ItemTree {

    /**
     * Stripe the rootpath prefix to a file and retun a Fcs representation for it.
     *
     * @param f
     * @param root
     * @return stripped fcs path
     */
    public static String stripRootPath( File f, String root ) {
        String fcsPath = null;
        if( (null != f) && (null != root) ) {
            File rootFile = new File( root );
            // Assumes f lies under root and drops as many characters as root's path has, e.g. root
            // /data and file /data/ab/cd give ab/cd.
            fcsPath = f.getPath().substring( rootFile.getPath().length());
            fcsPath = fcsPath.replace( '\\', '/' );

            if( fcsPath.startsWith( "/" ) ) {
                fcsPath = fcsPath.substring( 1 );
            }
        }

        return fcsPath;
    }

    /**
     * Comparator for file name to match the same order on all
     * platforms.
     */
    public static class FileNameComparator implements Comparator<File> {
        @Override
        public int compare( File f1, File f2 ) {
            // Plain String order on absolute paths, unlike File.compareTo, which is
            // case-insensitive on Windows.
            return f1.getAbsolutePath().compareTo( f2.getAbsolutePath() );
        }
    }
}
