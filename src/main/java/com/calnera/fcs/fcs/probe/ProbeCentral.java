/*
 * Collects finished request probes. add logs each probe to an activity logger at a level chosen by
 * its outcome and verb, and writes checkout probes to an audit logger. Unless metrics are off or
 * the verb is a status or init call, add also keeps the probe in a shared list trimmed to the last
 * five minutes. A metrics MBean registered at class load rebuilds its counters from that list, at
 * most once every five minutes, when any attribute is read, locking on the class so it never
 * iterates while add or clean changes the list. A second MBean runs a live check against the local
 * service on each status read.
 */
package com.calnera.fcs.fcs.probe;

import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.fcs.fcs.Status;
import com.calnera.fcs.tools.FcsTest;

import java.lang.management.ManagementFactory;
import java.util.LinkedList;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.LoggerFactory;

public class ProbeCentral {
    static final org.slf4j.Logger activitylogger= LoggerFactory.getLogger("FCSActivity");
    static final org.slf4j.Logger auditlogger= LoggerFactory.getLogger("FCSAudit");

    public static synchronized void add(Probe n_probe) {
        String action = n_probe.getVerb();
        // Any probe not in S_OK logs at info, whatever its verb. Successful routine status, init,
        // disk and exec calls log at trace, and all other successful requests at debug.
        if (n_probe.getStatus() != Probe.Status.S_OK) {
            activitylogger.info(n_probe.toString());
        } else if (action.equals("ping") || action.equals("fcsInit") || action.equals("getDiskSpaceStatus") || action.equals("exec") || action.equals("setstatus") || action.equals("getstatus")) {
            activitylogger.trace(n_probe.toString());
        } else {
            activitylogger.debug(n_probe.toString());
        }

        // The audit JSON is built only when the audit logger has debug enabled, so its cost is
        // skipped otherwise.
        if(auditlogger.isDebugEnabled() && n_probe instanceof CheckoutProbe) {
            auditlogger.debug(AuditLog.toJson(n_probe));
        }

        // don't retain short lived request or special status request
        if (FcsResources.isMetricsDisabled()) return;
        // exec and getDiskSpaceStatus probes are still kept, unlike the verbs listed here; exec is
        // later left out of the request counts.
        if (action.equals("ping") || action.equals("fcsInit") || action.equals("setstatus") || action.equals("getstatus")) return;
        probes.add(n_probe);
        // Trimming on every add keeps the list bounded to about five minutes of traffic.
        clean();
        return;
    }

    /**
     * Drops probes whose end time (start plus duration) is more than 300 seconds before now. It
     * removes only from the head and stops at the first probe still in the window, so an older
     * entry queued behind a newer one stays until everything ahead of it is removed.
     */
    private static synchronized void clean() {
        long threshold = System.currentTimeMillis() - 300 * 1000;
        while (!probes.isEmpty() && probes.getFirst().getStart() + probes.getFirst().getDuration() < threshold)
            probes.removeFirst();
    }

    /**
     * Guarded by the ProbeCentral class monitor: add and clean are static synchronized, and
     * FcsMetric.loop takes the same lock before reading.
     */
    private static LinkedList<Probe> probes = new LinkedList<Probe>();

    public static final String MBEAN_USAGE = "usage.fcs.metrics";
    public static final String MBEAN_STATUS = "fcs.status";

    /**
     * Standard MBean interface: each getter is exposed as a read-only JMX attribute of FcsMetric.
     */
    public interface FcsMetricMBean {
	public long getNbRequest();
	public long getNbFailure();
	public long getNbFullFailure();
	public long getCheckinRequest();
	public long getCheckoutRequest();
	public long getCheckinSize();
	public long getCheckoutSize();
	public long getCheckinCount();
	public long getCheckoutCount();
	public long getAvg5minCheckoutEBSDiskBandwith();
	public long getAvg5minCheckoutS3DiskBandwith();
    }

    // Register the metric and status MBeans
    static {
	// Runs once at class initialisation; any failure, such as a name already registered, is logged
	// and the class stays usable without JMX.
	try {
	    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	    ObjectName fcsMetricName = new ObjectName("3DEXPERIENCE:name=" + MBEAN_USAGE);
	    mbs.registerMBean(new FcsMetric(), fcsMetricName);

        ObjectName fcsStatusName = new ObjectName("3DEXPERIENCE:name=" + MBEAN_STATUS);
        mbs.registerMBean(new FcsStatus(), fcsStatusName);

	} catch (Exception e) {
	    Logger.log(e);
	}
    }

    public static class FcsMetric implements ProbeCentral.FcsMetricMBean {

	/**
	 * Millisecond timestamp of the last rebuild; starting at 0 makes the first read compute at
	 * once.
	 */
	long lastCompute = 0;
	long nbrequest = 0;
	long nbfailure = 0;
	long nbfullfailure = 0;
	long checkinrequest = 0;
	long checkoutrequest = 0;
	long checkinsize = 0;
	long checkoutsize = 0;
	long checkincount = 0;
	long checkoutcount = 0;
	long avg5minCheckoutEBSDiskBandwith = 0;
	long avg5minCheckoutS3DiskBandwith = 0;

	/**
	 * Rebuilds every counter from scratch, so a value reflects the list as of the last rebuild and
	 * can be up to five minutes stale. Locks this instance first and then ProbeCentral.class.
	 */
	public synchronized void loop() {
	    if (lastCompute + 5 * 60 * 1000 > System.currentTimeMillis())
		return;
	    lastCompute = System.currentTimeMillis();

	    nbrequest = 0;
	    nbfailure = 0;
	    nbfullfailure = 0;
	    checkinrequest = 0;
	    checkoutrequest = 0;
	    checkinsize = 0;
	    checkoutsize = 0;
	    checkincount = 0;
	    checkoutcount = 0;
	    avg5minCheckoutEBSDiskBandwith = 0;
	    avg5minCheckoutS3DiskBandwith = 0;
	    long checkoutEBSBandwithCount = 0;
	    long checkoutS3BandwithCount = 0;

	    synchronized (ProbeCentral.class) {
	    // clean runs under the class lock so the snapshot excludes probes older than five minutes.
	    clean();

	    for (Probe p : probes) {
		String verb = p.getVerb();
		Probe.Status status = p.getStatus();
		if (verb.equals("checkin")) {
		    checkinrequest++;
		    checkinsize = checkinsize + p.getSize();
		    checkincount = checkincount + p.getNbFile();
		}
		if (verb.equals("checkout")) {
		    checkoutrequest++;
		    checkoutsize = checkoutsize + p.getSize();
		    checkoutcount = checkoutcount + p.getNbFile();

		    // Only checkouts with disk size above 1 MiB and a nonzero wait feed the bandwidth
		    // average, which also rules out dividing by zero. For example, a size of 4194304 with
		    // a wait of 2000 adds 2097 by integer division. Protocols other than s3 and file are
		    // skipped.
		    if (p.getDiskSize() > 1024 * 1024 && p.getDiskWait() > 0) {
                if (p.getProtocol().equals("s3")) {
                    avg5minCheckoutS3DiskBandwith += p.getDiskSize() / p.getDiskWait();
                    checkoutS3BandwithCount++;
                }
                else if (p.getProtocol().equals("file")){
                    avg5minCheckoutEBSDiskBandwith += p.getDiskSize() / p.getDiskWait();
                    checkoutEBSBandwithCount++;
                }
            }

		}
		// Request and failure counts skip status, init and exec calls. nbfailure counts only
		// E_FAIL, while nbfullfailure counts every status other than S_OK, so it is at least
		// nbfailure.
		if (!verb.equals("ping") && !verb.equals("exec") && !verb.equals("fcsInit") && !verb.equals("setstatus") && !verb.equals("getstatus")) {
		    nbrequest++;
		    if (status == Probe.Status.E_FAIL)
			nbfailure++;
		    if (status != Probe.Status.S_OK)
			nbfullfailure++;
		}
	    }
	    }
	    // Each average is per qualifying probe; when none qualified, the field takes the zero
	    // count.
	    avg5minCheckoutS3DiskBandwith = checkoutS3BandwithCount == 0 ? checkoutS3BandwithCount : avg5minCheckoutS3DiskBandwith / checkoutS3BandwithCount;
	    avg5minCheckoutEBSDiskBandwith = checkoutEBSBandwithCount == 0 ? checkoutEBSBandwithCount : avg5minCheckoutEBSDiskBandwith / checkoutEBSBandwithCount;
	}

	/**
	 * Each getter calls loop first, so reading any attribute may refresh all of them.
	 */
	public long getNbRequest() {
	    loop();
	    return nbrequest;
	}

	public long getNbFailure() {
	    loop();
	    return nbfailure;
	}

	public long getNbFullFailure() {
	    loop();
	    return nbfullfailure;
	}

	public long getCheckinRequest() {
	    loop();
	    return checkinrequest;
	}

	public long getCheckoutRequest() {
	    loop();
	    return checkoutrequest;
	}

	public long getCheckinSize() {
	    loop();
	    return checkinsize;
	}

	public long getCheckoutSize() {
	    loop();
	    return checkoutsize;
	}

	public long getCheckinCount() {
	    loop();
	    return checkincount;
	}

	public long getCheckoutCount() {
	    loop();
	    return checkoutcount;
	}

	@Override
	public long getAvg5minCheckoutEBSDiskBandwith() {
	    loop();
	    return avg5minCheckoutEBSDiskBandwith;
	}

	@Override
	public long getAvg5minCheckoutS3DiskBandwith() {
	    loop();
	    return avg5minCheckoutS3DiskBandwith;
	}
    }

    /**
     * Writes an antivirus result to the audit logger at debug level.
     */
    public static void writeAntivirusResult(FcsContext n_context, String n_status) {
        auditlogger.debug(AuditLog.toAVJson(n_context, n_status));
    }

    public interface FcsStatusMBean {
        public String getStatus();
    }

    public static class FcsStatus implements FcsStatusMBean {
        @Override
        public String getStatus() {
            // Every JMX read runs a full test against the local service on port 7024. Success
            // returns an empty string and sets the shared OK flag; failure returns the exception
            // text and clears the flag.
            String url = "";
            String status = "";

            try {
                url = "http://127.0.0.1:7024/fcs";
                FcsTest.run(url);
                Status.isStatusOK = true;
            } catch(Exception e) {
                String tmpStatus;
                status = e.toString();
                // Repeats the replace until nothing changes, collapsing any run of the
                // two-character sequence backslash-n into one. A single pass would turn four into
                // two rather than one.
                do {
                    tmpStatus = status;
                    status = status.replace("\\n\\n", "\\n");
                } while(!tmpStatus.equals(status));

                Status.isStatusOK = false;
            }


            return status;
        }
    }
}
