/*
 * Starts a server on port 7024 with keys in a new temp directory and no extra settings, then finds
 * the status and usage MBeans on the platform MBean server and reads their attributes.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnera.fcs.FcsTestServer;
import com.calnera.fcs.fcs.probe.ProbeCentral;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

public class JmxTest {

	@Test
	public void beansAreRegisteredAtStartAndReadable() throws Exception {
		// Reading Status runs the self-test, which checks a file in and out of the server at port
		// 7024 for each storage config.
		FcsTestServer.keys(Files.createTempDirectory("fcsjmx"), Map.of());
		FcsTestServer.start(7024);
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// The wildcard domain matches whatever domain the beans use; exactly one bean of each name
		// is expected.
		Set<ObjectName> status = mbs.queryNames(new ObjectName("*:name=" + ProbeCentral.MBEAN_STATUS), null);
		Set<ObjectName> metric = mbs.queryNames(new ObjectName("*:name=" + ProbeCentral.MBEAN_USAGE), null);
		assertEquals(1, status.size());
		assertEquals(1, metric.size());
		assertEquals("", mbs.getAttribute(status.iterator().next(), "Status"));
		// Both counters read 1 because Status was read first, and its self-test made one checkin
		// and one checkout.
		assertEquals(1L, mbs.getAttribute(metric.iterator().next(), "CheckinRequest"));
		assertEquals(1L, mbs.getAttribute(metric.iterator().next(), "CheckoutRequest"));
	}
}
