/*
 * Lists files under a storage path for a job ticket, one page at a time, and returns them in a
 * receipt. Only the first ListStorageData request is used. The walk starts at path/prefix, or at a
 * position rebuilt from nextEntry. It skips files that are missing, have no modification time, or
 * are younger than age milliseconds. At most targetSize entries are added. The next file is
 * returned as the resume point, or an empty string once the tree is exhausted.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FileTree;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.ListStorageData;
import com.calnera.fcs.common.LsStorageResponse;
import com.calnera.fcs.common.StorageEntryResponse;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListStorage implements Dispatche {
    /**
     * Any failure becomes an FcsException; without a ListStorageData request the receipt carries
     * no response.
     */
    public static JobReceipt listStorageInternal(FcsContext context, String jt) throws FcsException {
        try {
            JobTicket rootTicket = new JobTicket(jt, context);
            JobReceipt rootReceipt = new JobReceipt(rootTicket, context);
            
            Iterator i = rootTicket.getRequests (ListStorageData.class).iterator();
            if(i.hasNext()) {
                ListStorageData lsd = (ListStorageData)i.next();
                
                String nextEntry = lsd.getNextEntry ();
                String prefix = lsd.getPrefix();
                long targetSize = lsd.getTargetSize ();
                long age = lsd.getAge();
                File root = new File (lsd.getPath ());
                LsStorageResponse lsr = new LsStorageResponse (lsd);
                long now = System.currentTimeMillis ();
                long count = 0;
                
                File rootP = new File (root, prefix);
                
                FileTree tree;
                
                if(nextEntry.length() == 0) {
                    tree = new FileTree (rootP);
                } else {
                    File n = new File (root, nextEntry);
                    LinkedList l2 = new LinkedList ();
                    
                    // Stacks the chain from nextEntry up to the prefix directory, outermost at the
                    // head: prefix "a" and nextEntry "a/b/c" give [a/b, a/b/c]. nextEntry must lie
                    // under root/prefix, or the climb passes the filesystem root and fails.
                    while(!n.equals(rootP)) {
                        l2.push (n);
                        n = n.getParentFile ();
                    }
                    tree = new FileTree (rootP, l2);
                }			
                
                File f = null, n;
                // Only added entries count, so skipped files don't use up the page.
                while((targetSize > count) && (null != (n = tree.getNext()))) {
                    f = n;
                    
                    if(!f.exists() || f.lastModified () == 0) {
                        continue;
                    }
                    
                    if(now - f.lastModified ()  < age) {
                        continue;
                    }
                    
                    lsr.addEntry (new StorageEntryResponse (
                            cleanPath(f, root)).getRoot ());
                    
                    ++count;
                }
                
                // Fetched but not listed, so returning it as nextEntry lets the next call start
                // there.
                n = tree.getNext();
                
                if(null == n) {
                    lsr.setNextEntry ("");
                } else {
                    lsr.setNextEntry (cleanPath(n, root));
                }
                
                rootReceipt.addResponse (lsr);
            }
            
            return rootReceipt;
        } catch (Exception e) {
            throw new FcsException (e);
        }
        
    }
    
    public JobReceipt doIt (FcsServlet fcss, String servletPath, 
            FcsContext context, HttpServletRequest req, 
            HttpServletResponse resp) throws FcsException {
        // failurePage defaults to empty; jobTicket has no default, so a missing parameter passes
        // null.
        context.setErrorPage (FcsServlet.getParam (req, "failurePage", ""));
        return listStorageInternal(context, FcsServlet.getParam (req, "jobTicket", null));
    }
    
    /**
     * Strips the root prefix, turns backslashes into slashes and drops one leading slash: root
     * /data and file /data/x/y.bin give x/y.bin. Assumes f lies under root.
     */
    private static String cleanPath (File f, File root) {
        String path = f.getAbsolutePath ();
        path = path.substring (root.getAbsolutePath ().length ());
        path = path.replace ('\\', '/');
        
        if(path.startsWith ("/")) {
            path = path.substring (1);
        }
        
        return path;
    }
}
