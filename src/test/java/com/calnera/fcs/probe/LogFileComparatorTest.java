/*
 * Builds four log file names of one date with their hours out of order, sorts them with a
 * LogFileComparator given the prefix length, and checks that they come back in hour order from 00
 * to 13.
 */
package com.calnera.fcs.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class LogFileComparatorTest {

	@Test
	public void runsOfOneDaySortByTheHourOfTheDay() {
		String prefix = "DBtoFSCheck_STORE";
		List<File> logs = new ArrayList<File>();
		for (String hour : new String[] { "13", "12", "01", "00" })
			logs.add(new File(prefix + "_03_04_2026_" + hour + ":30:00.txt"));
		logs.sort(new LogFileComparator(prefix.length()));
		List<String> names = new ArrayList<String>();
		for (File log : logs)
			names.add(log.getName().substring(prefix.length() + 12, prefix.length() + 14));
		assertEquals(List.of("00", "01", "12", "13"), names);
	}
}
