/*
 * Sorts log files by a timestamp read from each name, from a fixed offset up to the last four
 * characters. Names that parse sort after names that don't, and two unparseable names compare by
 * plain name.
 */
package com.calnera.fcs.probe;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

class LogFileComparator implements Comparator<File> {
    int beginIndex;
    SimpleDateFormat dateFormat;
    public LogFileComparator(int beginIndex) {
        this.beginIndex = beginIndex;
        String separator = ":";
        dateFormat = new SimpleDateFormat("_MM_dd_yyyy_HH"+separator+"mm"+separator+"ss");
    }
    @Override
    public synchronized int compare(File o1, File o2) {
        Date d1 = parseOrNull(o1);
        Date d2 = parseOrNull(o2);
        if (d1 != null && d2 != null) {
            return d1.compareTo(d2);
        }
        if (d1 != null || d2 != null) {
            return d1 != null ? 1 : -1;
        }
        return o1.getName().compareTo(o2.getName());
    }

    private Date parseOrNull(File f) {
        String name = f.getName();
        // A name shorter than beginIndex plus four throws here.
        String s = name.substring(beginIndex, name.length()-4);
        if (File.separatorChar == '\\') {
            // On backslash-separator systems, encoded colons are turned back into colons so the
            // pattern can match.
            s = s.replaceAll("\\%3A", ":");
        }
        try {
            return dateFormat.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
