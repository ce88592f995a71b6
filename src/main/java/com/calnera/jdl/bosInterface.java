/*
 * Declares the remote contract for a server-side object service: trace and XML flags, session
 * setup, bulk select and relationship queries that return bosSelectObjectsDataSt, allocX/freeX
 * pairs for server objects, and helpers for contexts, time, mail, lattice stamps, purging, batch
 * clone/revise and paths. Apart from the stack-trace, origin-trace and XML accessors near the top,
 * every method takes a MatrixSession as its first argument, so a caller holds one session and
 * passes it through each call. Each allocator has a free method that takes the session and the
 * returned object back, and several allocators share one free method. Every method declares both
 * Exception and RemoteException, so callers must catch or rethrow both.
 */
package com.calnera.jdl;

import java.rmi.RemoteException;

/**
 * Extends bosErrorObject, so an implementation must provide whatever that interface declares
 * alongside the methods below.
 */
public interface bosInterface extends bosErrorObject {

    /**
     * The two setStackTrace overloads differ only in the leading session; this one, like the
     * getter below, needs no MatrixSession at all.
     */
    void setStackTrace(String value) throws Exception, RemoteException;
    void setStackTrace(MatrixSession session_in, String value) throws Exception, RemoteException;
    String getStackTrace() throws Exception, RemoteException;

    /**
     * Only a getter is declared for the origin-trace flag, so callers can read it but this
     * interface gives no way to set it.
     */
    boolean getOriginTrace() throws Exception, RemoteException;

    /**
     * The XML stack trace is a string with its own getter and setter, kept apart from the boolean
     * XML flag declared just below.
     */
    String getXMLStackTrace() throws Exception, RemoteException;
    void setXMLStackTrace(String value) throws Exception, RemoteException;

    boolean getXML() throws Exception, RemoteException;
    void setXML(boolean value) throws Exception, RemoteException;

    /**
     * Takes the session and returns a String; the interface fixes no format or meaning for that
     * result.
     */
    public String initInterface(MatrixSession session) throws Exception, RemoteException;
    /**
     * The second argument is a boolean even though it is named level, so only true or false can be
     * passed.
     */
    public void quiesce(MatrixSession session, boolean level) throws Exception, RemoteException;
    /**
     * getIDL and getSSL both return a short for the given session.
     */
    public short getIDL(MatrixSession session) throws Exception, RemoteException;
    public short getSSL(MatrixSession session) throws Exception, RemoteException;

    /**
     * The three getSelect methods share one shape: a traversals array, an array of names,
     * relationship names or path ids, and a getFiles flag, each returning one
     * bosSelectObjectsDataSt.
     */
    public bosSelectObjectsDataSt getSelectBusinessObjectData(
            MatrixSession session,
            String[] traversals,
            String[] names,
            boolean getFiles) throws Exception, RemoteException;

    public bosSelectObjectsDataSt getSelectRelationshipData(
            MatrixSession session,
            String[] traversals,
            String[] relNames,
            boolean getFiles) throws Exception, RemoteException;

    public bosSelectObjectsDataSt getSelectPathData(
            MatrixSession session,
            String[] traversals,
            String[] pathIds,
            boolean getFiles) throws Exception, RemoteException;

    /**
     * Unlike the getSelect methods, this takes a single objectId with relType and relName strings,
     * an array of selects, a short level and pathIds, yet returns the same bosSelectObjectsDataSt.
     */
    public bosSelectObjectsDataSt queryRelationshipData(
            MatrixSession session, 
            String objectId, 
            String relType, 
            String relName, 
            String[] selects,
            short level,
            String[] pathIds) throws Exception, RemoteException;

    // auto-object allocators
    public bosExpression allocExpression(MatrixSession session) throws Exception, RemoteException;
    /**
     * Each freeX takes back, with the session, the object returned by the matching allocX.
     */
    public void freeExpression(MatrixSession session, bosExpression object) throws Exception, RemoteException;

    public bosAssociation allocAssociation(MatrixSession session) throws Exception, RemoteException;
    public void freeAssociation(MatrixSession session, bosAssociation object) throws Exception, RemoteException;

    public bosAttributeType allocAttributeType(MatrixSession session) throws Exception, RemoteException;
    public void freeAttributeType(MatrixSession session, bosAttributeType object)  throws Exception, RemoteException;

    public bosBusinessObject allocBusinessObject(MatrixSession session) throws Exception, RemoteException;
    public void freeBusinessObject(MatrixSession session, bosBusinessObject object)  throws Exception, RemoteException;

    /**
     * Unlike most allocators, allocBusinessObjectFile takes a name string; allocForm and
     * allocProgram do the same.
     */
    public bosBusinessObjectFile allocBusinessObjectFile(MatrixSession session, String name) throws Exception, RemoteException;
    public void freeBusinessObjectFile(MatrixSession session, bosBusinessObjectFile object)  throws Exception, RemoteException;

    public bosBusinessInterface allocBusinessInterface(MatrixSession session) throws Exception, RemoteException;
    public void freeBusinessInterface(MatrixSession session, bosBusinessInterface object)  throws Exception, RemoteException;

    public bosBusinessType allocBusinessType(MatrixSession session) throws Exception, RemoteException;
    public void freeBusinessType(MatrixSession session, bosBusinessType object)  throws Exception, RemoteException;

    public bosCue allocCue(MatrixSession session) throws Exception, RemoteException;
    public void freeCue(MatrixSession session, bosCue object)  throws Exception, RemoteException;

    public bosFilter allocFilter(MatrixSession session) throws Exception, RemoteException;
    public void freeFilter(MatrixSession session, bosFilter object)  throws Exception, RemoteException;

    public bosForm allocForm(MatrixSession session, String name) throws Exception, RemoteException;
    public void freeForm(MatrixSession session, bosForm object)  throws Exception, RemoteException;

    public bosFormat allocFormat(MatrixSession session) throws Exception, RemoteException;
    public void freeFormat(MatrixSession session, bosFormat object)  throws Exception, RemoteException;

    public bosGroup allocGroup(MatrixSession session) throws Exception, RemoteException;
    public void freeGroup(MatrixSession session, bosGroup object)  throws Exception, RemoteException;

    public bosIconMail allocIconMail(MatrixSession session) throws Exception, RemoteException;
    /**
     * A second way to get a bosIconMail, from an int number and a digest string; objects from
     * either allocator go back through the one freeIconMail.
     */
    public bosIconMail allocIconMailWithNumber(MatrixSession session, int number, String digest) throws Exception, RemoteException;
    public void freeIconMail(MatrixSession session, bosIconMail object)  throws Exception, RemoteException;

    public bosLattice allocLattice(MatrixSession session) throws Exception, RemoteException;
    public void freeLattice(MatrixSession session, bosLattice object)  throws Exception, RemoteException;

    public bosMQLCommand allocMQLCommand(MatrixSession session) throws Exception, RemoteException;
    public void freeMQLCommand(MatrixSession session, bosMQLCommand object)  throws Exception, RemoteException;

    public bosMonitor allocMonitor(MatrixSession session) throws Exception, RemoteException;
    public void freeMonitor(MatrixSession session, bosMonitor object)  throws Exception, RemoteException;

    public bosLocation allocLocation(MatrixSession session) throws Exception, RemoteException;
    public void freeLocation(MatrixSession session, bosLocation object)  throws Exception, RemoteException;

    public bosPageObject allocPageObject(MatrixSession session) throws Exception, RemoteException;
    public void freePageObject(MatrixSession session, bosPageObject object)  throws Exception, RemoteException;

    public bosPerson allocPerson(MatrixSession session) throws Exception, RemoteException;
    public void freePerson(MatrixSession session, bosPerson object)  throws Exception, RemoteException;

    public bosPolicy allocPolicy(MatrixSession session) throws Exception, RemoteException;
    public void freePolicy(MatrixSession session, bosPolicy object)  throws Exception, RemoteException;

    public bosProgram allocProgram(MatrixSession session, String name) throws Exception, RemoteException;
    /**
     * allocProgramBO names a business object by name, type and revision plus a program name, and
     * allocProgramBORel adds a relationship name and direction; all three program allocators
     * return bosProgram released by the single freeProgram.
     */
    public bosProgram allocProgramBO(MatrixSession session, String objName, String objType, String objRev, String progName) throws Exception, RemoteException;
    public bosProgram allocProgramBORel(MatrixSession session, String objName, String objType, String objRev, String relName, String relDir, String progName) throws Exception, RemoteException;
    public void freeProgram(MatrixSession session, bosProgram object)  throws Exception, RemoteException;

    public bosQuery allocQuery(MatrixSession session) throws Exception, RemoteException;
    public void freeQuery(MatrixSession session, bosQuery object)  throws Exception, RemoteException;
    /**
     * Each iterator allocator takes a short queryID, and its free method takes a bosContext as
     * well as the session, unlike the object free methods.
     */
    public bosQueryIterator allocQueryIterator(MatrixSession session, short queryID) throws Exception, RemoteException;
    public void freeQueryIterator(MatrixSession session, bosContext context, bosQueryIterator iterator) throws Exception, RemoteException;
    public bosRelationshipQueryIterator allocRelationshipQueryIterator(MatrixSession session, short queryID) throws Exception, RemoteException;
    public void freeRelationshipQueryIterator(MatrixSession session, bosContext context, bosRelationshipQueryIterator iterator) throws Exception, RemoteException;

    public bosPathQueryIterator allocPathQueryIterator(MatrixSession session, short queryID) throws Exception, RemoteException;
    public void freePathQueryIterator(MatrixSession session, bosContext context, bosPathQueryIterator iterator) throws Exception, RemoteException;

    public bosExpandIterator allocExpandIterator(MatrixSession session, short queryID) throws Exception, RemoteException;
    public void freeExpandIterator(MatrixSession session, bosContext context, bosExpandIterator iterator) throws Exception, RemoteException;

    /**
     * Sits among the iterator and relationship methods but has no matching free; it only passes a
     * name along with the session.
     */
    public void setIndexConfig(MatrixSession session, String name) throws Exception, RemoteException;

    public bosRelationship allocRelationship(MatrixSession session) throws Exception, RemoteException;
    public void freeRelationship(MatrixSession session, bosRelationship object)  throws Exception, RemoteException;

    public bosRelationshipType allocRelationshipType(MatrixSession session) throws Exception, RemoteException;
    public void freeRelationshipType(MatrixSession session, bosRelationshipType object)  throws Exception, RemoteException;

    public bosPathType allocPathType(MatrixSession session) throws Exception, RemoteException;
    public void freePathType(MatrixSession session, bosPathType object)  throws Exception, RemoteException;

    public bosNamedUserLicense allocNamedUserLicense(MatrixSession session) throws Exception, RemoteException;
    public void freeNamedUserLicense(MatrixSession session, bosNamedUserLicense object)  throws Exception, RemoteException;

    public bosResourceObject allocResourceObject(MatrixSession session) throws Exception, RemoteException;
    public void freeResourceObject(MatrixSession session, bosResourceObject object) throws Exception, RemoteException;

    public bosRole allocRole(MatrixSession session) throws Exception, RemoteException;
    public void freeRole(MatrixSession session, bosRole object) throws Exception, RemoteException;

    public bosSet allocSet(MatrixSession session) throws Exception, RemoteException;
    public void freeSet(MatrixSession session, bosSet object) throws Exception, RemoteException;

    public bosStore allocStore(MatrixSession session) throws Exception, RemoteException;
    public void freeStore(MatrixSession session, bosStore object)  throws Exception, RemoteException;

    public bosStructure allocStructure(MatrixSession session) throws Exception, RemoteException;
    public void freeStructure(MatrixSession session, bosStructure object)  throws Exception, RemoteException;

    public bosTable allocTable(MatrixSession session) throws Exception, RemoteException;
    public void freeTable(MatrixSession session, bosTable object)  throws Exception, RemoteException;

    public bosTip allocTip(MatrixSession session) throws Exception, RemoteException;
    public void freeTip(MatrixSession session, bosTip object)  throws Exception, RemoteException;

    public bosToolSet allocToolSet(MatrixSession session) throws Exception, RemoteException;
    public void freeToolSet(MatrixSession session, bosToolSet object)  throws Exception, RemoteException;

    public bosVersion allocVersion(MatrixSession session) throws Exception, RemoteException;
    public void freeVersion(MatrixSession session, bosVersion object)  throws Exception, RemoteException;

    /**
     * allocDefaultView takes nothing beyond the session while allocView takes buffer and location
     * strings; both return bosView freed by the one freeView.
     */
    public bosView allocDefaultView(MatrixSession session) throws Exception, RemoteException;
    public bosView allocView(MatrixSession session, String buffer, String location) throws Exception, RemoteException;
    public void freeView(MatrixSession session, bosView object)  throws Exception, RemoteException;

    public bosTransport allocTransport(MatrixSession session) throws Exception, RemoteException;
    public void freeTransport(MatrixSession session, bosTransport object)  throws Exception, RemoteException;

    public bosWebReport allocWebReport(MatrixSession session) throws Exception, RemoteException;
    public void freeWebReport(MatrixSession session, bosWebReport object)  throws Exception, RemoteException;

    public bosDimension allocDimension(MatrixSession session) throws Exception, RemoteException;
    public void freeDimension(MatrixSession session, bosDimension object)  throws Exception, RemoteException;

    /**
     * allocExternalContext takes only user and password, while allocContext below also takes role,
     * vault, company and multiVault strings; both return bosContext released by freeContext.
     */
    public bosContext allocExternalContext(MatrixSession session, String user, String password)  throws Exception, RemoteException;

    public bosContext allocContext(MatrixSession session,
        String user, String password, String role, String vault, String company, String multiVault) throws Exception, RemoteException;

    public void freeContext(MatrixSession session, bosContext object)  throws Exception, RemoteException;
    /**
     * Takes an array of type queries plus one type string and returns an array of bosTypeInfoSt.
     */
    public bosTypeInfoSt[] getTypeInfo(MatrixSession session, String[] typeQuery, String type)  throws Exception, RemoteException;
    public void writeString(MatrixSession session, String info)  throws Exception, RemoteException;
    /**
     * Returns a byte array for the given directory string.
     */
    public byte[] classLoader(MatrixSession session, String directory)  throws Exception, RemoteException;
    /**
     * The boolean parameter is spelled Debug with a capital D and is passed with the traverse
     * string, format array, text and emxContext array.
     */
    public bosMQLResultSt invokeClass(MatrixSession session, String traverse, String[] format, String text, String[] emxContext, boolean Debug)  throws Exception, RemoteException;
    public String getEnvValue(MatrixSession session, String object)  throws Exception, RemoteException;

    public void logString(MatrixSession session, String errorObject)  throws Exception, RemoteException;
    
    public String getComputedClassPath(MatrixSession session)  throws Exception, RemoteException;

    public boolean isJPOTrace(MatrixSession session)  throws Exception, RemoteException;

    /**
     * All five mail parts, sender and subject included, are passed as String arrays and come back
     * together as one bosJavaMailSt.
     */
    public bosJavaMailSt getJavaMailInfo(MatrixSession session, String[] sender, String[] subject, String[] messageBody, String[] recipients, String[] cc) throws Exception, RemoteException;

    public boolean getMxTraceFlag(MatrixSession session, String flagName)  throws Exception, RemoteException;

    public String getCurrentTime(MatrixSession session)  throws Exception, RemoteException;

    /**
     * Date parts go in as day, month, year, then hour, minute, second, all int; swapping the first
     * three still compiles since they share a type, so argument order must be checked by hand.
     */
    public String convertTime(MatrixSession session, int day, int month, int year, int hour, int minute, int second)  throws Exception, RemoteException;
    /**
     * Takes a time string and returns a string; the input and output formats are not fixed by this
     * declaration.
     */
    public String convertServerTime(MatrixSession session, String time)  throws Exception, RemoteException;

    public bosSelectDataLoader allocSelectDataLoader(MatrixSession session) throws Exception, RemoteException;
    public void freeSelectDataLoader(MatrixSession session, bosSelectDataLoader object)  throws Exception, RemoteException;
    
    /**
     * The checkOnly flag travels with the lattice names, and the result is the same
     * bosLatticeObjectsSt type the deleted-object queries below return.
     */
    public bosLatticeObjectsSt removeLatticeObjects(MatrixSession session, String[] latticeNames, boolean checkOnly) throws Exception, RemoteException;
    /**
     * Both lock methods take an array of ids and return an array of bosClientTaskSt, the result
     * type also used by the interface and attribute edits further down.
     */
    public bosClientTaskSt[] lockBusinessObjectForUpdate(MatrixSession session, String[] id) throws Exception, RemoteException;
    public bosClientTaskSt[] lockRelationshipForUpdate(MatrixSession session, String[] id) throws Exception, RemoteException;

    public bosObjectEventsIterator allocObjectEventsIterator(MatrixSession session) throws Exception, RemoteException;
    public void freeObjectEventsIterator(MatrixSession session, bosObjectEventsIterator object)  throws Exception, RemoteException;

    public bosLatticeObjectsSt getDeletedBusinessObjects(MatrixSession session, String latticeType, String keyfield) throws Exception, RemoteException;
    public bosLatticeObjectsSt getDeletedRelationships(MatrixSession session, String latticeType, String keyfield) throws Exception, RemoteException;

    /**
     * The single form returns a boolean for one table and key; the plural form takes tableNames
     * and keyValues arrays and returns bosLatticeObjectsSt instead.
     */
    public boolean checkCEStampOnLatticeObject(MatrixSession session, String tableName, String keyValue, boolean createRecord) throws Exception, RemoteException;
    public bosLatticeObjectsSt checkCEStampOnLatticeObjects(MatrixSession session, String[] tableNames, String[] keyValues, boolean createRecord) throws Exception, RemoteException;
    
    public void updateCEStampOnLatticeObject(MatrixSession session, String tableName, boolean clearUpdateStamp) throws Exception, RemoteException;
    public void setUpdateStampOnLatticeObject(MatrixSession session, String tableName, String keyValue, boolean checkCEStamp) throws Exception, RemoteException;
    
    /**
     * Policy names, promote levels, demote levels and archive entries travel as separate arrays
     * beside a single log directory string.
     */
    public void purge(MatrixSession session, String logDirectory, String[] policyNames, bosIntegerSt[] promoteLevels,
        bosIntegerSt[] demoteLevels, String[] archive) throws Exception, RemoteException;
    public void purgeCEStamp(MatrixSession session, String requestId, String serverListFile) throws Exception, RemoteException;
    public void purgeEvents(MatrixSession session, String configFile, bosObjectEventSt[] events) throws Exception, RemoteException;

    public boolean validateItemInSequence(MatrixSession session, String objectList, String itemsList) throws Exception, RemoteException;
    /**
     * openUniqueKey returns one bosUniqueKeySt by name, while the two list methods return names
     * only, as String arrays.
     */
    public bosUniqueKeySt openUniqueKey(MatrixSession session, String name)  throws Exception, RemoteException;
    public String[] listAllUniqueKeys(MatrixSession session)  throws Exception, RemoteException;
    public String[] listUniqueKeys(MatrixSession session, String  application, boolean proc, boolean callTrigger)  throws Exception, RemoteException;
    public String[] getAttributes(MatrixSession session, String id, String name, boolean enumeratedString) throws Exception, RemoteException;
    public boolean hasChildren(MatrixSession session, String id, String name) throws Exception, RemoteException;
    public bosPathTypeSt[] getPathChildren(MatrixSession session, String id, boolean getFiles) throws Exception, RemoteException;
    public String[] getParents(MatrixSession session, String type, String traverse, boolean attach) throws Exception, RemoteException;

    public bosClientTaskSt[] addInterface(MatrixSession session, String id, String iface) throws Exception, RemoteException;
    public bosClientTaskSt[] removeInterface(MatrixSession session, String id, String iface) throws Exception, RemoteException;
    /**
     * Attribute values go in as an array of bosAttrLiteSt for a single object id.
     */
    public bosClientTaskSt[] setAttributeValues(MatrixSession session, String id, bosAttrLiteSt[] attrs) throws Exception, RemoteException;

    /**
     * Returns the bosJdbcConnectInfoSt struct, which carries the URL, user name, password and
     * driver as plain public strings.
     */
    public bosJdbcConnectInfoSt getJdbcInfo(MatrixSession session) throws Exception, RemoteException;

    /**
     * Parameter names here do not match their declared types: type is an info-struct array, name
     * is bosComposeePropertySt[], id2 is bosIntegerSt[] and revision is bosAttrLiteSt[], so match
     * arguments by type and position, not by name.
     */
    public bosNameValueSt[] batchClone(MatrixSession session, String[] id, bosObjectCloneInfoSt[] type, bosComposeePropertySt[] name, bosIntegerSt[] id2, bosAttrLiteSt[] revision, String[] originated) throws Exception, RemoteException;
    public bosNameValueSt[] batchRevise(MatrixSession session, String[] id, bosObjectReviseInfoSt[] type, bosComposeePropertySt[] name, bosIntegerSt[] id2, bosAttrLiteSt[] revision, String[] originated) throws Exception, RemoteException;
    /**
     * batchCloneUnder takes two leading String arrays and ends with a single parent string rather
     * than an originated array, so its positions differ from the two batch methods above.
     */
    public bosNameValueSt[] batchCloneUnder(MatrixSession session, String[] id, String[] id2, bosObjectCloneInfoSt[] type, bosComposeePropertySt[] name, bosIntegerSt[] id3, bosAttrLiteSt[] revision, String parent) throws Exception, RemoteException;

    // add new interfaces here...

    public String addPathWithInterfaces(MatrixSession session, String name, String relId, bosPathElementSt[] dir, bosAttrLiteSt[] type, boolean proc, String[] objName) throws Exception, RemoteException;
    /**
     * Path edits are addressed by a path id; deletePath and deleteAllPaths each end with a boolean
     * named type.
     */
    public void deletePath(MatrixSession session, String id, boolean type)  throws Exception, RemoteException;
    /**
     * Here name is a bosPathElementSt array and type a bosAttrLiteSt array, the same pair of types
     * addPathWithInterfaces takes.
     */
    public void modifyPath(MatrixSession session, String id, bosPathElementSt[] name, bosAttrLiteSt[] type)  throws Exception, RemoteException;
    public void deleteAllPaths(MatrixSession session, String id, String name, boolean type)  throws Exception, RemoteException;

}
