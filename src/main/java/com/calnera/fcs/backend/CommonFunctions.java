/*
 * Helper routines shared by the file-server (FCS) back end. The central path is createTicket,
 * which builds a JobTicket from request parameters and the current Context. Store and location
 * lookups then fill in where the job runs, and exportTicket serializes the ticket so it can be
 * sent to a file server. processRemoteExec chains these steps into a complete remote program call.
 * Several lookups allocate remote store or location stubs and free them in finally blocks. The mql
 * helpers run MQL commands and raise MatrixException when a command fails.
 */
package com.calnera.fcs.backend;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.common.ExecData;
import com.calnera.fcs.common.ExecResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.MCSInfo;
import com.calnera.fcs.common.PortabilityUtils;
import com.calnera.fcs.copy.MxXMLUtils;
import com.calnera.fcs.fcs.Location;
import com.calnera.jdl.bosBusinessObjectFile;
import com.calnera.jdl.bosBusinessObjectProxySt;
import com.calnera.jdl.bosLocation;
import com.calnera.jdl.bosLocationSt;
import com.calnera.jdl.bosStore;
import org.jdom.Element;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.FcsSupport;
import matrix.db.JPO;
import matrix.db.MQLCommand;
import matrix.db.TicketParam;
import matrix.db.TicketWrapper;
import matrix.util.JPOInvocationParams;
import matrix.util.MatrixException;

public class CommonFunctions {

	public static final String REPLICATION_OVERRIDE_PROGRAM = "ReplicationOverrideProgram";

	public static final String REPLICATION_OVERRIDE_PROGRAM_ARGS = "ReplicationOverrideProgramArgs";

	public CommonFunctions(Context context, String[] args) {
	}

	public CommonFunctions() {
	}
	
	/**
	 * Expects the ticket parameters under the key "params" as a TicketParam; if that value has
	 * another type, the cast throws ClassCastException.
	 */
	protected static JobTicket createTicket(Context context, String action,
			Map<String, ?> paramsMap) throws FcsException, MatrixException {
		return createTicket(context, action, (TicketParam)paramsMap.get("params"));
	}
	
	/**
	 * Wraps the "params" child of the XML request element in a TicketParam and delegates to the
	 * TicketParam variant.
	 */
	protected static JobTicket createTicket(Context context, String action,
			Element root) throws FcsException, MatrixException {
		return createTicket(context, action, new TicketParam(root.getChild("params")));
	}

	/**
	 * A null params is replaced by an empty TicketParam, so the resource lookup still runs. An
	 * empty-string result becomes null, so callers can rely on a single "not set" value.
	 */
	static String getContextConnect(TicketParam params) {

		if (params == null) {
			params = new TicketParam();
		}
		String contextConnect = FcsResources.getContextConnect(params
				.getContextConnect());
		if ("".equals(contextConnect))
			contextConnect = null;
		
		return contextConnect;

	}

	/**
	 * checkTrace runs first so the kernel debug flag is current before the ticket is built. Id and
	 * timestamp are copied only when they are non-empty; otherwise the JobTicket keeps whatever it
	 * starts with. The MCS info carries the caller identity, the pages to return to, and the
	 * cookie that the file server sends back.
	 */
	public static JobTicket createTicket(Context context, String action,
			TicketParam params) throws FcsException, MatrixException {

		if (context != null) {
			checkTrace(context);
		}

		if (params == null) {
			throw new FcsException("Param's must be set for ticket creation");
		}

		JobTicket output = new JobTicket();
		output.setAction(action);

		if (!FcsResources.isNull(params.getId())) {
			output.setId(params.getId());
		}

		if (!FcsResources.isNull(params.getTimestamp())) {
			output.setTimeStamp(params.getTimestamp());
		}

		MCSInfo info = output.getMCSInfo();

		// Tenant is set only on multi-tenant systems; a null context or an empty tenant name falls
		// back to "global".
		boolean isTenantEnabled = Environment.getValueBoolean(context, "MX_IS_MULTI_TENANT_SYSTEM", false); 
		if(isTenantEnabled) {
			String tenantName = context != null ? context.getTenant() : null;
			if(FcsResources.isNull(tenantName)) {
				info.setTenant("global");
			} else	{
				info.setTenant(tenantName);
			}
		}

		info.setContextConnect(getContextConnect(params));
		if (context != null)
			info.setUserName(context.getUser());

		info.setURL(params.getUrl());
		info.setTargetPage(params.getTargetPage());
		info.setProcessingPage(params.getProcessingPage());
		info.setErrorPage(params.getErrorPage());

		// A cookie in the params takes precedence; the request cookie of the context is used only
		// when the params have none.
		String cookieStr = params.getCookieString();
		if (FcsResources.isNull(cookieStr) && context != null) {
			cookieStr = context.getRequestCookie();
		}

		info.setCookieString(cookieStr);
		output.setDebug(FcsResources.getDebug());

		return output;
	}

	/**
	 * Returns false for null or any non-Boolean value, because the failed cast or unboxing is
	 * caught.
	 */
	protected static boolean isTrue(Object arg) {
		boolean out = false;
		try {
			out = (Boolean) arg;
		} catch (Exception e) {
		}
		return out;
	}

	/**
	 * Asks the business object file for the FCS checkout location of this file, using its format,
	 * file name and location override.
	 */
	static bosLocationSt getLocationInfo(Context context,
			BusinessObjectProxy copyData) throws RemoteException,
			MatrixException, Exception {
		bosBusinessObjectFile fileStub = context.getInterface()
				.allocBusinessObjectFile(context.getSession(),
						copyData.getOID());
		return fileStub.getCheckoutFCSLocation(copyData.getFormat(), copyData
				.getFileName(), copyData.getLocationOverride());
	}

	/**
	 * When ematrix.mcs.locationOverrideClass is configured, the JPO result replaces the passed-in
	 * override entirely. If the JPO fails, the error is logged and "" is returned.
	 */
	protected static String getLocationOverride(Context context,
			String locationOverride) {
		String value = FcsResources.get("ematrix.mcs.locationOverrideClass", null);
		if (value == null) {
			return locationOverride;
		} else {
			try {
				value = FcsSupport.invokeJpoFromSpec(context, value, null);
			} catch (Exception e) {
				Logger.log(e);
				return "";
			}
			return value;
		}
	}

	public static void addLocation(JobTicket ticket, bosLocationSt info)
			throws Exception {
		ticket.addLocation(convertTOFCSLocation(info));
	}

	/**
	 * Copies name, store, path, protocol, URL and the external flag from the kernel struct; the
	 * last two constructor arguments are always empty strings.
	 */
	public static Location convertTOFCSLocation(bosLocationSt info) throws FcsException {
		Location location = new Location(info.locationName, info.storeName, info.pathName, info.protocol, info.fcsURL, "", "");
		location.setExternal(info.isExternal);
		return location;
	}

	/**
	 * Sets up the authentication of the requests to the file servers, once for the process.
	 */
	public static void setUpAuth(Context context) {
		PortabilityUtils.setUpAuth(FcsResources.get("MX_MATRIXINSTALL", null));
	}

	/**
	 * Unwraps one level of InvocationTargetException so the real cause is reported. A cause with
	 * an empty message is replaced by a generic "Internal Error" before wrapping.
	 */
	protected static MatrixException handleError(Context context, Exception e_) {
		Logger.log(e_);
		Throwable e = e_;
		if (e instanceof InvocationTargetException) {
			e = ((InvocationTargetException) e).getCause();
		}
		if (FcsResources.isNull(e.getMessage()))
			e = new MatrixException("Internal Error");

		return new MatrixException(e);
	}

	/**
	 * Transaction types 1 and 2 both count as being inside a transaction; inUpdateTransaction
	 * accepts only 2.
	 */
	public static boolean inTransaction(Context context)
			throws MatrixException {
		int transactionType = context.getTransactionType();
		return (transactionType == 1 || transactionType == 2);
	}

	public static boolean inUpdateTransaction(Context context)
			throws MatrixException {
		return (context.getTransactionType() == 2);
	}

    /**
     * The export string and action URL are exactly what FcsClient.sendTicket needs to post the
     * job.
     */
    public static TicketWrapper exportTicket(JobTicket ticket)
			throws Exception {
		TicketWrapper out = new TicketWrapper(ticket.getExportStr(), ticket.getActionURL());
		Logger.log("Returning ticket: " + ticket.toString());
		return out;
	}

	public  Long getServerTime(Context context, String[] args) {
		return new Long(FcsResources.getCurrTime());
	}

	/**
	 * The store stub is freed in finally, so it is released even when getFcsInfo throws. The
	 * override first passes through getLocationOverride.
	 */
	public static bosLocationSt getPreferedLocation(Context context,
			String store, String locationOverride) throws Exception {

		bosLocationSt out;
		bosStore stub = context.getInterface().allocStore(context.getSession());
		try {
			out = stub.getFcsInfo(context.getSession(), store, getLocationOverride(
					context, locationOverride));
		} finally {
			context.getInterface().freeStore(context.getSession(), stub);
		}
		return out;
	}

	/**
	 * Store information is read when no override is given or the override names the store itself.
	 * For example, store "S" with override "S" reads the store, while store "S" with override "L"
	 * reads location L of S.
	 */
	public static bosLocationSt getLocationInfo(Context context,
			String storeName, String locationOverride) throws Exception {
		bosLocationSt ret = null;
		bosStore storeStub = null;
		bosLocation locationStub = null;

		try {
			boolean isStoreInfo = (FcsResources.isNull(locationOverride) || storeName
					.equals(locationOverride));

			if (isStoreInfo) {
				storeStub = context.getInterface().allocStore(
						context.getSession());
				ret = storeStub.getStore(context.getSession(), storeName);

			} else {
				locationStub = context.getInterface().allocLocation(
						context.getSession());
				ret = locationStub.getLocation(context.getSession(),
						locationOverride, storeName);

			}
		} finally {
			// Errors while freeing the stubs are swallowed, so they cannot hide the result or the
			// lookup's own exception.
			try {
				if (locationStub != null)
					context.getInterface().freeLocation(context.getSession(),
							locationStub);
				if (storeStub != null)
					context.getInterface().freeStore(context.getSession(),
							storeStub);

			} catch (Exception ex) {
				// ignore
			}
		}
		return ret;
	}

	protected static String printableList(Iterable<? extends Object> l) {
		return printableList(l, false);
	}

	/**
	 * For [a, b, c], the result is "a, b, c" or, with newline set, "a\nb\nc\n". A null element
	 * throws NullPointerException.
	 */
	protected static String printableList(Iterable<? extends Object> l,
			boolean newline) {
		StringBuffer out = new StringBuffer();
		boolean isFirst = true;
		for (Object o : l) {

			String str = o.toString();

			if (newline) {
				out.append(str + "\n");
			} else {
				out.append((isFirst ? "" : ", ") + str);
			}

			isFirst = false;
		}
		return out.toString();
	}

	/**
	 * Unpacks the JPO arguments, builds an "exec" ticket, and resolves an FCS location for the
	 * store. It then adds one ExecData request and sends the ticket synchronously. Any failure is
	 * converted by handleError into a MatrixException.
	 */
	public Object processRemoteExec(Context context, String[] programArgs)
			throws MatrixException {
		try {
			Map paramsMap = (Map) JPO.unpackArgs(programArgs);
			JobTicket ticket = createTicket(context, "exec", paramsMap);

			String locOverride = (String) paramsMap.get("locationOverride");
			String store = (String) paramsMap.get("store");
			bosLocationSt info = getPreferedLocation(context, store, locOverride);

			// A non-hashed store gets a specific message; every other ineligible location gets the
			// generic one.
			if (!CheckinHandler.preCheckinEligible(info)) {
				
				if(!info.isHashed) {
					throw new MatrixException("PreCheckin service not available on non hashed store " + paramsMap.get("store"));
				} 
				
				throw new MatrixException(
						"Can't find appropriate FCS enabled location for store " + paramsMap.get("store"));
			}
			
			// The exec URL is derived from the resolved location and from the context connect
			// recorded in the ticket by createTicket.
			ticket.setFcsURL(FcsSupport.getURL(context, "exec", true, null, info, ticket.getMCSInfo().getContextConnect()));
			
			JPOInvocationParams jpo = (JPOInvocationParams)paramsMap.get("execArgs");
			String logMsg = "processRemoteExec: class: " + jpo.getClassName() + ", " +
							"prog: " + jpo.getProgName() + ", " +
							"constructor args: ";
			// Each constructor argument is followed by ", "; when there are none, a single ", " is
			// appended instead.
			String[] cArgs = jpo.getConstructArgs();
			if (null != cArgs)
			    for (int i = 0; i < cArgs.length; i++)
				logMsg += cArgs[i] + ", ";
			else
			    logMsg += ", ";
			
			logMsg += "method: " + jpo.getMethodName() + ", method args: ";
			String[] mArgs = jpo.getMethodArgs();
			// Method arguments are joined without a trailing separator, for example [x, y] gives
			// "x, y".
			if (null != mArgs)
			    for (int i = 0; i < mArgs.length; i++)
				if (i < mArgs.length - 1)
				    logMsg += mArgs[i] + ", ";
				else
				    logMsg += mArgs[i];
			
			Logger.log(logMsg);
			ExecData execData = new ExecData(info.locationName, info.storeName, jpo.getClassName(), cArgs, jpo.getMethodName(), mArgs);
			ticket.addRequest(execData);
			
			String jobTicket;
			TicketWrapper tw = exportTicket(ticket);
			jobTicket = tw.getExportString();
			// The reply is parsed into ExecResponse objects; only the return data of the first
			// response is returned.
			JobReceipt<ExecResponse> receipt = new JobReceipt<ExecResponse>(FcsClient.sendTicket("exec", jobTicket, tw
					.getActionURL(), null,null, context.getSession().getHost()), ExecResponse::new);

			return receipt.getResponses().get(0).getReturnData();
		} catch (Exception ex) {
			throw handleError(context, ex);
		}
	}

    /**
     * A null context turns kernel debug off; otherwise the "fcs" trace setting of the context
     * decides.
     */
    public static void checkTrace(Context context) {
        FcsResources.setKernelDebug(context != null ? context.checkTrace("fcs") : false);
    }

    /**
     * The property is read from the store when storeName equals locationName; otherwise it is read
     * from the location. The result is trimmed MQL output, which is empty when no level has the
     * property.
     */
    public static String getStoreProperty(Context context, String storeName, String locationName, String propertyName)
            throws MatrixException {
        boolean isLocation = false;
        String selectCommand;

        if (storeName.equals(locationName)) {
            selectCommand = "print store " + FcsSupport.quote(storeName);
        } else {
            selectCommand = "print location " + FcsSupport.quote(locationName);
            isLocation = true;
        }
        // The property name is concatenated into the command unquoted, while the object names go
        // through FcsSupport.quote.
        selectCommand += " select property[" + propertyName + "].value dump |";

        String storeOrLocationProperty = mql(context, selectCommand);

        if (FcsResources.isNull(storeOrLocationProperty) && isLocation) {
            // if property on location not found, try property on store. 
            // if determining location offline or online status, this will
            // default the status to the store status.
            selectCommand = "print store " + FcsSupport.quote(storeName);
            selectCommand += " select property[" + propertyName + "].value dump |";
            storeOrLocationProperty = mql(context, selectCommand);
        }

        if (FcsResources.isNull(storeOrLocationProperty)) {
            // if property on store or location not found, try property on person.
            selectCommand = "print person " + FcsSupport.quote(context.getUser());
            selectCommand += " select property[" + propertyName + "].value dump |";
            storeOrLocationProperty = mql(context, selectCommand);
        }

        return storeOrLocationProperty;
    }

    /**
     * The store counts as offline when "TRUE" appears anywhere in the command output. A failed
     * command throws instead of returning false.
     */
    public static boolean isStoreOffline(Context context, String storeName) throws MatrixException {
        String mql = "print store $1 select offline";
        MQLCommand mqlCommand = new MQLCommand();
        if (!mqlCommand.executeCommand(context, mql, new String[] { storeName })) {
            throw new MatrixException("Can't print store: " + storeName
                    + " - " + mqlCommand.getError());
        }
        if (mqlCommand.getResult().indexOf("TRUE") != -1) {
            return true;
        }
        return false;
    }

    public static boolean isLocationOffline(Context context, String locationName) throws MatrixException {
        String mql = "print location $1 select offline";
        MQLCommand mqlCommand = new MQLCommand();
        if (!mqlCommand.executeCommand(context, mql, new String[] { locationName })) {
            throw new MatrixException("Can't print location: " + locationName
                    + " - " + mqlCommand.getError());
        }
        if (mqlCommand.getResult().indexOf("TRUE") != -1) {
            return true;
        }
        return false;
    }

    /**
     * Output is trimmed, so callers can test it with FcsResources.isNull.
     */
    public static String mql(Context context, String mql0) throws MatrixException {
        MQLCommand mqlCommand = new MQLCommand();
        if (!mqlCommand.executeCommand(context, mql0)) {
            throw new MatrixException(mqlCommand.getError());
        }
        return mqlCommand.getResult().trim();
    }

    /**
     * Variant that passes the arguments separately, to fill the $n placeholders in the command.
     */
    public static String mql(Context context, String mql0, String... arguments) throws MatrixException {
        MQLCommand mqlCommand = new MQLCommand();
        if (!mqlCommand.executeCommand(context, mql0, arguments)) {
            throw new MatrixException(mqlCommand.getError());
        }
        return mqlCommand.getResult().trim();
    }
    
	/**
	 * args[0] must be an XML document with "store" and "locationOverride" elements; only the
	 * location name of the preferred location is returned.
	 */
	public String processGetPreferredLocation(Context context,
			String[] args) throws Exception {
		Element root = null; 
		root = MxXMLUtils.getSAXBuilder().build(new StringReader(args[0])).getRootElement();
		String preferredLocation = getPreferedLocation(context,
				MxXMLUtils.getElementValue(root, "store"),
				MxXMLUtils.getElementValue(root, "locationOverride")).locationName;
		return preferredLocation;
	}
	
	public static void addCKSumCHK(JobTicket ticket, boolean check) {
        ticket.addCKSumCHK(check);
    }
	
    public static boolean getCKSumCHK(JobTicket ticket) {
        return ticket.doCKSumCHK();
    }
    
    
	/**
	 * Copies the first size entries; a size larger than the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void convertList(bosBusinessObjectProxySt[] proxies,
			ArrayList<BusinessObjectProxy> objects, int size) {
		for (int i = 0; i < size; i++) {
			bosBusinessObjectProxySt proxy0 = proxies[i];
				objects.add(new BusinessObjectProxy(proxy0));
		}
	}

}
