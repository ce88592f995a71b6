package matrix.db;

import com.calnera.jdl.bosIntegerSt;
import com.calnera.jdl.bosInterface;
import com.calnera.jdl.bosObjectEventSt;
import com.calnera.jdl.bosObjectEventsIterator;

import matrix.util.MatrixException;

/**
 *<p><b class="CLASSTAG">ObjectEventMonitor</b> provides a simple interface to
 * the ObjectEvent framework and enables users to consume ObjectEvents.
 */

public class ObjectEventMonitor {
    /**
     * The static methods do not use this field, since each call receives its own Context.
     */
    Context _context;

    /**
     * Instances can be created only from within this package.
     */
    ObjectEventMonitor(Context context) throws Exception {
        _context = context;
    }

    /**
        This is an interface that is implemented by a program. The application program
        provides the processing logic for the ObjectEvents of the types specified.
        The processObjectEvents method will pass blocks of ObjectEvent objects to the 
        user.
    */
    public interface objectEventProcessor {
        /**
            This is the first method that the processObjectEvents method will call on the
            objectEventProcessor interface. This method must be implemented by the user to
            eventually return processing back to the ObjectEventMonitor.
            <p>
            @param context       a valid user Context.
            @param elist         Represents a list of ObjectEvents that matched the
                                where parameter expression.
            @returns true        if ObjectEventMonitior should continue to get ObjectEvents.
            @returns false       if ObjectEventMonitor should stop calling the processing
                                logic to allow the ObjectEventMonitor to complete. Returning
                                false must be used for a programatticall abort of any processing.
        */
        public boolean processChunk(Context context, ObjectEventList elist)
            ;

        /**
            This the last call made by the processObjectEvents logic once the processChunk
            calls have finished. So the application program can conclude its
            processing at this point.
            @param context       a valid user Context.
        */
        public void done(Context context)
            ;

        /**
            Flag to instruct ObjectEventMonitor on if the Events should be purged. This flag 
            allows the application programs to indicate if the ObjectEvents should be purged
            after processing or if they should be retained.
        */
        public boolean purgeAll();
    }
    /*
        This particular API defines an ObjectEvent processor for the given object and event types.
        The user would specify the types and their processing logic in the implementation of the
        processor parameter. Events which matched the input parameters will be passed to the Event
        processing logic. The Events are purged afterwards if the processor's purgeAll() returns true.

        @param context       a valid user Context.
        param objectTypes   Represents a list of object types to be monitored. If this parameter is zero 
                            length then all object types are expected to be monitored.
        param eventTypes    Represents a list of supported event types. If this parameter is zero
                            length then all event types are expected to be monitored.
        @exception MatrixException if an error occurs.
    */
    public static final void processObjectEvents(Context context, String where, String relWhere,
            int[] objectTypes, int[] eventTypes, int chunkSize, objectEventProcessor processor) throws MatrixException {
        // This overload selects no particular ids or stamps, runs as admin and leaves out
        // relationship events. purgeAll() is asked once, before any chunk is read, so its answer
        // after processing has no effect.
        processObjectEventsInternal(context, where, relWhere, objectTypes, eventTypes, new String[0], new String[0], true, false, processor.purgeAll(), chunkSize, processor);
    }

    /*
        This particular API defines which Events the processing logic would perform against. The user
        would specify a type and their processing logic in the implementation of the processor parameter.
        The object and event types to monitor are derived from the given object types.
        @param context       a valid user Context.
        param objectTypes   Represents a list of object types to be monitored.
          @param ids         A list of physical ids that the user wants to select
          @param stamps      The corresponding state of the above physical ids
          @param adminRequest Should the processing be preformed as the admin
          @param chunkSize    Size of the objectEventList to be passed back to the
                             processChunk method.
        @exception MatrixException if an error occurs.
    */
    public static final void processObjectEvents(Context context, String where, String relWhere,
            int[] objectTypes, String [] ids, String []stamps, boolean adminRequest,
            int chunkSize, objectEventProcessor processor) throws MatrixException {
        // The event types are derived from the object types rather than supplied by the caller.
        ObjectEventTypes types = ObjectEventTypes.get(objectTypes);

        processObjectEventsInternal(context, where, relWhere, types.getObjects(), types.getEvents(), ids, stamps, adminRequest, false, processor.purgeAll(), chunkSize, processor);
    }

    /*
        This particular API defines which Events the processing logic would perform against. The user
        would specify a type and their processing logic in the implementation of the processor parameter.
        All Event whose type matches a type which is an element of this instance list, will 
        be passed to the Event processing logic.
        @param context       a valid user Context.
        param objectTypes   Represents a list of object types to be monitored. If this parameter is zero 
                            length then all object types are expected to be monitored.
          @param ids         A list of physical ids that the user wants to select
          @param stamps      The corresponding state of the above physical ids
          @param adminRequest Should the processing be preformed as the admin
          @param chunkSize    Size of the objectEventList to be passed back to the
                             processChunk method.
                            
        param eventTypes    Represents a list of supported event types. If this parameter is zero
                            length then all event types are expected to be monitored.
        @exception MatrixException if an error occurs.
    */
    public static final void processObjectEvents(Context context, String where, String relWhere,
            int[] objectTypes, int[] eventTypes, String [] ids, String []stamps, boolean adminRequest,
            int chunkSize, objectEventProcessor processor) throws MatrixException {
        processObjectEventsInternal(context, where, relWhere, objectTypes, eventTypes, ids, stamps, adminRequest, false, processor.purgeAll(), chunkSize, processor);
    }
    
    /*
        This particular API defines which Events the processing logic would perform against. The user
        would specify a type and their processing logic in the implementation of the processor parameter.
        All Event whose type matches a type which is an element of this instance list, will 
        be passed to the Event processing logic.
        @param context       a valid user Context.
        param objectTypes   Represents a list of object types to be monitored. If this parameter is zero 
                            length then all object types are expected to be monitored.
          @param ids         A list of physical ids that the user wants to select
          @param stamps      The corresponding state of the above physical ids
          @param adminRequest Should the processing be preformed as the admin
          @param relationship Should relationship events be reported
          @param chunkSize    Size of the objectEventList to be passed back to the
                             processChunk method.
                            
        param eventTypes    Represents a list of supported event types. If this parameter is zero
                            length then all event types are expected to be monitored.
        @exception MatrixException if an error occurs.
    */
    public static final void processObjectEvents(Context context, String where, String relWhere,
            int[] objectTypes, int[] eventTypes, String [] ids, String []stamps, 
            boolean adminRequest, boolean relationship,
            int chunkSize, objectEventProcessor processor) throws MatrixException {
        // The processor's purgeAll() is read before processing starts, as in the other overloads.
        processObjectEventsInternal(context, where, relWhere, objectTypes, eventTypes, ids, stamps, adminRequest, relationship, processor.purgeAll(), chunkSize, processor);
    }

    /*
        This particular API lets the caller decide directly whether the Events are purged
        after processing.
    */
    public static final void processObjectEvents(Context context, String where, String relWhere,
            int[] objectTypes, int[] eventTypes, String [] ids, String []stamps, 
            boolean adminRequest, boolean relationship, boolean purgeAll,
            int chunkSize, objectEventProcessor processor) throws MatrixException {
        // purgeAll is taken from the argument, and processor.purgeAll() is never called on this
        // path.
        processObjectEventsInternal(context, where, relWhere, objectTypes, eventTypes, ids, stamps, adminRequest, relationship, purgeAll, chunkSize, processor);
    }

    /*
        This is the internal implementation of processObjectEvents which
        is called from all the public versions
    */
    static final void processObjectEventsInternal(Context context, String where, String relWhere,
            int[] objectTypes, int[] eventTypes, String [] ids, String []stamps, 
            boolean adminRequest, boolean relationship,
            boolean purgeAll, int chunkSize, objectEventProcessor processor) throws MatrixException {

        bosInterface boInterface = context.getInterface();
        bosObjectEventsIterator iter = null;
        try
        {
            // The iterator belongs to the context's session and is registered so the checks in the
            // loop can detect that it was dropped.
            iter = boInterface.allocObjectEventsIterator(context.getSession());
            context.registerIterator(iter);
            // The purge flag also goes to the iterator here, in addition to the explicit purge
            // call after done. The type lists are checked during init, so an invalid type fails
            // before any events are read.
            init(iter, where, relWhere, objectTypes, eventTypes, ids, stamps, adminRequest, relationship, purgeAll, chunkSize);
            // process chunks from iterator
            bosObjectEventSt[] ols;
            while (true) {
                // Every pass checks that the context still holds the iterator before reading from
                // it. The iterator is dropped from the context when the transaction ends.
                if (!context.findIterator(iter))
                    throw new MatrixException("ObjectEventMonitor failure - transaction was committed/aborted");
                ols = iter.next();
                // One list is built per chunk, sized to the number of events the iterator
                // returned.
                ObjectEventList events = new ObjectEventList(ols.length);
                int j;
                for (j = 0; j < ols.length; j++)
                    events.add(new ObjectEvent(ols[j].eventOid, ols[j].physicalId, ols[j].vault, ols[j].timestamp,
                                               ols[j].objectType, ols[j].eventType, ols[j].details,
                                               ols[j].ceStamp,ols[j].selectData));
                // The iterator is checked again after the chunk is built, so a chunk is never
                // handed to the processor once the iterator is no longer registered with the
                // context.
                if (!context.findIterator(iter))
                    throw new MatrixException("ObjectEventMonitor failure - transaction was committed/aborted");

                // if the processor doesnt want any more or the iterator is finished
                if (!processor.processChunk(context, events) || ols.length == 0)
                    break;
            }
            // processChunk runs caller code that may commit or abort the transaction, so the
            // iterator is checked again before done and purge touch it.
            if (!context.findIterator(iter))
                    throw new MatrixException("ObjectEventMonitor failure - transaction was committed/aborted");
            // done runs only when the loop ends normally, either by a false return or by an empty
            // chunk, never after an exception.
            processor.done(context);
            // Purging comes only after done returns normally. If processChunk, done or any check
            // throws, nothing is purged here.
            if (purgeAll) {
                if (!context.findIterator(iter))
                    throw new MatrixException("ObjectEventMonitor failure - transaction was committed/aborted");
                iter.purge();
            }
        } catch(Exception ex) {
            // Any failure, including the MatrixException thrown above, is rewrapped with only its
            // text. The finally block unregisters and frees the iterator again afterwards.
            context.unregisterIterator(iter); // the transaction may have been committed or aborted
            throw new MatrixException(ex.toString());
        } finally {
            try {
                context.unregisterIterator(iter);
                // The iterator is freed on every path, whether processing succeeded, failed or was
                // purged.
                boInterface.freeObjectEventsIterator(context.getSession(), iter);
            } catch(Exception ex) {
                // A failure while freeing replaces any exception already thrown from the catch
                // block, so the earlier message is lost.
                throw new MatrixException(ex.toString());
            }
        }
    }

    private static void init(
        bosObjectEventsIterator iter, String where, String relWhere, 
        int [] ojbectTypes, int [] eventTypes, String [] ids, String [] stamps, 
        boolean adminRequest, boolean relationship, boolean purge, int chunkSize) throws Exception {

        // Both type arrays are converted and validated before iter.init, so an invalid type throws
        // before the iterator is set up.
        iter.init(where, relWhere, getObjectTypeList(ojbectTypes), getEventTypeList(eventTypes),
                ids, stamps, adminRequest, relationship, purge, chunkSize);
    }

    /*
        This particular API releases the Context held by this instance.
    */
    public void close() {
        // Only the stored reference is cleared. The static methods take their own Context and
        // never read this field.
        _context = null;
    }
    /*
        This particular API defines when the user wishes to programatically purges Events. They
        may have been selected (temporarily) } at "processChunk" or the can be purged as part of 

        a complete "processObjectEvents"

        @param context       a valid user Context.
        @param ids           the physical ids of the items you wish to purge
        @param objectTypes   the corresponding types of the physical ids
        @param eventTypes    the corresponding event types
        @exception MatrixException if an error occurs.
    */
    public static final void purge( Context context, String where, 
            String []ids, int []objectTypes, int []eventTypes) throws Exception {
        // ids and eventTypes must have equal lengths. objectTypes is not compared here.
        if (ids.length != eventTypes.length)
            throw new MatrixException("input array lengths do not match");
        // An empty ids array returns without calling the server. Going on would pass one-element
        // -1 wildcard type lists alongside no ids. The length check above runs first, so {} ids
        // with {1} eventTypes still throws.
        if (ids.length == 0)
            return;
        // we do not pass in stamps
        purgeInternal(context, where, ids, getObjectTypeList(objectTypes), getEventTypeList(eventTypes), new String[ids.length]);
    }

    public static final void purge(Context context, String where, String ceStamp) throws Exception
    {

	// An empty ceStamp returns without contacting the server. A null ceStamp throws
	// NullPointerException here.
	if (ceStamp.length() == 0)
	    return;

    	bosInterface intf = context.getInterface();
    	intf.purgeCEStamp(context.getSession(), where, ceStamp);
    }

    /*
        This particular API defines when the user wishes to programatically purges Events. They
        may have been selected (temporarily) } at "processChunk" or the can be purged as part of

        a complete "processObjectEvents"

        @param context       a valid user Context.
        @param ids           the physical ids of the items you wish to purge
        @param objectTypes   the corresponding types of the physical ids
        @param eventTypes    the corresponding event types
        @param  timestamps   a list of timestamps representing each individual Event
        @exception MatrixException if an error occurs.
    */
    public static final void purge( Context context, String where, String []ids, int []objectTypes, int []eventTypes,
        String []timeStamps) throws Exception {
        // No length checks are made in this overload. Empty type arrays still turn into [-1]
        // before the call.
        purgeInternal(context, where, ids, getObjectTypeList(objectTypes), getEventTypeList(eventTypes), timeStamps);
    }

    /*
        This particular API defines when the user wishes to programatically purge a List of Events.
        They may have been selected (temporarily) } at "processChunk" or they can be purged as
        part of  the "processObjectEvents".

        @param context       a valid user Context.
        @param events       a list of ObjectEvents that should be purged.
        @exception MatrixException if an error occurs.
    */
    public static final void purge( Context context, String where, ObjectEventList events) throws Exception {
        // The type lists are built first, so an event with an invalid type throws before any ids
        // or timestamps are copied.
        bosIntegerSt[] objectTypes = getObjectTypeList(events);
        bosIntegerSt[] eventTypes = getEventTypeList(events);
        String []ids = new String[events.size()];
        String []timeStamps = new String[events.size()];

        // Index i of ids, timeStamps, objectTypes and eventTypes all describe the same event.
        for (int i = 0; i < events.size(); i++) {
            ids[i] = ((ObjectEvent)events.elementAt(i)).getPhysicalId();
            timeStamps[i] = ((ObjectEvent)events.elementAt(i)).getTimestamp();
        }
        purgeInternal(context, where, ids, objectTypes, eventTypes, timeStamps);
    }
    
    /**
     * Every purge overload goes through here, with type lists that are already converted and
     * validated.
     */
    private static final void purgeInternal(Context context, String where,
            String []ids, bosIntegerSt []objectTypes, bosIntegerSt []eventTypes, 
            String []timeStamps) throws Exception {
        bosInterface boInterface = context.getInterface();
        boInterface.purge(context.getSession(), where, ids, objectTypes, eventTypes, timeStamps);
    }

    private static bosIntegerSt[] getObjectTypeList(int[] objectTypes) throws MatrixException {
        int operTypesSize = objectTypes.length;
        // An empty array becomes a one-element wildcard list. For example, {} gives [-1], {30,
        // 105} gives [30, 105], and {42} throws "invalid object type [0]: 42".
        if (operTypesSize == 0)
            operTypesSize = 1;
        bosIntegerSt[] objtyplst = new bosIntegerSt[operTypesSize];
        for (int i = 0; i < operTypesSize; i++)
            objtyplst[i] = new bosIntegerSt();
        // an empty list selects any object type (-1)
        if (objectTypes.length == 0)
                objtyplst[0].value = -1;
        else {
            for (int i = 0; i < objectTypes.length; i++){
                objtyplst[i].value = objectTypes[i];
                // Only -1, 30, 31, 105 and 107 are accepted. The first other value aborts the
                // whole conversion.
                switch (objtyplst[i].value) {
                    case -1:
                    case 30:
                    case 31:
                    case 105:
                    case 107:
                        break;
                    default:
                        throw new MatrixException("invalid object type [" + i + "]: " + objtyplst[i].value);
                }
            }
        }
        return objtyplst;
    }

    private static bosIntegerSt[] getObjectTypeList(ObjectEventList events) throws MatrixException {
        // No wildcard substitution happens here, so an empty event list gives an empty array.
        bosIntegerSt[] objtyplst = new bosIntegerSt[events.size()];

        for (int i = 0; i < events.size(); i++) {
            objtyplst[i] = new bosIntegerSt(((ObjectEvent)events.get(i)).getObjectType());
            switch (objtyplst[i].value) {
                case -1:
                case 30:
                case 31:
                case 105:
                case 107:
                    break;
                default:
                    throw new MatrixException("invalid object type [" + i + "]: " + objtyplst[i].value);
            }
        }

        return objtyplst;
    }

    private static bosIntegerSt[] getEventTypeList(int[] eventTypes) throws MatrixException {
        int operTypesSize = eventTypes.length;
        // An empty array becomes [-1], the same as for object types. Otherwise each value must be
        // -1 or 1 through 8, for example {3, 9} throws "invalid event type [1]: 9".
        if (operTypesSize == 0)
            operTypesSize = 1;
        bosIntegerSt[] evttyplst = new bosIntegerSt[operTypesSize];

        for (int i = 0; i < operTypesSize; i++)
            evttyplst[i] = new bosIntegerSt();
        // an empty list selects any event type (-1)
        if (eventTypes.length == 0)
            evttyplst[0].value = -1;
        else {
            for (int i = 0; i < eventTypes.length; i++){
                evttyplst[i].value = eventTypes[i];
                switch (evttyplst[i].value) {
                    case -1:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        break;
                    default:
                        throw new MatrixException("invalid event type [" + i + "]: " + evttyplst[i].value);
                }
            }
        }
        return evttyplst;
    }
    private static bosIntegerSt[] getEventTypeList(ObjectEventList events) throws MatrixException {
        bosIntegerSt[] evttyplst = new bosIntegerSt[events.size()];
        for (int i = 0; i < events.size(); i++)
            evttyplst[i] = new bosIntegerSt();
        for (int i = 0; i < events.size(); i++) {
            evttyplst[i].value = ((ObjectEvent)events.get(i)).getEventType();
            // Only -1 and 1 through 8 are accepted here, the same as for the int array. Any other
            // value makes purge(context, where, events) throw.
            switch (evttyplst[i].value) {
                case -1:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    break;
                default:
                    throw new MatrixException("invalid event type [" + i + "]: " + evttyplst[i].value);
            }
        }

        return evttyplst;
    }
}
