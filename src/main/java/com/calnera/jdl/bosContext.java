/*
 * Declares, without implementing, the remote operations of a session context: getters and setters
 * for identity and environment strings, and transaction-style calls. It also covers workspace,
 * password, visual-settings, tracing and logout calls. Every method declares both Exception and
 * java.rmi.RemoteException, so callers must handle remote failure even on the simple getters.
 * Several calls take or return value structures of this package, such as bosContextSetSt from set
 * and reset.
 */
package com.calnera.jdl;

/**
 * Extends bosErrorObject, so any implementation must also supply that interface's methods.
 */
public interface bosContext extends bosErrorObject {

    /**
     * There are two overloads: this one takes only the text, and the next also takes a
     * MatrixSession. The interface fixes no rule for choosing between them.
     */
    public void setStackTrace (String p_stackTrace)
        throws Exception, java.rmi.RemoteException;

    public void setStackTrace (MatrixSession p_session, String p_stackTrace)
        throws Exception, java.rmi.RemoteException;

    public String getStackTrace ()
        throws Exception, java.rmi.RemoteException;

    public boolean getOriginTrace ()
        throws Exception, java.rmi.RemoteException;

    /**
     * Adds a second stack-trace string with its own getter and setter beside getStackTrace. The
     * interface does not relate the two.
     */
    public String getXMLStackTrace ()
        throws Exception, java.rmi.RemoteException;

    public void setXMLStackTrace (String p_stackTrace)
        throws Exception, java.rmi.RemoteException;

    /**
     * A boolean getter and setter pair; the interface says nothing of how the value affects other
     * calls.
     */
    public boolean getXML ()
        throws Exception, java.rmi.RemoteException;

    public void setXML (boolean p_XML)
        throws Exception, java.rmi.RemoteException;

    /**
     * Some values have only getters: user, password, lattice, tenant, os, clienthost, ipaddress
     * and macaddress. Others have both a setter and a getter: role, lang, tz, application,
     * customData and onlineInstance. The read-only ones can only be supplied through reset.
     */
    public String get_user()
        throws Exception, java.rmi.RemoteException;

    public void set_role(String p_role)
        throws Exception, java.rmi.RemoteException;

    public String get_role()
        throws Exception, java.rmi.RemoteException;

    public String get_password()
        throws Exception, java.rmi.RemoteException;

    public String get_lattice()
        throws Exception, java.rmi.RemoteException;

    public String get_tenant()
        throws Exception, java.rmi.RemoteException;

    public void set_lang(String p_lang)
        throws Exception, java.rmi.RemoteException;

    public String get_lang()
        throws Exception, java.rmi.RemoteException;

    public String get_os()
        throws Exception, java.rmi.RemoteException;

    public void set_tz(String p_tz)
        throws Exception, java.rmi.RemoteException;

    public String get_tz()
        throws Exception, java.rmi.RemoteException;

    public void set_application(String p_application)
        throws Exception, java.rmi.RemoteException;

    public String get_application()
        throws Exception, java.rmi.RemoteException;

    public String get_clienthost()
        throws Exception, java.rmi.RemoteException;

    public String get_ipaddress()
        throws Exception, java.rmi.RemoteException;

    public String get_macaddress()
        throws Exception, java.rmi.RemoteException;

    public void set_customData(String p_customData)
        throws Exception, java.rmi.RemoteException;

    public String get_customData()
        throws Exception, java.rmi.RemoteException;

    public void set_onlineInstance(String p_onlineInstance)
        throws Exception, java.rmi.RemoteException;

    public String get_onlineInstance()
        throws Exception, java.rmi.RemoteException;

    /**
     * Takes only a user name and returns a bosContextSetSt, which holds a user string and a tenant
     * string.
     */
    public bosContextSetSt set(String p_username)
        throws Exception, java.rmi.RemoteException;

    /**
     * Takes twelve strings in the same order as the getters from get_user to get_macaddress. All
     * are plain String, so the compiler cannot catch two swapped arguments. The result is the same
     * user/tenant structure that set returns.
     */
    public bosContextSetSt reset(String p_user,
                                 String p_role,
                                 String p_password,
                                 String p_lattice,
                                 String p_tenant,
                                 String p_lang,
                                 String p_os,
                                 String p_tz,
                                 String p_application,
                                 String p_clienthost,
                                 String p_ipaddress,
                                 String p_macaddress)
        throws Exception, java.rmi.RemoteException;

    public String addApplication(String p_application)
        throws Exception, java.rmi.RemoteException;

    public String removeApplication(String p_transaction)
        throws Exception, java.rmi.RemoteException;

    public void get()
        throws Exception, java.rmi.RemoteException;

    public void branch()
        throws Exception, java.rmi.RemoteException;

    /**
     * start is the only call in this group that takes an argument, a bosTransactionInfoSt. get,
     * branch, commit, abort, resume and checkCommit take none, so any state linking them is held
     * by the implementation.
     */
    public void start(bosTransactionInfoSt p_transactionInfoSt)
        throws Exception, java.rmi.RemoteException;

    public void commit()
        throws Exception, java.rmi.RemoteException;

    public void abort()
        throws Exception, java.rmi.RemoteException;

    public void resume()
        throws Exception, java.rmi.RemoteException;

    /**
     * Reports a boolean, whereas commit returns nothing.
     */
    public boolean checkCommit()
        throws Exception, java.rmi.RemoteException;

    public String getCEStamp()
        throws Exception, java.rmi.RemoteException;

    /**
     * createWorkspace and getWorkspace return a String, while purgeWorkspace and deleteWorkspace
     * take no argument, so the workspace they act on is held by the implementation.
     */
    public String createWorkspace()
        throws Exception, java.rmi.RemoteException;

    public String getWorkspace()
        throws Exception, java.rmi.RemoteException;

    public void purgeWorkspace()
        throws Exception, java.rmi.RemoteException;

    public void deleteWorkspace()
        throws Exception, java.rmi.RemoteException;

    public void deleteWorkspaceFile(String p_file)
        throws Exception, java.rmi.RemoteException;

    /**
     * Returns a bosStatusSt rather than void. getPasswordStatus, below, takes no argument and
     * reports an int status.
     */
    public bosStatusSt setPassword(String p_user,
                                   String p_oldPassword,
                                   String p_newPassword)
        throws Exception, java.rmi.RemoteException;

    public int getPasswordStatus()
        throws Exception, java.rmi.RemoteException;

    /**
     * p_localizeNLS is a boolean switch that is passed both here and to getPersonRoles.
     */
    public bosAllVisualsSt getDefaultVisuals(boolean p_localizeNLS)
        throws Exception, java.rmi.RemoteException;

    /**
     * The four apply...Change methods share one parameter pair, a bosActiveVisualsSt and a
     * bosInstancesSt, and differ only in result type: tips, cues, filters or views.
     * applyVisualsChange instead takes a bosAllVisualsSt, the type getDefaultVisuals returns, and
     * returns nothing.
     */
    public bosInstancesWithTipsSt applyTipChange(bosActiveVisualsSt p_activeVisualsSt,
                                                 bosInstancesSt p_instancesSt)
        throws Exception, java.rmi.RemoteException;

    public bosInstancesWithCuesSt applyCueChange(bosActiveVisualsSt p_activeVisualsSt,
                                                 bosInstancesSt p_instancesSt)
        throws Exception, java.rmi.RemoteException;

    public bosInstancesWithFiltersSt applyFilterChange(bosActiveVisualsSt p_activeVisualsSt,
                                                       bosInstancesSt p_instancesSt)
        throws Exception, java.rmi.RemoteException;

    public bosInstancesWithVisualsSt applyViewChange(bosActiveVisualsSt p_activeVisualsSt,
                                                     bosInstancesSt p_instancesSt)
        throws Exception, java.rmi.RemoteException;

    public void applyVisualsChange(bosAllVisualsSt p_allVisualsSt)
        throws Exception, java.rmi.RemoteException;

    public String[] getPersonRoles(boolean p_localizeNLS)
        throws Exception, java.rmi.RemoteException;

    public boolean isAssigned(String p_role)
        throws Exception, java.rmi.RemoteException;

    public bosClientTaskSt[] getClientTask()
        throws Exception, java.rmi.RemoteException;

    /**
     * saveEnv and restoreEnv take no arguments, so anything saved is held by the implementation
     * between the two calls.
     */
    public void saveEnv()
        throws Exception, java.rmi.RemoteException;

    public void restoreEnv()
        throws Exception, java.rmi.RemoteException;

    /**
     * setTrace takes two strings and two boolean switches. printTrace, printTraceStart and
     * printTraceEnd each take a key and a text.
     */
    public void setTrace(String p_target,
                         String p_cmd,
                         boolean p_logging,
                         boolean p_printing)
        throws Exception, java.rmi.RemoteException;

    public void printTrace(String p_key,
                           String p_text)
        throws Exception, java.rmi.RemoteException;

    public void printTraceStart(String p_key,
                                String p_text)
        throws Exception, java.rmi.RemoteException;

    public void printTraceEnd(String p_key,
                              String p_text)
        throws Exception, java.rmi.RemoteException;

    public String getUnauthorizedLicWarning()
        throws Exception, java.rmi.RemoteException;

    /**
     * logout pairs with isLoggedOut, which reports the state as a boolean.
     */
    public void logout()
        throws Exception, java.rmi.RemoteException;

    public boolean isLoggedOut()
        throws Exception, java.rmi.RemoteException;

    /**
     * Returns the server time as an int; the interface fixes no unit.
     */
    public int getServerTime()
        throws Exception, java.rmi.RemoteException;

    public void invalidate()
        throws Exception, java.rmi.RemoteException;

}
