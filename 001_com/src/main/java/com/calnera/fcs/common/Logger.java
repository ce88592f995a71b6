/*
 * Routes FCS log messages to SLF4J loggers named "FCS" or "FCS.<module>", using five integer
 * levels from TRACE (0) to ERROR (4). Every overload funnels into the five-argument log. That
 * method picks the logger name and, when kernel debug is on, also writes the message to the kernel
 * trace through a new matrix Context. For a debug context it may raise TRACE or DEBUG messages to
 * a level the logger will output, then dispatches. If getting or using the logger fails, logBackUp
 * prints to standard output with a GMT timestamp. logFileDelete formats file-delete events as INFO
 * messages.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import matrix.db.Context;
import matrix.util.StackTrace;

import org.slf4j.LoggerFactory;

public class Logger
{
    public  static final String rootFCSLoggerName = "FCS";

    // A common list of levels
    public static final int TRACE =0;
    public static final int DEBUG =1;
    public static final int INFO =2;
    public static final int WARN =3;
    public static final int ERROR =4;

    /**
     * Set by logBackUp once its warning has been printed, so the stderr warning appears at most
     * once per JVM while the flag stays true.
     */
    public  static boolean loggerWarningPrinted = false;


    /**
     * True when the root FCS logger has debug enabled or kernel debug is on in Resources.
     */
    public static boolean isDebug()
    {
        return LoggerFactory.getLogger(rootFCSLoggerName).isDebugEnabled()
                || Resources.isKernelDebug();
    }


    public static void log(String msg, int level)
    {
        log(null, msg, level);
    }


    /**
     * The two-argument forms, with or without a context, always log at DEBUG.
     */
    public static void log(FcsContext fcsContext, String msg)
    {
        log(fcsContext, msg, DEBUG);
    }


    public static void log(FcsContext fcsContext, String msg, Object arg)
    {
        log(fcsContext, msg, DEBUG,arg);
    }


    public static void log(String msg)
    {
        log(null, msg, DEBUG);
    }


    /**
     * Logs the full stack-trace text of the throwable at ERROR under the root FCS logger.
     */
    public static void log(Throwable ex)
    {
        log(StackTrace.getStackTrace(ex), ERROR);
    }


    public static void log(FcsContext fcsContext, String msg, int level)
    {
        log("", fcsContext, msg, level,null);
    }


    public static void log(FcsContext fcsContext, String msg, int level, Object arg)
    {
        log("", fcsContext, msg, level,arg);
    }


    public static void log(String moduleName, FcsContext fcsContext, String msg, int level)
    {
        log(moduleName, fcsContext, msg, level,null);
    }

    /**
     * arg is a single SLF4J placeholder argument that fills the first {} in msg; null means no
     * argument.
     */
    public static void log(String moduleName, FcsContext fcsContext, String msg, int level, Object arg)
    {

        String newModuleName;

        // If no module name is specified, default to "FCS" module
        if (Resources.isNull(moduleName))
        {
            newModuleName = rootFCSLoggerName;
        }
        else
        {
            // Else, create a new module name under FCS module
            newModuleName = rootFCSLoggerName + "." + moduleName;
        }

        int realLevel=level;
        try
        {
            // The kernel trace is written in addition to SLF4J, using the level requested by the
            // caller rather than any raised level.
            if(Resources.isKernelDebug()){
                kernelLog(level,newModuleName + " : " + msg, arg);
            }

            org.slf4j.Logger slf4j = LoggerFactory.getLogger(newModuleName);
            // When getLogger yields null, the message goes straight to logBackUp at the original
            // level.
            if (slf4j == null)
            {
                logBackUp(newModuleName + " : " + msg, realLevel, null, arg);
                return;
            }

            // For a debug context, TRACE & DEBUG messages are raised
            // to the next level the logger has enabled
            if ( (fcsContext != null) && fcsContext.isDebug() && (realLevel <INFO) )
            {
                // TRACE has no break and falls into the DEBUG case. Example: on a logger that
                // enables only INFO, a TRACE message becomes DEBUG, then INFO, and is logged with
                // info().
                switch (realLevel)
                {
                    case TRACE:
                        if ( !slf4j.isTraceEnabled() ){
                            realLevel = DEBUG;
                        }
                    case DEBUG:
                        if (!slf4j.isDebugEnabled()){
                            realLevel = INFO;
                        }
                        break;
                    default:
                       log( slf4j, realLevel, msg , arg);
                       return;
                }
            }

           // Contexts that are not debug, and messages at INFO or above, reach here with their
           // level unchanged.
           log( slf4j, realLevel, msg , arg);

        }
        catch (Throwable e)
        {
            // Something happened when creating logger, backup...
            logBackUp(newModuleName + " : " + msg, realLevel, e, null);
        }
    }

    /**
     * Builds the same level tag logBackUp uses and prints it through a new Context on the host
     * named by ematrix.server.host; any failure only prints its stack trace.
     */
    private static void kernelLog(int realLevel, String msg, Object arg)
    {
        String levelTag ;

        if(arg!=null){
            // Fills only the first {} placeholder with arg's text; further placeholders stay
            // literal.
            msg=msg.replaceFirst("\\{\\}",arg.toString());
        }

        switch (realLevel)
        {
            case TRACE:
                levelTag = " TRACE FCS -";
                break;
            case DEBUG:
                levelTag = " DEBUG FCS -";
                break;
            case INFO:
                levelTag = " INFO FCS -";
                break;
            case WARN:
                levelTag = " WARN FCS -";
                break;
            case ERROR:
                levelTag = " ERROR FCS -";
                break;
            default :
                levelTag = " ERROR FCS -";
                break;
        }

         try
         {
             Context ctx= new Context(Resources.get("ematrix.server.host",null));
             ctx.printTrace("fcs",levelTag +msg);
         }
         catch(Exception e)
         {
             e.printStackTrace();
         }
    }

    /**
     * Maps the integer level to the matching SLF4J method; any value outside 0 to 4 is logged as
     * error.
     */
    private static void log(org.slf4j.Logger slf4j, int realLevel, String msg, Object arg )
    {
        switch (realLevel)
        {
            case TRACE:
                slf4j.trace(msg,arg);
                break;
            case DEBUG:
                slf4j.debug(msg,arg);
                break;
            case INFO:
                slf4j.info(msg,arg);
                break;
            case WARN:
                slf4j.warn(msg,arg);
                break;
            case ERROR:
                slf4j.error(msg,arg);
                break;
            default :
                slf4j.error(msg,arg);
                break;
        }
    }


    /**
     * Fallback output used when SLF4J is not available or throws. It prints to standard output
     * and, on first use only, a warning to standard error.
     */
    private static void logBackUp(String msg, int level, Throwable e, Object arg)
    {
        if (arg!=null){
            msg = msg.replaceFirst("\\{\\}",arg.toString());
        }
        if (!loggerWarningPrinted)
        {
            System.err.println("Error when retrieving the Logger");
            loggerWarningPrinted = true;
            if (e != null)
            {
                e.printStackTrace();
            }
        }
        // TRACE and DEBUG messages are dropped in the fallback, so only INFO, WARN and ERROR reach
        // standard output.
        if (level < INFO)
        {
            return;
        }
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Builds yyyy-MM-ddTHH:mm:ss.SSS in GMT by hand, zero-padding each field; MONTH is
        // zero-based in Calendar, hence the +1.
        String logTime = "" + cal.get(Calendar.YEAR) + "-" + String.format("%02d",(cal.get(Calendar.MONTH)+1)) + "-" + String.format("%02d",cal.get(Calendar.DAY_OF_MONTH)) + "T"
                        + String.format("%02d",cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d",cal.get(Calendar.MINUTE)) + ":" + String.format("%02d",cal.get(Calendar.SECOND)) + "."
                        + String.format("%03d",cal.get(Calendar.MILLISECOND)) + " (GMT)";

        // Thread id, prefixed with t@, so lines from concurrent requests can be told apart.
        String tid = "t@" + Thread.currentThread().getId();

        switch (level)
        {
            case TRACE:
                System.out.println( logTime + " " + tid + " TRACE FCS -" + msg );
                break;
            case DEBUG:
                System.out.println( logTime + " " + tid + " DEBUG FCS -" + msg );
                break;
            case INFO:
                System.out.println( logTime + " " + tid + " INFO FCS -" + msg );
                break;
            case WARN:
                System.out.println( logTime + " " + tid + " WARN FCS -" + msg );
                break;
            case ERROR:
                System.out.println( logTime + " " + tid + " ERROR FCS -" + msg );
                break;
            default :
                System.out.println( logTime + " " + tid + " ERROR FCS -" + msg );
                break;
        }

    }

    /**
     * log controlled FileDelete event
     *
     * @param actx          the context
     * @param userName      the user name
     * @param store         the store
     * @param location      the location
     * @param filename      the file name
     * @param format        the format
     * @param hashname      the actual physical file name of the file
     * @param exec          whether it is only simulate (false) or actually doing the delete (true)
     */
    public static void logFileDelete(FcsContext actx, String userName, String store,
            String location, String filename, String format, String hashname, boolean exec) {
        // A delete event is logged when the context is in debug mode, the ematrix.fcs.log.delete
        // resource is true, or global debug is on.
        boolean doLog = ((actx != null) && actx.isDebug()) ? true: false;
        if (Resources.get("ematrix.fcs.log.delete", false) || doLog || Resources.getDebug())
        {
            String msg;
            if (exec)
            {
                msg = "action: file delete";
            }
            else
            {
                msg = "action: file delete simulation";
            }
            // The user, location and hashname fields always appear, with an empty value when null;
            // store, filename and format are left out when null.
            if (null != userName)
            {
                msg = msg + ", user: " + userName;
            }
            else
            {
                msg = msg + ", user: ";
            }
            if (null != store)
            {
                msg = msg + ", store: " + store;
            }
            if (null != location)
            {
                msg = msg + ", location: " + location;
            }
            else
            {
                msg = msg + ", location: ";
            }
            if (null != filename)
            {
                msg = msg + ", filename: " + filename;
            }
            if (null != format)
            {
                msg = msg + ", format: " + format;
            }
            if (null != hashname)
            {
                msg = msg + ", hashname: " + hashname;
            }
            else
            {
                msg = msg + ", hashname: ";
            }

            // Logged at INFO under the root FCS logger with no context, so the debug-context raise
            // in the main log never applies here.
            log(msg, INFO);
        }
    }
}
