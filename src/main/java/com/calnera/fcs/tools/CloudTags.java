package com.calnera.fcs.tools;

import com.calnera.client.fcs.Tags;
import com.calnera.fcs.common.FcsResources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface CloudTags extends Tags {

    /**
     * This function calls getPrefixList with a predefined file name(FCSCurrentEBSPrefix.txt)
     * @param volume
     * @return
     * @throws IOException
     */
     static List<String> getPrefixList(String volume) throws IOException {
        // Uses the default file name under the volume.
        return getPrefixList(volume, "FCSCurrentEBSPrefix.txt");
    }


    /**
     * Reads the comma separated prefixes from volume/fileName.
     *
     * @param volume
     * @param fileName
     * @return the prefixes, an empty list if the volume is null or the file does not exist
     * @throws IOException
     */
    static List<String> getPrefixList(String volume, String fileName) throws IOException {
        List<String> prefixList = new ArrayList<String>();
        if (volume == null)
            return prefixList;

        File prefix = new File(volume, fileName);
        if (prefix.exists()) {
            // Limit -1 keeps trailing empty fields, so "a,b," gives three entries and an empty
            // file gives one empty entry. Entries are not trimmed, so a trailing newline stays in
            // the last one.
            String[] prefixArray = (new String(FcsResources.readFile(prefix.getAbsolutePath()))).split(",", -1);
            for (String aPrefix : prefixArray) {
                prefixList.add(aPrefix);
            }
        }

        return prefixList;
    }

}
