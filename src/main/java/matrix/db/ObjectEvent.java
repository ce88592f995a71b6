/*
 * Holds one event recorded against a business object or relationship: its event id, physical id,
 * vault, timestamp, object and event type codes, optional details, CE stamp and requested
 * selectables. It also translates between two numberings of event kinds. The API numbering is a
 * single code from FIRST_EVENT to MAX_EVENT (1 to 13, plus -1 for all events), while the stored
 * form is a pair of object type and event type, such as {30, 2}. toArray maps an API code to a
 * pair, getBasicEventType maps a stored pair back to an API code, and isValid checks a pair
 * against the static VALID_EVENTS table. Every constructor rebuilds that shared table before
 * setting the instance fields, and instances expose only getters, so their fields do not change
 * after construction.
 */
package matrix.db;

import com.calnera.jdl.bosSelectObjectsSt;

import matrix.util.MatrixException;

//
// Define the ObjectEvent as a final so that it cannot be extended.
//
public final class ObjectEvent
{
	// uniquely identifies this event
    private String _eventOid;

    // the physical id of the object
    private String _physicalId;

    // the vault of the object
    private String _vault;

    // the timestamp of the event
    private String _timestamp;

    // secondary filtering info, if any
    private String _details;

    // the CE stamp of the event, if any
    private String _ceStamp;

    // the object type of the object
    private int _objectType;

    // the event type
    private int _eventType;

    // the requested Selectables
    private ObjectWithSelect _selects;

    // include all types of events that reference object passed in
    public static final int ALL_EVENTS = -1;
    // include only DELETE events
    public static final int BUSINESS_OBJECT_DELETE_EVENT = 1;
    // include only Relationship DELETE events
    public static final int RELATIONSHIP_DELETE_EVENT = 2;
    // include only BESTSOFAR events
    public static final int BUSINESS_OBJECT_BESTSOFAR_EVENT = 3;
    // include CUSTOM events
    public static final int BUSINESS_OBJECT_CUSTOM_EVENT = 4;
    // include only Relationship CUSTOM events
    public static final int RELATIONSHIP_CUSTOM_EVENT = 5;
    // include only ADD events
    public static final int BUSINESS_OBJECT_ADD_EVENT = 6;
    // include only MODIFY events
    public static final int BUSINESS_OBJECT_MODIFY_EVENT = 7;
    // include only Relationship ADD events
    public static final int RELATIONSHIP_ADD_EVENT = 8;
    // include only Relationship BESTSOFAR events
    public static final int RELATIONSHIP_BESTSOFAR_EVENT = 9;
    // include only Relationship Modify events
    public static final int RELATIONSHIP_MODIFY_EVENT = 10;
    // include only Relationship Modify From Side events
    public static final int RELATIONSHIP_MODIFYFROM_EVENT = 11;
    // include only Relationship Modify To Side events
    public static final int RELATIONSHIP_MODIFYTO_EVENT = 12;
    // include only Relationship Modify TypeEvents
    public static final int RELATIONSHIP_MODIFYTYPE_EVENT = 13;

    /**
     * FIRST_EVENT and MAX_EVENT bound the single API codes above, 1 through 13; ALL_EVENTS at -1
     * lies outside this range.
     */
    public static final int FIRST_EVENT = 1;
    public static final int MAX_EVENT = 13;

    // Types of objects when found in ObjectEvent
    public static final int TYPE_ALL = -1;
    /**
     * Object type codes as found in a stored event; TYPE_RELATIONSHIP (107) sits beside the static
     * (31) and dynamic (105) kinds, and isRelationshipEvent and getBasicEventType treat all three
     * as relationships.
     */
    public static final int TYPE_BUSINESS_OBJECT = 30;
    public static final int TYPE_RELATIONSHIP = 107;
    public static final int TYPE_STATIC_RELATIONSHIP = 31;
    public static final int TYPE_DYNAMIC_RELATIONSHIP = 105;

    /**
     * Text forms of three object type codes, matching the int values 30, 31 and 105;
     * TYPE_RELATIONSHIP has no text form here.
     */
    public static final String TYPE_BUSINESS_OBJECT_STRING = "30";
    public static final String TYPE_STATIC_RELATIONSHIP_STRING = "31";
    public static final String TYPE_DYNAMIC_RELATIONSHIP_STRING = "105";

    // Types of events when found in ObjectEvent
    public static final int EVENT_ALL = -1; // matches all
    /**
     * Event type codes in the stored numbering, separate from the API codes above: EVENT_ADD is 1
     * here, while code 1 in the API numbering means a business object delete, so values from the
     * two sets must not be mixed. EVENT_MODIFYFROM through EVENT_MODIFYTYPE (6 to 8) are paired
     * only with relationship types below.
     */
    public static final int EVENT_ADD = 1;
    public static final int EVENT_DELETE = 2;
    public static final int EVENT_BESTSOFAR = 3;
    public static final int EVENT_CUSTOM = 4;
    public static final int EVENT_MODIFY = 5;
    public static final int EVENT_MODIFYFROM = 6;
    public static final int EVENT_MODIFYTO = 7;
    public static final int EVENT_MODIFYTYPE = 8;

	// DB to API mapping of events
    // index 0 is object type and index 1 is event type

    // match all
    public static final int EVENT_ALL_EVENTS[] = {TYPE_ALL, EVENT_ALL};

	// business object event types
    public static final int EVENT_BUSINESS_OBJECT_ADD[]= {TYPE_BUSINESS_OBJECT, EVENT_ADD};
    /**
     * Business objects have pairs only for add, delete, best-so-far, custom and modify; no pair of
     * type 30 with EVENT_MODIFYFROM, EVENT_MODIFYTO or EVENT_MODIFYTYPE exists.
     */
    public static final int EVENT_BUSINESS_OBJECT_DELETE[]= {TYPE_BUSINESS_OBJECT, EVENT_DELETE};
    public static final int EVENT_BUSINESS_OBJECT_BESTSOFAR[]= {TYPE_BUSINESS_OBJECT, EVENT_BESTSOFAR};
    public static final int EVENT_BUSINESS_OBJECT_CUSTOM[]= {TYPE_BUSINESS_OBJECT, EVENT_CUSTOM};
    public static final int EVENT_BUSINESS_OBJECT_MODIFY[]= {TYPE_BUSINESS_OBJECT, EVENT_MODIFY};



    // relationship event types
    public static final int EVENT_RELATIONSHIP_ADD[] = {TYPE_RELATIONSHIP, EVENT_ADD};
    /**
     * Each relationship event kind appears three times, once for each relationship object type
     * 107, 31 and 105, so a stored pair with any of these types can pass isValid.
     */
    public static final int EVENT_STATIC_RELATIONSHIP_ADD[] = {TYPE_STATIC_RELATIONSHIP, EVENT_ADD};
    public static final int EVENT_DYNAMIC_RELATIONSHIP_ADD[] = {TYPE_DYNAMIC_RELATIONSHIP, EVENT_ADD};

    public static final int EVENT_RELATIONSHIP_DELETE[] = {TYPE_RELATIONSHIP, EVENT_DELETE};
    public static final int EVENT_STATIC_RELATIONSHIP_DELETE[] = {TYPE_STATIC_RELATIONSHIP, EVENT_DELETE};
    public static final int EVENT_DYNAMIC_RELATIONSHIP_DELETE[] = {TYPE_DYNAMIC_RELATIONSHIP, EVENT_DELETE};

    public static final int EVENT_RELATIONSHIP_BESTSOFAR[] = {TYPE_RELATIONSHIP, EVENT_BESTSOFAR};
    public static final int EVENT_STATIC_RELATIONSHIP_BESTSOFAR[] = {TYPE_STATIC_RELATIONSHIP, EVENT_BESTSOFAR};
    public static final int EVENT_DYNAMIC_RELATIONSHIP_BESTSOFAR[] = {TYPE_DYNAMIC_RELATIONSHIP, EVENT_BESTSOFAR};

    public static final int EVENT_RELATIONSHIP_CUSTOM[] = {TYPE_RELATIONSHIP, EVENT_CUSTOM};
    public static final int EVENT_STATIC_RELATIONSHIP_CUSTOM[] = {TYPE_STATIC_RELATIONSHIP, EVENT_CUSTOM};
    public static final int EVENT_DYNAMIC_RELATIONSHIP_CUSTOM[] = {TYPE_DYNAMIC_RELATIONSHIP, EVENT_CUSTOM};

    public static final int EVENT_RELATIONSHIP_MODIFY[] = {TYPE_RELATIONSHIP, EVENT_MODIFY};
    public static final int EVENT_STATIC_RELATIONSHIP_MODIFY[] = {TYPE_STATIC_RELATIONSHIP, EVENT_MODIFY};
    public static final int EVENT_DYNAMIC_RELATIONSHIP_MODIFY[] = {TYPE_DYNAMIC_RELATIONSHIP, EVENT_MODIFY};

    public static final int EVENT_RELATIONSHIP_MODIFYFROM[] = {TYPE_RELATIONSHIP, EVENT_MODIFYFROM};
    public static final int EVENT_STATIC_RELATIONSHIP_MODIFYFROM[] = {TYPE_STATIC_RELATIONSHIP, EVENT_MODIFYFROM};
    public static final int EVENT_DYNAMIC_RELATIONSHIP_MODIFYFROM[] = {TYPE_DYNAMIC_RELATIONSHIP, EVENT_MODIFYFROM};


    public static final int EVENT_RELATIONSHIP_MODIFYTO[] = {TYPE_RELATIONSHIP, EVENT_MODIFYTO};
    public static final int EVENT_STATIC_RELATIONSHIP_MODIFYTO[] = {TYPE_STATIC_RELATIONSHIP, EVENT_MODIFYTO};
    public static final int EVENT_DYNAMIC_RELATIONSHIP_MODIFYTO[] = {TYPE_DYNAMIC_RELATIONSHIP, EVENT_MODIFYTO};


    public static final int EVENT_RELATIONSHIP_MODIFYTYPE[] = {TYPE_RELATIONSHIP, EVENT_MODIFYTYPE};
    public static final int EVENT_STATIC_RELATIONSHIP_MODIFYTYPE[] = {TYPE_STATIC_RELATIONSHIP, EVENT_MODIFYTYPE};
    public static final int EVENT_DYNAMIC_RELATIONSHIP_MODIFYTYPE[] = {TYPE_DYNAMIC_RELATIONSHIP, EVENT_MODIFYTYPE};

    // table of valid events, rebuilt by every constructor
    public static int VALID_EVENTS[][];

    /**
     * Maps one API event code to its stored {object type, event type} pair and returns the public
     * constant array itself rather than a copy. For example, toArray(RELATIONSHIP_DELETE_EVENT),
     * with code 2, returns {107, 2}, and toArray(-1) returns {-1, -1}.
     */
    public static int[] toArray(int eventType) throws MatrixException
    {
        // Only codes 1, 2, 3, 4, 5, 7, 10, 11, 12, 13 and -1 have cases here; codes 6, 8 and 9 and
        // any other value reach the default and throw MatrixException with the code in its
        // message.
        switch(eventType)
        {
            case BUSINESS_OBJECT_DELETE_EVENT:
                return EVENT_BUSINESS_OBJECT_DELETE;
            case BUSINESS_OBJECT_BESTSOFAR_EVENT:
                return EVENT_BUSINESS_OBJECT_BESTSOFAR;
            case BUSINESS_OBJECT_CUSTOM_EVENT:
                return EVENT_BUSINESS_OBJECT_CUSTOM;
            case BUSINESS_OBJECT_MODIFY_EVENT:
                return EVENT_BUSINESS_OBJECT_MODIFY;

            // Relationship API codes resolve to the type 107 pairs, never to the static (31) or
            // dynamic (105) forms.
            case RELATIONSHIP_DELETE_EVENT:
                return EVENT_RELATIONSHIP_DELETE;
            case RELATIONSHIP_CUSTOM_EVENT:
                return EVENT_RELATIONSHIP_CUSTOM;
            case RELATIONSHIP_MODIFY_EVENT:
                return EVENT_RELATIONSHIP_MODIFY;
                 case RELATIONSHIP_MODIFYFROM_EVENT:
                return EVENT_RELATIONSHIP_MODIFYFROM;
                 case RELATIONSHIP_MODIFYTO_EVENT:
                return EVENT_RELATIONSHIP_MODIFYTO;
                case RELATIONSHIP_MODIFYTYPE_EVENT:
                return EVENT_RELATIONSHIP_MODIFYTYPE;
        case ALL_EVENTS:
                return EVENT_ALL_EVENTS;
            default:
                throw new MatrixException("Unknown event " + eventType);
        }
    }

    /**
     * Returns true only when the array holds exactly two ints that match some row of VALID_EVENTS
     * on both object type and event type. It reads the static table as last filled by a
     * constructor.
     */
    static boolean isValid(int [] event)
    {
        // The length check comes first so that arrays of length 0 or 1 return false instead of
        // indexing past their end; longer arrays are rejected as well.
        if(event.length != 2)
        {
            return false;
        }
        // Linear scan over the 30 rows; for example, {31, 5} matches row 19 and returns true,
        // while {30, 6} matches no row because business objects have no modify-from pair, so the
        // loop ends and false is returned.
        for(int i = 0; i < VALID_EVENTS.length; i++)
        {
            if(event[0] == VALID_EVENTS[i][0] &&
               event[1] == VALID_EVENTS[i][1])
            {
                return true;
            }

        }
        return false;
    }

    /**
     * Copy constructor that refills the shared VALID_EVENTS table and then copies every field of
     * the given event. Object fields are copied as references, so the copy and the source share
     * the same ObjectWithSelect. A null argument throws NullPointerException at the first field
     * read, after the table has already been rebuilt.
     */
    public ObjectEvent(ObjectEvent objectEvent)
    {
        // A fresh 30-row array replaces the static table. Each 2-element row allocated here is
        // then replaced by a reference to the matching public constant array, not a copy of it.
        // Rows follow the constants' declaration order, with the all-events pair at row 0.
        VALID_EVENTS = new int[30][2];
        VALID_EVENTS[0] = EVENT_ALL_EVENTS;
        VALID_EVENTS[1] = EVENT_BUSINESS_OBJECT_ADD;
        VALID_EVENTS[2] = EVENT_BUSINESS_OBJECT_DELETE;
        VALID_EVENTS[3] = EVENT_BUSINESS_OBJECT_BESTSOFAR;
        VALID_EVENTS[4] = EVENT_BUSINESS_OBJECT_CUSTOM;
        VALID_EVENTS[5] = EVENT_BUSINESS_OBJECT_MODIFY;

        VALID_EVENTS[6] = EVENT_RELATIONSHIP_ADD;
        VALID_EVENTS[7] = EVENT_STATIC_RELATIONSHIP_ADD;
    VALID_EVENTS[8] = EVENT_DYNAMIC_RELATIONSHIP_ADD;
    VALID_EVENTS[9] = EVENT_RELATIONSHIP_DELETE;
    VALID_EVENTS[10] = EVENT_STATIC_RELATIONSHIP_DELETE;
    VALID_EVENTS[11] = EVENT_DYNAMIC_RELATIONSHIP_DELETE;
    VALID_EVENTS[12] = EVENT_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[13] = EVENT_STATIC_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[14] = EVENT_DYNAMIC_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[15] = EVENT_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[16] = EVENT_STATIC_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[17] = EVENT_DYNAMIC_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[18] = EVENT_RELATIONSHIP_MODIFY;
    VALID_EVENTS[19] = EVENT_STATIC_RELATIONSHIP_MODIFY;
    VALID_EVENTS[20] = EVENT_DYNAMIC_RELATIONSHIP_MODIFY;
    VALID_EVENTS[21] = EVENT_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[22] = EVENT_STATIC_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[23] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[24] = EVENT_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[25] = EVENT_STATIC_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[26] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[27] = EVENT_RELATIONSHIP_MODIFYTYPE;
    VALID_EVENTS[28] = EVENT_STATIC_RELATIONSHIP_MODIFYTYPE;
    VALID_EVENTS[29] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYTYPE;

        _eventOid = objectEvent._eventOid;
        _physicalId = objectEvent._physicalId;
        _vault = objectEvent._vault;
        _timestamp = objectEvent._timestamp;
        _objectType = objectEvent._objectType;
        _eventType = objectEvent._eventType;
        _selects = objectEvent._selects;
        _ceStamp = objectEvent._ceStamp;
        _details = objectEvent._details;

    }

    /**
     * Builds an event with no selectables: _selects is null, and details and CE stamp are set to
     * empty strings rather than null. Type codes are stored as given, without any check against
     * VALID_EVENTS.
     */
    protected ObjectEvent(String eventOid,
                       String physicalId,
                       String vault,
                       String timeStamp,
                       int objectType,
                       int eventType)
    {
        // Rebuilds the shared table exactly as the copy constructor does, replacing the array that
        // any earlier instance installed.
        VALID_EVENTS = new int[30][2];
        VALID_EVENTS[0] = EVENT_ALL_EVENTS;
        VALID_EVENTS[1] = EVENT_BUSINESS_OBJECT_ADD;
        VALID_EVENTS[2] = EVENT_BUSINESS_OBJECT_DELETE;
        VALID_EVENTS[3] = EVENT_BUSINESS_OBJECT_BESTSOFAR;
        VALID_EVENTS[4] = EVENT_BUSINESS_OBJECT_CUSTOM;
        VALID_EVENTS[5] = EVENT_BUSINESS_OBJECT_MODIFY;

        VALID_EVENTS[6] = EVENT_RELATIONSHIP_ADD;
        VALID_EVENTS[7] = EVENT_STATIC_RELATIONSHIP_ADD;
    VALID_EVENTS[8] = EVENT_DYNAMIC_RELATIONSHIP_ADD;
    VALID_EVENTS[9] = EVENT_RELATIONSHIP_DELETE;
    VALID_EVENTS[10] = EVENT_STATIC_RELATIONSHIP_DELETE;
    VALID_EVENTS[11] = EVENT_DYNAMIC_RELATIONSHIP_DELETE;
    VALID_EVENTS[12] = EVENT_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[13] = EVENT_STATIC_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[14] = EVENT_DYNAMIC_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[15] = EVENT_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[16] = EVENT_STATIC_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[17] = EVENT_DYNAMIC_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[18] = EVENT_RELATIONSHIP_MODIFY;
    VALID_EVENTS[19] = EVENT_STATIC_RELATIONSHIP_MODIFY;
    VALID_EVENTS[20] = EVENT_DYNAMIC_RELATIONSHIP_MODIFY;
    VALID_EVENTS[21] = EVENT_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[22] = EVENT_STATIC_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[23] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[24] = EVENT_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[25] = EVENT_STATIC_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[26] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[27] = EVENT_RELATIONSHIP_MODIFYTYPE;
    VALID_EVENTS[28] = EVENT_STATIC_RELATIONSHIP_MODIFYTYPE;
    VALID_EVENTS[29] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYTYPE;


        _eventOid = eventOid;
        _physicalId = physicalId;
        _vault = vault;
        _timestamp = timeStamp;
        _objectType = objectType;
        _eventType = eventType;
        _selects = null;
        _ceStamp = "";
        _details = "";
    }

    /**
     * Like the six-argument constructor, but takes details and CE stamp from the caller and stores
     * them as given, so a null argument stays null; _selects stays null.
     */
    protected ObjectEvent(String eventOid,
                       String physicalId,
                       String vault,
                       String timeStamp,
                       int objectType,
                       int eventType,
                       String details,
                       String ceStamp)
    {
        // Same 30-row rebuild of the shared table as in the other constructors.
        VALID_EVENTS = new int[30][2];
        VALID_EVENTS[0] = EVENT_ALL_EVENTS;
        VALID_EVENTS[1] = EVENT_BUSINESS_OBJECT_ADD;
        VALID_EVENTS[2] = EVENT_BUSINESS_OBJECT_DELETE;
        VALID_EVENTS[3] = EVENT_BUSINESS_OBJECT_BESTSOFAR;
        VALID_EVENTS[4] = EVENT_BUSINESS_OBJECT_CUSTOM;
        VALID_EVENTS[5] = EVENT_BUSINESS_OBJECT_MODIFY;

        VALID_EVENTS[6] = EVENT_RELATIONSHIP_ADD;
        VALID_EVENTS[7] = EVENT_STATIC_RELATIONSHIP_ADD;
    VALID_EVENTS[8] = EVENT_DYNAMIC_RELATIONSHIP_ADD;
    VALID_EVENTS[9] = EVENT_RELATIONSHIP_DELETE;
    VALID_EVENTS[10] = EVENT_STATIC_RELATIONSHIP_DELETE;
    VALID_EVENTS[11] = EVENT_DYNAMIC_RELATIONSHIP_DELETE;
    VALID_EVENTS[12] = EVENT_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[13] = EVENT_STATIC_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[14] = EVENT_DYNAMIC_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[15] = EVENT_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[16] = EVENT_STATIC_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[17] = EVENT_DYNAMIC_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[18] = EVENT_RELATIONSHIP_MODIFY;
    VALID_EVENTS[19] = EVENT_STATIC_RELATIONSHIP_MODIFY;
    VALID_EVENTS[20] = EVENT_DYNAMIC_RELATIONSHIP_MODIFY;
    VALID_EVENTS[21] = EVENT_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[22] = EVENT_STATIC_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[23] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[24] = EVENT_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[25] = EVENT_STATIC_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[26] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[27] = EVENT_RELATIONSHIP_MODIFYTYPE;
    VALID_EVENTS[28] = EVENT_STATIC_RELATIONSHIP_MODIFYTYPE;
    VALID_EVENTS[29] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYTYPE;


        _eventOid = eventOid;
        _physicalId = physicalId;
        _vault = vault;
        _timestamp = timeStamp;
        _objectType = objectType;
        _eventType = eventType;
        _details = details;
        _ceStamp = ceStamp;
        _selects = null;
    }

    /**
     * Builds an event that carries selectables taken from the result structure. When the
     * structure's list has at least one entry, only list[0] is used together with its strings;
     * with an empty list, an empty ObjectWithSelect is stored instead of null. Details and CE
     * stamp become empty strings.
     */
    protected ObjectEvent(String eventOid,
                       String physicalId,
                       String vault,
                       String timeStamp,
                       int objectType,
                       int eventType,
                       bosSelectObjectsSt selects)
    {
        // Same 30-row rebuild of the shared table as in the other constructors.
        VALID_EVENTS = new int[30][2];
        VALID_EVENTS[0] = EVENT_ALL_EVENTS;
        VALID_EVENTS[1] = EVENT_BUSINESS_OBJECT_ADD;
        VALID_EVENTS[2] = EVENT_BUSINESS_OBJECT_DELETE;
        VALID_EVENTS[3] = EVENT_BUSINESS_OBJECT_BESTSOFAR;
        VALID_EVENTS[4] = EVENT_BUSINESS_OBJECT_CUSTOM;
        VALID_EVENTS[5] = EVENT_BUSINESS_OBJECT_MODIFY;

        VALID_EVENTS[6] = EVENT_RELATIONSHIP_ADD;
        VALID_EVENTS[7] = EVENT_STATIC_RELATIONSHIP_ADD;
    VALID_EVENTS[8] = EVENT_DYNAMIC_RELATIONSHIP_ADD;
    VALID_EVENTS[9] = EVENT_RELATIONSHIP_DELETE;
    VALID_EVENTS[10] = EVENT_STATIC_RELATIONSHIP_DELETE;
    VALID_EVENTS[11] = EVENT_DYNAMIC_RELATIONSHIP_DELETE;
    VALID_EVENTS[12] = EVENT_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[13] = EVENT_STATIC_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[14] = EVENT_DYNAMIC_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[15] = EVENT_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[16] = EVENT_STATIC_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[17] = EVENT_DYNAMIC_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[18] = EVENT_RELATIONSHIP_MODIFY;
    VALID_EVENTS[19] = EVENT_STATIC_RELATIONSHIP_MODIFY;
    VALID_EVENTS[20] = EVENT_DYNAMIC_RELATIONSHIP_MODIFY;
    VALID_EVENTS[21] = EVENT_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[22] = EVENT_STATIC_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[23] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[24] = EVENT_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[25] = EVENT_STATIC_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[26] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[27] = EVENT_RELATIONSHIP_MODIFYTYPE;
    VALID_EVENTS[28] = EVENT_STATIC_RELATIONSHIP_MODIFYTYPE;
    VALID_EVENTS[29] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYTYPE;


        _eventOid = eventOid;
        _physicalId = physicalId;
        _vault = vault;
        _timestamp = timeStamp;
        _objectType = objectType;
        _eventType = eventType;
        // Entries after list[0] are ignored, and an empty list still yields a non-null _selects,
        // so getSelects returns an object here, unlike the constructors without selectables.
        if(selects.list.length > 0)
    {
            _selects = new ObjectWithSelect(selects.strings, selects.list[0]);
    } else {
            _selects = new ObjectWithSelect();
        }
        _details = "";
        _ceStamp = "";
    }

    /**
     * The only public constructor that takes field values directly; it combines details, CE stamp
     * and selectables. Unlike the protected selectables constructor, it checks selects for null
     * before reading it.
     */
    public ObjectEvent(String eventOid,
                       String physicalId,
                       String vault,
                       String timeStamp,
                       int objectType,
                       int eventType,
                       String details,
                       String ceStamp,
                       bosSelectObjectsSt selects)
    {
        // Same 30-row rebuild of the shared table as in the other constructors.
        VALID_EVENTS = new int[30][2];
        VALID_EVENTS[0] = EVENT_ALL_EVENTS;
        VALID_EVENTS[1] = EVENT_BUSINESS_OBJECT_ADD;
        VALID_EVENTS[2] = EVENT_BUSINESS_OBJECT_DELETE;
        VALID_EVENTS[3] = EVENT_BUSINESS_OBJECT_BESTSOFAR;
        VALID_EVENTS[4] = EVENT_BUSINESS_OBJECT_CUSTOM;
        VALID_EVENTS[5] = EVENT_BUSINESS_OBJECT_MODIFY;

        VALID_EVENTS[6] = EVENT_RELATIONSHIP_ADD;
        VALID_EVENTS[7] = EVENT_STATIC_RELATIONSHIP_ADD;
    VALID_EVENTS[8] = EVENT_DYNAMIC_RELATIONSHIP_ADD;
    VALID_EVENTS[9] = EVENT_RELATIONSHIP_DELETE;
    VALID_EVENTS[10] = EVENT_STATIC_RELATIONSHIP_DELETE;
    VALID_EVENTS[11] = EVENT_DYNAMIC_RELATIONSHIP_DELETE;
    VALID_EVENTS[12] = EVENT_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[13] = EVENT_STATIC_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[14] = EVENT_DYNAMIC_RELATIONSHIP_BESTSOFAR;
    VALID_EVENTS[15] = EVENT_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[16] = EVENT_STATIC_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[17] = EVENT_DYNAMIC_RELATIONSHIP_CUSTOM;
    VALID_EVENTS[18] = EVENT_RELATIONSHIP_MODIFY;
    VALID_EVENTS[19] = EVENT_STATIC_RELATIONSHIP_MODIFY;
    VALID_EVENTS[20] = EVENT_DYNAMIC_RELATIONSHIP_MODIFY;
    VALID_EVENTS[21] = EVENT_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[22] = EVENT_STATIC_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[23] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYFROM;
    VALID_EVENTS[24] = EVENT_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[25] = EVENT_STATIC_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[26] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYTO;
    VALID_EVENTS[27] = EVENT_RELATIONSHIP_MODIFYTYPE;
    VALID_EVENTS[28] = EVENT_STATIC_RELATIONSHIP_MODIFYTYPE;
    VALID_EVENTS[29] = EVENT_DYNAMIC_RELATIONSHIP_MODIFYTYPE;


        _eventOid = eventOid;
        _physicalId = physicalId;
        _vault = vault;
        _timestamp = timeStamp;
        _objectType = objectType;
        _eventType = eventType;
        _details = details;
        _ceStamp = ceStamp;

        // A null selects leaves _selects at its default of null, so getSelects returns null. A
        // non-null one is converted as in the protected constructor, using only list[0] when the
        // list has entries.
        if(selects != null)
        {
            if(selects.list.length > 0)
            {
                _selects = new ObjectWithSelect(selects.strings, selects.list[0]);
            } else {
                _selects = new ObjectWithSelect();
            }
        }
    }

    // get event oid for this event
    public String getOid()
    {
        return _eventOid;
    }

    public String getPhysicalId()
    {
        return _physicalId;
    }

    public String getVault()
    {
        return _vault;
    }

    public String getTimestamp()
    {
        return _timestamp;
    }

    /**
     * Converts the stored pair back into a single API code. The object type picks the group, with
     * 107, 31 and 105 all landing in the relationship group, and the event type picks the code
     * within it. For example, type 31 with event 2 gives RELATIONSHIP_DELETE_EVENT (2), and type
     * 30 with event 1 gives BUSINESS_OBJECT_ADD_EVENT (6).
     */
    public int getBasicEventType()
    {
        switch(_objectType)
        {
            case TYPE_BUSINESS_OBJECT:
                switch(_eventType)
                {
                    case EVENT_ADD:
                        return BUSINESS_OBJECT_ADD_EVENT;
                    case EVENT_DELETE:
                        return BUSINESS_OBJECT_DELETE_EVENT;
                    case EVENT_BESTSOFAR:
                        return BUSINESS_OBJECT_BESTSOFAR_EVENT;
                    case EVENT_CUSTOM:
                        return BUSINESS_OBJECT_CUSTOM_EVENT;
                    case EVENT_MODIFY:
                        return BUSINESS_OBJECT_MODIFY_EVENT;
                }
                // A business object event type outside 1 to 5, such as 6, finds no case and breaks
                // out to the final return of -1.
                break;
            case TYPE_RELATIONSHIP:
            case TYPE_STATIC_RELATIONSHIP:
            case TYPE_DYNAMIC_RELATIONSHIP:
                switch(_eventType)
                {
                    case EVENT_ADD:
                        return RELATIONSHIP_ADD_EVENT;
                    case EVENT_DELETE:
                        return RELATIONSHIP_DELETE_EVENT;
                    case EVENT_BESTSOFAR:
                        return RELATIONSHIP_BESTSOFAR_EVENT;
                    case EVENT_CUSTOM:
                        return RELATIONSHIP_CUSTOM_EVENT;
                    case EVENT_MODIFY:
                        return RELATIONSHIP_MODIFY_EVENT;
                    case EVENT_MODIFYFROM:
                        return RELATIONSHIP_MODIFYFROM_EVENT;
                    case EVENT_MODIFYTO:
                        return RELATIONSHIP_MODIFYTO_EVENT;
                    case EVENT_MODIFYTYPE:
                        return RELATIONSHIP_MODIFYTYPE_EVENT;
                }
                break;
        }
        // Unknown object types, including TYPE_ALL (-1), and unmatched event types end here; the
        // returned -1 has the same value as ALL_EVENTS.
        return -1;
    }

    // get event type for this event
    public int getEventType()
    {
        // Returns the stored event type code (EVENT_ADD and the others), not the API code;
        // getBasicEventType gives the API code.
        return _eventType;
    }

    public int getObjectType()
    {
        // Returns the stored object type code, such as 30 or 107, exactly as given at
        // construction.
        return _objectType;
    }

    // get details field for this event
    public String getDetails()
    {
        return _details;
    }

    // get ceStamp field for this event
    public String getCEStamp()
    {
        return _ceStamp;
    }


    // get requested selectables
    public ObjectWithSelect getSelects()
    {
        // Null when the event was built without selectables or with a null selects argument; an
        // empty ObjectWithSelect when the selects list was empty.
        return _selects;
    }

    // return true if is a type of BusinessObjectEvent
    public boolean isBusinessObjectEvent()
    {
        // Delegates to the static check with this event's object type.
        return isBusinessObjectEvent(_objectType);
    }

    // return true if is a type of RelationshipEvent object
    public boolean isRelationshipEvent()
    {
        return isRelationshipEvent(_objectType);
    }

    /**
     * True only for code 30; TYPE_ALL and all relationship codes give false, so no event is both a
     * business object event and a relationship event.
     */
    public static boolean isBusinessObjectEvent(int objectType)
    {
        switch(objectType)
        {
            case TYPE_BUSINESS_OBJECT:
                    return true;
            default:
                    return false;
        }
    }

    /**
     * True for the three relationship codes 107, 31 and 105; 30, -1 and any other code give false,
     * so an event with an unknown object type is neither kind.
     */
    public static boolean isRelationshipEvent(int objectType)
    {
        switch(objectType)
        {
            case TYPE_RELATIONSHIP:
            case TYPE_STATIC_RELATIONSHIP:
            case TYPE_DYNAMIC_RELATIONSHIP:
                    return true;
            default:
                    return false;
        }
    }
}
