/*
 * Keeps job tickets from being accepted twice or after they are too old. punchIt first checks the
 * ticket's age against the server clock, shifted by the agent's time difference. It then checks
 * whether the ticket is already on the agent's processed list. If both checks pass, it adds the
 * ticket and counts it. After a configured number of accepted tickets, it sorts the list by
 * timestamp and trims the entries that have passed the maximum age. Agents are keyed by the
 * connect string in the context ticket's MCSInfo and created on first lookup. The agents map,
 * cleanupLock and processedCount are static and shared by every caller.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.fcs.FcsContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Kiosk
{
    /**
     * One Agent per ID, holding that ID's processed-ticket list and clock difference; entries are
     * added by getAgent and never removed in this class.
     */
    private static HashMap<String, Agent>   agents            = new HashMap<String, Agent>();
    /**
     * Guards adds, removes and the cleanup pass on processed lists, as well as the cleanup's read
     * and reset of processedCount.
     */
    private static Object                   cleanupLock       = new Object();

    private static final JobProxyComparator DATE_COMPARATOR   = new JobProxyComparator(true);
    /**
     * Tickets accepted since the last cleanup, summed over all agents; the cleanup hands it to the
     * current context's agent and resets it to zero.
     */
    private static       int                processedCount    = 0;


    /**
     * Thanks to short-circuit evaluation, an expired ticket is rejected without scanning the
     * processed list.
     */
    private static boolean isPunched(FcsContext context, JobProxy ticket)
    {
        return isExpired(context, ticket) || beenSeen(context, ticket);
    }


    protected static long getTimeDiff(FcsContext context)
    {
        return getAgent(context).getTimeDiff();
    }


    /**
     * Returns false at once when expiration checking is turned off in Resources; otherwise it
     * compares the ticket age with the maximum age from getJobMaxAgeMills.
     */
    protected static boolean isExpired(FcsContext context, JobProxy ticket)
    {
        if (!Resources.doExpirationCheck())
        {
            return false;
        }

        long timeDiff = getTimeDiff(context);

        /*
         *  If the diff is < 0 then we have an old server and an old client.
         *  We want to fail at the server, so don't bother checking
         *  for expiration.
         */
        if (timeDiff < 0 && context != null)
        {
            JobTicket ticketContext = context.getTicket();
            // The bypass applies only when the context carries a ticket whose FCS version is
            // strictly older than R215; with a null context the negative difference is used as is.
            if (ticketContext != null && (ticketContext.getFcsVersion()).IsStrictlyOlderVersionThan(FcsVersion.R215))
            {
                return false;
            }
        }

        // Example: current time 1,000,000 ms and timeDiff 2,000 give now 998,000; a ticket stamped
        // 690,000 has span 308,000, and with a 300 s max age (300,000 ms) it is expired.
        long now = Resources.getCurrTime() - timeDiff;

        long span = (now - ticket._timeStamp);
        long maxAge = getJobMaxAgeMills();
        boolean ticketIsExpired = span > maxAge;

        if (ticketIsExpired)
        {
            StringWriter      sWriter = new StringWriter();
            PrintWriter       pWriter = new PrintWriter(sWriter);
            
            pWriter.println("Ticket is expired");

            pWriter.println("Time Diff: " + getTimeDiff(context));
            pWriter.println("Ticket time: " + ticket._timeStamp);
            pWriter.println("Now: " + now);
            pWriter.println("Span (adjusted ticket time): " + span);
            pWriter.println("Max Ticket Age: " + maxAge);
            pWriter.close();
            Logger.log(context, sWriter.toString());
        }
        return ticketIsExpired;
    }


    private static boolean beenSeen(FcsContext context, JobProxy ticket)
    {
        // The check is skipped only when the context is null and receipt unicity checking is off;
        // with any non-null context it runs whatever the resource says.
        if (context == null && !Resources.doReceiptUnicityCheck())
        {
            return false;
        }

        boolean bRequestSeen = false;

        // A ticket with id 0 is never reported as seen, so the id 0 case never reaches the list.
        if (ticket._id != 0)
        {
            List<JobProxy> processedList = getProcessedList(context);

            // The match uses JobProxy equality against every entry in the agent's list.
            bRequestSeen = processedList.contains(ticket);

            if (bRequestSeen)
            {
                StringWriter sWriter = new StringWriter();
                PrintWriter pWriter = new PrintWriter(sWriter);
                pWriter.println("The Job has already been processed\n");
                pWriter.println("Agent ticket list");
                Iterator<JobProxy> iter = processedList.iterator();
                while (iter.hasNext())
                {
                    JobProxy temp = iter.next();
                    pWriter.println("Item: id=" + temp._id + " timeStamp=" + temp._timeStamp);
                }
                pWriter.close();
                Logger.log(context, sWriter.toString());
            }
        }

        return bRequestSeen;
    }


    private static List<JobProxy> getProcessedList(FcsContext context)
    {
        return getAgent(context).getProcessedList();
    }


    /**
     * Throws FcsException when the ticket is expired or already listed; otherwise it adds the
     * ticket to the context agent's list and may trigger a cleanup pass. The mcsInfo parameter is
     * not used in the body.
     */
    public static void punchIt(FcsContext context, JobProxy ticket, MCSInfo mcsInfo) throws FcsException
    {
        if (isPunched(context, ticket))
        {
            throw new FcsException("Job has already been processed or is expired");
        }
        List<JobProxy> processedList = getProcessedList(context);
        synchronized (cleanupLock)
        {
            // Rechecked under the lock so two threads holding the same ticket do not both add it.
            // A ticket that becomes punched between the checks is rejected with an exception.
            if (!isPunched(context, ticket))
            {
                synchronized (cleanupLock)
                {
                    processedList.add(ticket);
                }
            }
            else
            {
                throw new FcsException("Job has already been processed or is expired");
            }
        }
        // Counts each accepted ticket toward the cleanup threshold.
        processedCount++;

        // Clean up the list if necessary
        //
        int maxtickets = Resources.getTicketCleanupCount();
        // Example: with a cleanup count of 1000, the call that brings processedCount to 1000
        // starts a cleanup.
        if (getProcessedCount() >= maxtickets)
        {
            synchronized (cleanupLock)
            {
                // recheck now that we have lock
                //
                int currentCount = processedCount;
                if (currentCount >= maxtickets)
                {
                    Logger.log(null, "Starting list cleanup with " + processedList.size() + " items on list");
                    // Sort to make the following algorithm correct
                    //
                    Collections.sort(processedList, DATE_COMPARATOR);

                    // Example: current time 1,000,000, diff 2,000 and max age 300,000 give
                    // oldestValidTime 698,000.
                    long oldestValidTime=Resources.getCurrTime()-getTimeDiff(context)
                    																-getJobMaxAgeMills();
                    // The probe ticket (id -1) stands at oldestValidTime; the result is the
                    // position where that time would sit in the sorted list, whether or not an
                    // entry matches exactly.
                    int firstValidTicket = toInsertionIndex(Collections.binarySearch(processedList,
                            														 new JobProxy(oldestValidTime,-1L),
                            														 DATE_COMPARATOR));

                    // Example: a position of 3 clears indices 0 to 2, three tickets; a position of
                    // 0 or 1 clears nothing.
                    if (firstValidTicket > 1)
                    {
                        // Something to delete
                        //
                        try
                        {
                            // subList is a view, so clear() removes the entries from the agent's
                            // list itself.
                            processedList.subList(0,firstValidTicket).clear();
                        }
                        catch (Throwable ignore)
                        {
                            // I can't see how this can happen but just incase
                        }
                    }
                    getAgent(context).addProcessedCount(processedCount);
                    processedCount = 0;
                    Logger.log(null, "Ending list cleanup with " + processedList.size() + " items on list");
                }
            }
        }
    }


    /**
     * Removes the ticket from the context agent's list so that it can be punched again; a ticket
     * not on the list is left alone.
     */
    public static void unPunchIt(FcsContext context, JobProxy ticket) throws FcsException
    {
        List<JobProxy> processedList = getProcessedList(context);
        if (processedList.contains(ticket))
        {
            synchronized (cleanupLock)
            {
                processedList.remove(ticket);
            }
        }
    }


    private static long getJobMaxAgeMills()
    {
        // getMaxTicketAge returns seconds.  We want mills...
        //
        return Resources.getMaxTicketAge() * 1000L;
    }


    /**
     * binarySearch returns -(insertion point) - 1 when there is no exact match; example: -4
     * becomes 3, and a found index such as 2 stays 2.
     */
    private static int toInsertionIndex(int searchResult)
    {
        return searchResult < 0 ? -searchResult - 1 : searchResult;
    }


    /**
     * Returns the shared map itself rather than a copy; getAgent synchronizes on this map when it
     * reads or adds entries.
     */
    public  static HashMap<String, Agent> getAgents()
    {
        return agents;
    }


    /**
     * Uses the MCSInfo of the context's ticket when there is one; otherwise null, which the next
     * overload replaces with an empty MCSInfo.
     */
    private static Agent getAgent(FcsContext context)
    {
        MCSInfo mcsInfo = null;
        if (context != null && context.getTicket()!=null)
        {
            mcsInfo = context.getTicket().getMCSInfo();
        }
        return getAgent(mcsInfo, context);
    }


    private static Agent getAgent(MCSInfo mcsInfo, FcsContext context)
    {
        if (mcsInfo == null)
        {
            mcsInfo = new MCSInfo();
        }
        String agentID = mcsInfo.getID();
        if (agentID == null)
        {
            // All requests without a connect string share the single agent keyed "receipts".
            agentID = "receipts";
        }
        synchronized (agents)
        {
            // Checked under the lock so a racing caller does not replace an Agent that is
            // already stored.
            if (!agents.containsKey(agentID))
            {
                agents.put(agentID, new Agent(context, mcsInfo));
            }
            return agents.get(agentID);
        }
    }


    /**
     * Synchronized on the Kiosk class object, which is a different monitor from cleanupLock.
     */
    private static synchronized int getProcessedCount()
    {
        return processedCount;
    }


    /**
     * Unlike the ticket version, the caller supplies the time and the limit, and the negative-diff
     * bypass depends only on ignoreOlderClients, not on the ticket's version.
     */
    public static boolean isExpired(FcsContext context, long compareTime, long maxAgeMillis, boolean ignoreOlderClients)
    {
        if (!Resources.doExpirationCheck())
        {
            return false;
        }
        
        long  timeDiff       = getTimeDiff(context);
       
        /*
         *  If the diff is < 0 then we have an old server and an old client.
         *  We want to fail at the server, so don't bother checking
         *  for expiration.
         */
        if (ignoreOlderClients && timeDiff < 0)
        {
            return false;
        }
        
        long  now            = Resources.getCurrTime() - timeDiff;
        long  span           = now - compareTime;

        // Times in the future count too: with now 1,000,000, compareTime 1,400,000 and a limit of
        // 300,000, the span is -400,000 and its absolute value exceeds the limit.
        return Math.abs(span) > maxAgeMillis;
    }
}
