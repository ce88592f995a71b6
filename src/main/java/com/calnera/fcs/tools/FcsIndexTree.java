/*
 * Holds an index XML (store or subindex, dir and file elements) as an in-memory tree built by a
 * SAX handler, then uses it to look up file sizes by path and to write an updated index. The
 * update compares each directory's modification time on disk with the subindex creation time:
 * unchanged directories are written from the stored tree, changed ones are listed again from disk.
 * Names are kept as UTF-8 byte arrays and compared with Arrays.equals. Parsing must finish before
 * the lookup and delta methods run, since they rely on getRoot and the recorded age.
 */
package com.calnera.fcs.tools;

import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.fcs.ItemTree;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FcsIndexTree {

    /**
     * Left null for nodes built with the size constructor (files); isLeaf relies on this, while
     * directory nodes always get a list.
     */
    protected List<FcsIndexTree> children;
    private byte[] name;
    private long size;

    public FcsIndexTree(byte[] name) {
        children = new ArrayList<>();
        this.name = name;
    }

    public FcsIndexTree(byte[] name, long size) {
        this.name = name;
        this.size = size;
    }

    public void addChild(FcsIndexTree smdt) {
        children.add(smdt);
    }

    /**
     * Returns null for an index past the end; a negative index still reaches ArrayList.get and
     * throws.
     */
    public FcsIndexTree getChild(int i) {
        if (i < this.children.size()) {
            return children.get(i);
        } else {
            return null;
        }
    }

    public long getSize() {
        return this.size;
    }

    public boolean isLeaf() {
        return this.children == null;
    }

    public static class FcsIndexTreeHandler extends DefaultHandler {
        private FcsIndexTree root = null;
        private LinkedList<FcsIndexTree> parents = new LinkedList<FcsIndexTree>();


        public FcsIndexTree getRoot() {
            return this.root;
        }

        private long age;
        /**
         * Length of one age unit in milliseconds, read from "ematrix.fcs.indexGenAge" with a
         * default of 86,400,000 (one day).
         */
        private long dayMillis = FcsResources.get("ematrix.fcs.indexGenAge", 24L * 60 * 60 * 1000);

        public boolean tooOld;

        /**
         * A store index is too old after 6 units, a subindex after 15. Example with the default
         * unit: a subindex created 16 days ago sets tooOld to true. Only the store branch sets
         * tooOld back to false.
         */
        public void isUpToDateIndex(long date, boolean isSubindex) {
            if (isSubindex) {
                if (System.currentTimeMillis() - date > 15 * dayMillis) {
                    tooOld = true;
                }
            } else if (System.currentTimeMillis() - date > 6 * dayMillis) {
                tooOld = true;
            } else {
                tooOld = false;
            }
        }


        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            FcsIndexTree smdt = null;
            // The store element becomes a root with a null name; its timestamp attribute must
            // parse as a long or a NumberFormatException is thrown.
            if (qName == "store") {
                FcsIndexTree node = new FcsIndexTree(null);
                root = node;
                isUpToDateIndex(Long.parseLong(atts.getValue("timestamp")), false);
                parents.add(node);
            } else if (qName == "subindex") {
                smdt = new FcsIndexTree(atts.getValue("name").getBytes(StandardCharsets.UTF_8));
                root = smdt;
                age = Long.parseLong(atts.getValue("creation"));
                isUpToDateIndex(age, true);
                parents.add(smdt);
            } else if (qName == "dir" && tooOld == false) {
                smdt = new FcsIndexTree(atts.getValue("name").getBytes(StandardCharsets.UTF_8));
                this.parents.getLast().addChild(smdt);
                parents.add(smdt);
            } else if (qName == "file" && tooOld == false) {
                smdt = new FcsIndexTree(atts.getValue("name").getBytes(StandardCharsets.UTF_8), Long.parseLong(atts.getValue("size")));
                this.parents.getLast().addChild(smdt);
            }

        }

        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // Pops only for dir, matching the push in startElement; the store or subindex node
            // stays at the bottom of the stack.
            if (qName == "dir" && tooOld == false) {
                parents.removeLast();
            }

        }

        public void characters(char[] ch, int start, int length) throws SAXException {
        }


        /**
         * Descends from tree through pathTab starting at i, following the first child whose name
         * matches each component, and at the last component returns the size of a matching leaf
         * child, or -1 when any step fails. Example: {"a","b.txt"} with i 0 goes to child "a",
         * then returns the size of its leaf "b.txt".
         */
        public long isFound(FcsIndexTree tree, String[] pathTab, int i) throws Exception {
            byte[] fileName = pathTab[pathTab.length - 1].getBytes(StandardCharsets.UTF_8);
            if (i == pathTab.length - 1) {
                for (FcsIndexTree child : tree.children) {
                    if (Arrays.equals(fileName, child.name) && child.isLeaf()) {
                        return child.getSize();
                    }
                }
            } else {
                for (FcsIndexTree child : tree.children) {
                    if (Arrays.equals((pathTab[i].getBytes(StandardCharsets.UTF_8)), child.name)) {
                        return isFound(child, pathTab, i + 1);
                    }
                }
            }
            return -1;
        }

        /**
         * Unlike isFound, compares pathTab[i] with the node itself, so pathTab[0] must equal the
         * root's name. A node with an empty name is returned as the not-found marker. Example:
         * {"idx","d1"} matches root "idx", then returns child "d1".
         */
        public FcsIndexTree searchNode(FcsIndexTree tree, String[] pathTab, int i) {
            byte[] name = pathTab[pathTab.length - 1].getBytes(StandardCharsets.UTF_8);
            FcsIndexTree answer = new FcsIndexTree(new byte[]{});
            if (i == pathTab.length - 1) {
                if (Arrays.equals(name, tree.name)) {
                    answer = tree;
                }
            } else {
                if (Arrays.equals(pathTab[i].getBytes(), tree.name)) {
                    for (FcsIndexTree child : tree.children) {
                        answer = searchNode(child, pathTab, i + 1);
                        if (answer.name.length != 0) {
                            return answer;
                        }
                    }
                }
            }
            return answer;
        }

        /**
         * Writes index XML for the directory at currentPath, and nothing if it does not exist. A
         * node with an empty name is first located in the tree by splitting path on the platform
         * separator; if still not found, the directory is listed in full by fig.listFileDir.
         */
        public void deltaListFile(String currentPath, String path, Writer writer, FcsIndexGen fig, FcsIndexTree node, boolean firstIterRec, boolean letsmod) throws Exception {
            File file = new File(currentPath);
            if (file.exists()) {
                BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                if (node.name.length == 0) {
                    String[] pathTab;
                    if (File.separator.equals("/")) {
                        pathTab = path.split("/");
                        node = searchNode(this.getRoot(), pathTab, 0);
                    } else {
                        pathTab = path.split("\\\\");
                        node = searchNode(this.getRoot(), pathTab, 0);
                    }
                    Logger.log("NODE FOUND   :" + new String(node.name), 1);
                } else {
                    Logger.log("NODE GIVEN   :" + new String(node.name), 1);
                }
                if (node.name.length != 0) {
                    Logger.log("NODE MODE FOR DIR :" + file.getPath(), 1);
                    // Only the top-level call can pass firstIterRec as true. It lists disk entries
                    // in name order, skips names fig.isPrefix accepts and recurses with an empty
                    // node so that each subdirectory is looked up by path.
                    if (firstIterRec && attrs.lastModifiedTime().toMillis() >= age) {
                        File[] filesList = file.listFiles();
                        if (filesList != null) {
                            Arrays.sort(filesList, new ItemTree.FileNameComparator());
                            for (File f : filesList) {
                                String abPath = f.getPath();
                                String fName = f.getName();
                                if (!fig.isPrefix(fName)) {
                                    if (f.isDirectory()) {
                                        writer.write("<dir name=\"" + FcsIndexGen.escapeAttr(fName) + "\">\n");
                                        String subpath2 = path + File.separator + fName;
                                        Logger.log("   CALL 1   : path " + abPath + " ; subpath " + subpath2 + " ; node name empty", 1);
                                        deltaListFile(abPath, subpath2, writer, fig, new FcsIndexTree(new byte[0]), false, true);
                                        writer.write("</dir>\n");
                                    } else {
                                        writeFile(f, writer);
                                    }
                                }
                            }
                        }

                    } else if (attrs.lastModifiedTime().toMillis() < age) {
                        for (FcsIndexTree f : node.children) {
                            String fName = new String(f.name);
                            File son = new File(currentPath, fName);
                            BasicFileAttributes attrsSon = Files.readAttributes(son.toPath(), BasicFileAttributes.class);
                            if (attrsSon.isDirectory()) {
                                // An unchanged subdirectory reuses its stored node; a changed one
                                // goes to deltaModDir with letsmod false, so it writes its own dir
                                // tag.
                                if (attrsSon.lastModifiedTime().toMillis() < age) {
                                    writer.write("<dir name=\"" + FcsIndexGen.escapeAttr(son.getName()) + "\">\n");
                                    String subpath = path + File.separator + fName;
                                    Logger.log("   CALL 2   : path " + son.getPath() + " ; subpath " + subpath + " ; node name " + new String(f.name), 1);
                                    deltaListFile(son.getPath(), subpath, writer, fig, f, false, false);
                                    writer.write("</dir>\n");
                                } else {
                                    deltaModDir(son, path, writer, fig, false);
                                }
                            } else {
                                writeFile(son, writer);
                            }
                        }
                    } else {
                        // letsmod is true when the caller has already written the enclosing dir
                        // tag, so deltaModDir must not write another.
                        deltaModDir(file, path, writer, fig, letsmod);
                    }
                } else {
                    Logger.log("LIST MODE FOR DIR :" + file.getPath(), 1);
                    fig.listFileDir(file.getPath(), writer);
                }
            }
        }


        /**
         * Re-lists a changed directory from disk in name order. Unchanged subdirectories go back
         * through deltaListFile with an empty node, so they are looked up in the tree by path;
         * changed ones are listed in full by fig.
         */
        public void deltaModDir(File file, String path, Writer writer, FcsIndexGen fig, boolean letsmod) throws Exception {
            Logger.log("DIR MOD:" + file.getPath(), 1);
            File[] filesList = file.listFiles();
            if (!letsmod) writer.write("<dir name=\"" + FcsIndexGen.escapeAttr(file.getName()) + "\">\n");
            if (filesList != null) {
                Arrays.sort(filesList, new ItemTree.FileNameComparator());
                for (File f : filesList) {
                    BasicFileAttributes attrs2 = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                    String abPath = f.getPath();
                    String fName = f.getName();
                    if (attrs2.isDirectory()) {
                        if (attrs2.lastModifiedTime().toMillis() < age) {
                            writer.write("<dir name=\"" + FcsIndexGen.escapeAttr(fName) + "\">\n");
                            // path belongs to file's parent, so both names are appended. Example
                            // with "/" as separator: path "idx/a", file "b", child "c" gives
                            // "idx/a/b/c".
                            String subpath2 = path + File.separator + file.getName() + File.separator + fName;
                            Logger.log("   CALL 3  : path " + abPath + " ; subpath " + subpath2 + " ; node name empty", 1);
                            deltaListFile(abPath, subpath2, writer, fig, new FcsIndexTree(new byte[0]), false, false);
                            writer.write("</dir>\n");
                        } else {
                            Logger.log("LIST MODE FOR DIR :" + abPath, 1);
                            writer.write("<dir name=\"" + FcsIndexGen.escapeAttr(fName) + "\">\n");
                            fig.listFileDir(abPath, writer);
                            writer.write("</dir>\n");
                        }
                    } else {
                        writeFile(f, writer);
                    }
                }
            }
            if (!letsmod) writer.write("</dir>\n");
        }

        /**
         * Writes a self-closing file element with the escaped name, size in bytes and modification
         * time in milliseconds; a missing file writes nothing.
         */
        public static void writeFile(File file, Writer writer) throws IOException {
            if (file.exists()) {
                BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                writer.write("<file name=\"" + FcsIndexGen.escapeAttr(file.getName()) + "\" ");
                writer.write("size=\"" + attrs.size() + "\" ");
                writer.write("date=\"" + attrs.lastModifiedTime().toMillis() + "\" />\n");
            }
        }
    }
}
