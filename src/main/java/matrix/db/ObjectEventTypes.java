/*
 * Turns small integer event codes into pairs of object type and event type, and collects the pairs
 * in two parallel lists. Each pair is taken from elements 0 and 1 of an ObjectEvent constant
 * array. add(int[]) and get pass each code through add(int), while addObjectAndType appends a
 * ready-made pair once ObjectEvent.isValid accepts it. Every one of these paths appends to both
 * lists together. getObjects and getEvents then rebuild int arrays from the lists, so the two
 * results line up index by index.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

public final class ObjectEventTypes {
    /**
     * Holds the object half of each pair; index i here belongs with index i in _eventTypesArray,
     * since each add appends to both lists.
     */
    private List<Integer> _objectTypesArray;

    private List<Integer> _eventTypesArray;

    /**
     * Holds the array built by the last getObjects call; it is rebuilt on every call.
     */
    private int[] _objectTypes;

    private int[] _eventTypes;

    boolean validated;

    public ObjectEventTypes() {
        validated = false;

        _objectTypesArray = new ArrayList<Integer>();

        _eventTypesArray = new ArrayList<Integer>();
    }

    /**
     * Builds a new instance and adds the codes in order; if any code is outside the accepted set
     * the exception propagates and no instance is returned.
     */
    public static ObjectEventTypes get(int[] eventTypes)
        throws MatrixException {
        ObjectEventTypes object = new ObjectEventTypes();

        object.add(eventTypes);

        return object;
    }

    /**
     * Codes are added one at a time with no rollback, so for {1, 99} the pair for code 1 is
     * appended before 99 throws.
     */
    public void add(int[] eventTypes)
        throws MatrixException {
        for (int i = 0; i < eventTypes.length; i++) {
            add(eventTypes[i]);
        }
    }

    /**
     * Accepts the codes 1 through 13 and -1, and maps each to one ObjectEvent constant whose
     * element 0 is the object type and element 1 the event type; any other code throws, and a
     * repeated code appends a repeated pair.
     */
    public void add(int eventType)
        throws MatrixException {
        switch (eventType) {
            case 1:
                _objectTypesArray.add(ObjectEvent.EVENT_BUSINESS_OBJECT_DELETE[0]);

                _eventTypesArray.add(ObjectEvent.EVENT_BUSINESS_OBJECT_DELETE[1]);
                break;
            case 6:
                _objectTypesArray.add(ObjectEvent.EVENT_BUSINESS_OBJECT_ADD[0]);

                _eventTypesArray.add(ObjectEvent.EVENT_BUSINESS_OBJECT_ADD[1]);
                break;
            case 7:
                _objectTypesArray.add(ObjectEvent.EVENT_BUSINESS_OBJECT_MODIFY[0]);

                _eventTypesArray.add(ObjectEvent.EVENT_BUSINESS_OBJECT_MODIFY[1]);
                break;
            case 2:
                _objectTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_DELETE[0]);

                _eventTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_DELETE[1]);
                break;
            case 8:
                _objectTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_ADD[0]);

                _eventTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_ADD[1]);
                break;
            case 10:
                _objectTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_MODIFY[0]);

                _eventTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_MODIFY[1]);
                break;
            case 11:
                _objectTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_MODIFYFROM[0]);

                _eventTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_MODIFYFROM[1]);
                break;
            case 12:
                _objectTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_MODIFYTO[0]);

                _eventTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_MODIFYTO[1]);
                break;
            case 13:
                _objectTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_MODIFYTYPE[0]);

                _eventTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_MODIFYTYPE[1]);
                break;
            case 3:
                _objectTypesArray.add(ObjectEvent.EVENT_BUSINESS_OBJECT_BESTSOFAR[0]);

                _eventTypesArray.add(ObjectEvent.EVENT_BUSINESS_OBJECT_BESTSOFAR[1]);
                break;
            case 4:
                _objectTypesArray.add(ObjectEvent.EVENT_BUSINESS_OBJECT_CUSTOM[0]);

                _eventTypesArray.add(ObjectEvent.EVENT_BUSINESS_OBJECT_CUSTOM[1]);
                break;
            case 5:
                _objectTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_CUSTOM[0]);

                _eventTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_CUSTOM[1]);
                break;
            case 9:
                _objectTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_BESTSOFAR[0]);

                _eventTypesArray.add(ObjectEvent.EVENT_RELATIONSHIP_BESTSOFAR[1]);
                break;
            // Code -1 has no constant behind it and stores -1 in both lists.
            case -1:
                _objectTypesArray.add(-1);
                _eventTypesArray.add(-1);
                break;
            default:
                throw new MatrixException("ObjectEventTypes.add(int) illegal input: " + eventType);
        }
    }

    /**
     * The array must have at least elements 0 and 1; element 0 goes to the object list and element
     * 1 to the event list.
     */
    public void addObjectAndType(int[] objectAndType)
        throws MatrixException {
        if (ObjectEvent.isValid(objectAndType)) {
            _objectTypesArray.add(objectAndType[0]);

            _eventTypesArray.add(objectAndType[1]);
        } else {
            throw new MatrixException("Invalid event/type: " + objectAndType[0] + "/" + objectAndType[1]);
        }
    }

    /**
     * Copies the list to an Object array and converts each Integer through toString and parseInt;
     * an empty list gives a zero-length array, and the returned array is the cached field itself.
     */
    public int[] getObjects() {
        int i = 0;
        Object[] items = _objectTypesArray.toArray();
        _objectTypes = new int[items.length];
        for (i = 0; i < items.length; i++) {
            _objectTypes[i] = Integer.parseInt(items[i].toString());
        }
        return _objectTypes;
    }

    /**
     * Builds the event array the same way as getObjects, so for the same sequence of adds both
     * arrays have equal length.
     */
    public int[] getEvents() {
        int i = 0;
        Object[] items = _eventTypesArray.toArray();
        _eventTypes = new int[items.length];
        for (i = 0; i < items.length; i++) {
            _eventTypes[i] = Integer.parseInt(items[i].toString());
        }
        return _eventTypes;
    }
}
