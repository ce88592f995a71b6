package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Class for Item Tree operations when Item are file and not stored in the fcs.
 */
public class ItemTreeFileProtocol extends ItemTree implements ItemTreeItf {
    File file;
    File[] children = null;
    int index = 0;

    ItemTreeFileProtocol currentChild = null;

    private FcsContext context = null;
    private Location loc = null;


    /**
     * @param f the "root" of the files
     */
    public ItemTreeFileProtocol(FcsContext fcsContext, Location loc, File f) {
        context = fcsContext;
        this.loc = loc;
        file = f;

        // listFiles gives null for a plain file, which makes this node a leaf that yields itself
        // once.
        children = f.listFiles();

        if (children != null) {
            if (children.length > index) {
                // sort the files in order to have them the same
                // on linux, mac and windows
                Arrays.sort(children, new FileNameComparator());

                // index now points at the next unvisited child.
                currentChild = new ItemTreeFileProtocol(fcsContext, loc, children[index++]);
            } else {
                // An empty directory yields nothing.
                index = -1;
            }
        }
    }

    /**
     * Constructor that starts the traversal at the files popped from the list,
     * one per level.
     *
     * @param f root directory where all fcs path are reflective
     */
    public ItemTreeFileProtocol(FcsContext fcsContext, Location loc, File f, LinkedList<File> childrengtree) {
        context = fcsContext;
        this.loc = loc;
        file = f;

        children = f.listFiles();
        if (children != null) {
            if (children.length > index) {
                Arrays.sort(children, new FileNameComparator());

                // Each level consumes one element, so the list needs one entry per directory level
                // down to the resume point.
                File elem = childrengtree.pop();
                // binarySearch needs the same comparator as the sort. A miss leaves index negative
                // and no current child, so this level yields nothing.
                index = Arrays.binarySearch(children, elem, new FileNameComparator());
                if (index >= 0) {
                    // The popped entry itself is part of the traversal.
                    currentChild = new ItemTreeFileProtocol(fcsContext, loc, children[index++], childrengtree);
                }
            }
        }
    }

    /**
     * @return the next File node in the current branch, with no reference to
     * empty directories
     */
    public File getNext() {

        File result = null;

        // leaf node (does not get descended)
        if (currentChild == null) {
            if (index == 0) {
                result = file;
                index = -1;
            } else {
                return null;
            }
        } else {

            result = currentChild.getNext();
            // children is non-null whenever currentChild is set.
            while (null == result && index < children.length) {
                currentChild = new ItemTreeFileProtocol(context, loc, children[index++]);
                result = currentChild.getNext();
            }
        }
        return result;
    }

    /**
     * @return the next Item node in the current branch.
     */
    @Override
    public Item getNextItem() throws FcsException {
        File result = null;
        Item resultItem = null;

        // leaf node (does not get descended)
        if (currentChild == null) {
            if (index == 0) {
                result = file;
                index = -1;
            } else {
                return null;
            }

            String fcsPath = stripRootPath(result, loc.getPath());
            if (!FcsResources.isNull(fcsPath)) {
                resultItem = Item.getItem(loc, fcsPath, context, null, result.length());
            }
        } else {
            result = currentChild.getNext();
            while (null == result && index < children.length) {
                currentChild = new ItemTreeFileProtocol(context, loc, children[index++]);
                result = currentChild.getNext();
            }

            // At the end of the traversal result is null, which gives a null path and so a null
            // item. Otherwise the relative path becomes the hash name and the file length becomes
            // the size.
            String fcsPath = stripRootPath(result, loc.getPath());
            if (!FcsResources.isNull(fcsPath)) {
                resultItem = Item.getItem(loc, fcsPath, context, null, result.length());
            }
        }

        return resultItem;
    }

}
