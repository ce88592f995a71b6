package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.fcs.FcsTestServer;
import com.calnera.fcs.fcs.probe.ProbeCentral;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

public class JmxTest {

	@Test
	public void beansAreRegisteredAtStartAndReadable() throws Exception {
		FcsTestServer.url();
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		Set<ObjectName> status = mbs.queryNames(new ObjectName("*:name=" + ProbeCentral.MBEAN_STATUS), null);
		Set<ObjectName> metric = mbs.queryNames(new ObjectName("*:name=" + ProbeCentral.MBEAN_USAGE), null);
		assertEquals(1, status.size());
		assertEquals(1, metric.size());
		assertEquals("", mbs.getAttribute(status.iterator().next(), "Status"));
		assertTrue((Long) mbs.getAttribute(metric.iterator().next(), "NbRequest") >= 0);
	}
}
