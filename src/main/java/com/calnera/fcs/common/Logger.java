/*
 * Static logging facade over SLF4J, rooted at logger name "FCS". Each public overload fills a
 * message or throwable event and passes it to one of two private log methods. These prefix the
 * logger name, mirror the line to a backend class found by reflection when kernel debug is on, and
 * dispatch by level to the SLF4J logger. When that logger is null or logging throws, a backup
 * writer prints a GMT-stamped line to standard out, but only for INFO and above. logFileDelete
 * builds a description of a file deletion and logs it under "Delete" when enabled.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.slf4j.LoggerFactory;

public class Logger {
	public static final String rootFCSLoggerName = "FCS";

	/**
	 * Ordered so that "level < INFO" means TRACE or DEBUG; any value outside 0 to 4 is written as
	 * ERROR.
	 */
	public static final int TRACE = 0;
	public static final int DEBUG = 1;
	public static final int INFO  = 2;
	public static final int WARN  = 3;
	public static final int ERROR = 4;

	public static boolean loggerWarningPrinted = false;

	/**
	 * True when SLF4J debug is enabled on the "FCS" logger or the kernel debug flag is set.
	 */
	public static boolean isDebug() {
		return LoggerFactory.getLogger(rootFCSLoggerName).isDebugEnabled() || FcsResources.isKernelDebug();
	}

	/**
	 * Level defaults to DEBUG, so overloads that take no level log at DEBUG. A null loggerName
	 * means the root "FCS" logger.
	 */
	static class LogEvent {
		protected int level = DEBUG;

		protected FcsContext fcsContext;
		protected String loggerName;
	}

	static class LogEventMessage extends LogEvent {
		private String msg;
		private Object arg;
	}

	static class LogEventThrowable extends LogEvent {
		private Throwable t;
	}

	public static void log(String msg, int level) {
		LogEventMessage ev = new LogEventMessage();
		ev.msg = msg;
		ev.level = level;
		log(ev);
	}

	public static void log(FcsContext ctx, String msg) {
		LogEventMessage ev = new LogEventMessage();
		ev.msg = msg;
		ev.fcsContext = ctx;
		log(ev);
	}

	public static void log(FcsContext ctx, String msg, Object arg) {
		LogEventMessage ev = new LogEventMessage();
		ev.msg = msg;
		ev.fcsContext = ctx;
		ev.arg = arg;
		log(ev);
	}

	public static void log(String msg) {
		LogEventMessage ev = new LogEventMessage();
		ev.msg = msg;
		log(ev);
	}

	/**
	 * Throwable overloads default to ERROR unless a level is passed explicitly.
	 */
	public static void log(Throwable t) {
		LogEventThrowable ev = new LogEventThrowable();
		ev.t = t;
		ev.level = Logger.ERROR;
		log(ev);
	}

	public static void log(FcsContext ctx, String msg, int level) {
		LogEventMessage ev = new LogEventMessage();
		ev.msg = msg;
		ev.fcsContext = ctx;
		ev.level = level;
		log(ev);
	}

	public static void log(FcsContext ctx, String msg, int level, Object arg) {
		LogEventMessage ev = new LogEventMessage();
		ev.msg = msg;
		ev.fcsContext = ctx;
		ev.level = level;
		ev.arg = arg;
		log(ev);
	}

	public static void log(String loggerName, FcsContext ctx, String msg, int level) {
		LogEventMessage ev = new LogEventMessage();
		ev.msg = msg;
		ev.fcsContext = ctx;
		ev.level = level;
		ev.loggerName = loggerName;
		log(ev);
	}

	public static void log(String loggerName, String msg, int level) {
		LogEventMessage ev = new LogEventMessage();
		ev.msg = msg;
		ev.level = level;
		ev.loggerName = loggerName;
		log(ev);
	}

	public static void log(String loggerName, FcsContext ctx, String msg) {
		LogEventMessage ev = new LogEventMessage();
		ev.msg = msg;
		ev.fcsContext = ctx;
		ev.loggerName = loggerName;
		log(ev);
	}

	public static void log(String loggerName, FcsContext ctx, String msg, Object arg) {
		LogEventMessage ev = new LogEventMessage();
		ev.msg = msg;
		ev.fcsContext = ctx;
		ev.loggerName = loggerName;
		ev.arg = arg;
		log(ev);
	}

	public static void log(String loggerName, String msg) {
		LogEventMessage ev = new LogEventMessage();
		ev.msg = msg;
		ev.loggerName = loggerName;
		log(ev);
	}

	public static void log(String loggerName, Throwable t) {
		LogEventThrowable ev = new LogEventThrowable();
		ev.t = t;
		ev.level = Logger.ERROR;
		ev.loggerName = loggerName;
		log(ev);
	}

	/**
	 * Wraps msg and cause into one FcsException so the message and the cause's stack trace are
	 * logged together.
	 */
	public static void log(String loggerName, Throwable cause, String msg) {
		LogEventThrowable ev = new LogEventThrowable();
		ev.t = new FcsException(msg, cause);
		ev.level = Logger.ERROR;
		ev.loggerName = loggerName;
		log(ev);
	}

	public static void log(int level, Throwable t) {
		LogEventThrowable ev = new LogEventThrowable();
		ev.t = t;
		ev.level = level;
		log(ev);
	}

	/**
	 * A logger name "Delete" becomes "FCS.Delete"; a name FcsResources.isNull reports empty
	 * becomes plain "FCS". The kernel mirror gets an empty message plus the throwable.
	 */
	private static void log(LogEventThrowable ev) {
		if (FcsResources.isNull(ev.loggerName)) {
			ev.loggerName = Logger.rootFCSLoggerName;
		} else {
			ev.loggerName = Logger.rootFCSLoggerName + "." + ev.loggerName;
		}

		try {
			if (FcsResources.isKernelDebug()) {
				Logger.kernelLog(ev.level, ev.loggerName, "", null, ev.t);
			}

			org.slf4j.Logger logger = LoggerFactory.getLogger(ev.loggerName);

			if (logger == null) {
				Logger.logBackUp(ev.loggerName, ev.level, ev.t);
				return;
			}

			// For a debug-enabled context, low levels are raised until the logger will emit them.
			// TRACE falls through into the DEBUG check on purpose. Example: TRACE with trace and
			// debug both off ends as INFO; with debug on it ends as DEBUG.
			if ((ev.fcsContext != null) && ev.fcsContext.isDebug() && (ev.level < Logger.INFO)) {
				switch(ev.level) {
				case Logger.TRACE:
					if (!logger.isTraceEnabled()) ev.level = Logger.DEBUG;
				case Logger.DEBUG:
					if (!logger.isDebugEnabled()) ev.level = Logger.INFO;
					break;
				}
			}

			switch (ev.level) {
			case Logger.TRACE:
				// The throwable's toString is the message, and the throwable itself goes as the
				// argument so SLF4J prints its stack trace.
				logger.trace(ev.t.toString(), ev.t);
				break;
			case Logger.DEBUG:
				logger.debug(ev.t.toString(), ev.t);
				break;
			case Logger.INFO:
				logger.info(ev.t.toString(), ev.t);
				break;
			case Logger.WARN:
				logger.warn(ev.t.toString(), ev.t);
				break;
			case Logger.ERROR:
				logger.error(ev.t.toString(), ev.t);
				break;
			default:
				logger.error(ev.t.toString(), ev.t);
			}
		} catch (Throwable t) {
			Logger.logBackUp(ev.loggerName, ev.level, t);
		}
	}

	private static void log(LogEventMessage ev) {
		if (FcsResources.isNull(ev.loggerName)) {
			ev.loggerName = Logger.rootFCSLoggerName;
		} else {
			ev.loggerName = Logger.rootFCSLoggerName + "." + ev.loggerName;
		}

		try {
			if (FcsResources.isKernelDebug()) {
				Logger.kernelLog(ev.level, ev.loggerName, ev.msg, ev.arg, null);
			}

			org.slf4j.Logger logger = LoggerFactory.getLogger(ev.loggerName);

			if (logger == null) {
				Logger.logBackUp(ev.loggerName, ev.level, ev.msg, ev.arg);
				return;
			}

			if ((ev.fcsContext != null) && ev.fcsContext.isDebug() && (ev.level < Logger.INFO)) {
				switch(ev.level) {
				case Logger.TRACE:
					if (!logger.isTraceEnabled()) ev.level = Logger.DEBUG;
				case Logger.DEBUG:
					if (!logger.isDebugEnabled()) ev.level = Logger.INFO;
					break;
				}
			}

			// msg is an SLF4J pattern; its first "{}" takes arg.
			switch (ev.level) {
			case Logger.TRACE:
				logger.trace(ev.msg, ev.arg);
				break;
			case Logger.DEBUG:
				logger.debug(ev.msg, ev.arg);
				break;
			case Logger.INFO:
				logger.info(ev.msg, ev.arg);
				break;
			case Logger.WARN:
				logger.warn(ev.msg, ev.arg);
				break;
			case Logger.ERROR:
				logger.error(ev.msg, ev.arg);
				break;
			default:
				logger.error(ev.msg, ev.arg);
			}
		} catch (Throwable t) {
			// The backup receives the failure rather than the message, so the original text is not
			// printed.
			Logger.logBackUp(ev.loggerName, ev.level, t);
		}
	}

	/**
	 * Replaces the first "{}" with arg's text using quoteReplacement, so "$" or "\" in the
	 * argument cannot break the substitution. Example: "copied {} files" with arg 3 at INFO under
	 * "FCS.Copy" gives " INFO FCS.Copy - copied 3 files". The line goes to the backend's static
	 * log(String, Throwable), and a missing class or method is silently ignored.
	 */
	private static void kernelLog(int level, String loggerName, String msg, Object arg, Throwable t) {
		if (arg != null) {
			msg = msg.replaceFirst("\\{\\}", Matcher.quoteReplacement(arg.toString()));
		}

		String argument = null;

		switch (level) {
		case Logger.TRACE:
			argument = " TRACE " + loggerName + " - " + msg;
			break;
		case Logger.DEBUG:
			argument = " DEBUG " + loggerName + " - " + msg;
			break;
		case Logger.INFO:
			argument = " INFO " + loggerName + " - " + msg;
			break;
		case Logger.WARN:
			argument = " WARN " + loggerName + " - " + msg;
			break;
		case Logger.ERROR:
			argument = " ERROR " + loggerName + " - " + msg;
			break;
		default:
			argument = " ERROR " + loggerName + " - " + msg;
		}

		try {
			Class<?> c = Class.forName("com.calnera.fcs.backend.CommonFunctions");
			Method m = c.getMethod("log", String.class, Throwable.class);
			m.invoke(null, argument, t);
		} catch (Throwable tt) {
			// kernel logging is optional, ignore failures
		}
	}

	/**
	 * Drops TRACE and DEBUG. Otherwise it prints a GMT timestamp, thread id, level and logger
	 * name, then the stack trace on standard out.
	 */
	private static void logBackUp(String loggerName, int level, Throwable t) {
		if (level < Logger.INFO) {
			return;
		}

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuffer buf = new StringBuffer();

		buf.append(cal.get(Calendar.YEAR));
		buf.append("-");
		// Calendar.MONTH is zero-based, so January (0) prints as "01"; the other fields are
		// zero-padded to two digits and milliseconds to three.
		buf.append(String.format("%02d", cal.get(Calendar.MONTH)+1));
		buf.append("-");
		buf.append(String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)));
		buf.append("T");
		buf.append(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)));
		buf.append(":");
		buf.append(String.format("%02d", cal.get(Calendar.MINUTE)));
		buf.append(":");
		buf.append(String.format("%02d", cal.get(Calendar.SECOND)));
		buf.append(".");
		buf.append(String.format("%03d", cal.get(Calendar.MILLISECOND)));
		buf.append(" (GMT)");
		buf.append(" t@");
		buf.append(Thread.currentThread().getId());

		switch (level) {
		case Logger.TRACE:
			buf.append(" TRACE ");
			buf.append(loggerName);
			buf.append(" - ");
			System.out.println(buf.toString());
			break;
		case Logger.DEBUG:
			buf.append(" DEBUG ");
			buf.append(loggerName);
			buf.append(" - ");
			System.out.println(buf.toString());
			break;
		case Logger.INFO:
			buf.append(" INFO ");
			buf.append(loggerName);
			buf.append(" - ");
			System.out.println(buf);
			break;
		case Logger.WARN:
			buf.append(" WARN ");
			buf.append(loggerName);
			buf.append(" - ");
			System.out.println(buf.toString());
			break;
		case Logger.ERROR:
			buf.append(" ERROR ");
			buf.append(loggerName);
			buf.append(" - ");
			System.out.println(buf.toString());
			break;
		default:
			buf.append(" ERROR ");
			buf.append(loggerName);
			buf.append(" - ");
			System.out.println(buf.toString());
		}

		t.printStackTrace(System.out);
	}

	/**
	 * Substitutes arg into the first "{}" before the level check, then prints the same prefix as
	 * the throwable variant followed by the message.
	 */
	private static void logBackUp(String loggerName, int level, String msg, Object arg) {
		if (arg != null) {
			msg = msg.replaceFirst("\\{\\}", Matcher.quoteReplacement(arg.toString()));
		}

		if (level < Logger.INFO) {
			return;
		}
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuffer buf = new StringBuffer();

		buf.append(cal.get(Calendar.YEAR));
		buf.append("-");
		buf.append(String.format("%02d", cal.get(Calendar.MONTH)+1));
		buf.append("-");
		buf.append(String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)));
		buf.append("T");
		buf.append(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)));
		buf.append(":");
		buf.append(String.format("%02d", cal.get(Calendar.MINUTE)));
		buf.append(":");
		buf.append(String.format("%02d", cal.get(Calendar.SECOND)));
		buf.append(".");
		buf.append(String.format("%03d", cal.get(Calendar.MILLISECOND)));
		buf.append(" (GMT)");
		buf.append(" t@");
		buf.append(Thread.currentThread().getId());

		switch (level) {
		case Logger.TRACE:
			buf.append(" TRACE ");
			buf.append(loggerName);
			buf.append(" - ");
			buf.append(msg);
			System.out.println(buf.toString());
			break;
		case Logger.DEBUG:
			buf.append(" DEBUG ");
			buf.append(loggerName);
			buf.append(" - ");
			buf.append(msg);
			System.out.println(buf.toString());
			break;
		case Logger.INFO:
			buf.append(" INFO ");
			buf.append(loggerName);
			buf.append(" - ");
			buf.append(msg);
			System.out.println(buf);
			break;
		case Logger.WARN:
			buf.append(" WARN ");
			buf.append(loggerName);
			buf.append(" - ");
			buf.append(msg);
			System.out.println(buf.toString());
			break;
		case Logger.ERROR:
			buf.append(" ERROR ");
			buf.append(loggerName);
			buf.append(" - ");
			buf.append(msg);
			System.out.println(buf.toString());
			break;
		default:
			buf.append(" ERROR ");
			buf.append(loggerName);
			buf.append(" - ");
			buf.append(msg);
			System.out.println(buf.toString());
		}
	}

	/**
	 * Logs when the "ematrix.fcs.log.delete" property is true (default false), the context is in
	 * debug, or global debug is on; a null ctx counts as not debug. Example: actual, user "u",
	 * store "S", filename "f.txt" gives "action: file delete, user: u, store: S, filename: f.txt".
	 * A null user leaves "user: " empty, and other null fields are omitted. data must be non-null,
	 * since its getters are called directly.
	 */
	public static void logFileDelete(FcsContext ctx, String userName,
			DeleteData data, boolean actual) {

		boolean b = (ctx == null) ? false : ctx.isDebug();

		if ((FcsResources.get("ematrix.fcs.log.delete", false)) ||
				b || FcsResources.getDebug()) {
			String msg = (actual) ? "action: file delete"
					: "action: file delete simulation";
			if (null != userName) {
				msg += ", user: " + userName;
			} else {
				msg += ", user: ";
			}
			if (null != data.getStoreName()) {
				msg += ", store: " + data.getStoreName();
			}
			if (null != data.getLocationName()) {
				msg += ", location: " + data.getLocationName();
			}
			if (null != data.getFilename()) {
				msg += ", filename: " + data.getFilename();
			}
			if (null != data.getHashName()) {
				msg += ", hashname: " + data.getHashName();
			}
			if (null != data.getId()) {
				msg += ", id: " + data.getId();
			}
			// Logged at INFO under "Delete", which the message path turns into logger
			// "FCS.Delete".
			Logger.log("Delete", msg, Logger.INFO);
		}
	}

}
