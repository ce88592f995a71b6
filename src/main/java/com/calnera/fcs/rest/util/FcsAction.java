/*
 * Runs FCS admin operations (store sync, purge, integrity check) and keeps one result business
 * object per target in a fixed vault, holding timings, outcome, counts and sometimes a report
 * file. A caller validates with check(), runs runTask(), then passes the status and any returned
 * file to updateDBStatus(). updateDBStatus() finds or creates the result object, fills attributes
 * through the fillAttributeList() overrides, and attaches the report through handleReport().
 * getLastResult() and getReportTicket() read the same object back through the same
 * getWhereClause(), so writes and lookups must select alike. register() and getStatusId() keep a
 * status id in the HTTP session under a key built from the action name and getId().
 */
package com.calnera.fcs.rest.util;

import com.calnera.fcs.backend.LocationFunctions;
import com.calnera.fcs.backend.OperationStatus;
import com.calnera.fcs.backend.FCSOperationStatus;
import com.calnera.fcs.backend.FcsAbstractionM1Impl;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.mcs.FileURL;
import com.calnera.fcs.common.FileURLDefaultPolicy;
import com.calnera.fcs.common.FileURLPolicy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.CreateParameters;
import matrix.db.FcsSupport;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

public abstract class FcsAction {

	private static final String TYPE = "FCSAdminUIResult";
	private static final String POLICY = "FCSAdminUIPolicy";

	private static final String FORMAT = "generic";

	private static final String REVISION = "0";

	private static final String VAULT = "eService Production";

	private static final String FILENAME = "ValidationResult.txt";


	/**
	 * Prefix and suffix for query selectables; GENERIC is added only to the start and end dates,
	 * so they are read in the generic form that fillAttributeList writes with
	 * DateFormatUtil.getGenericDateFormat().
	 */
	private static final String ATTR = "attribute[";
	private static final String GENERIC = ".generic";

	private static final String ATTR_START = TYPE + ".start";
	private static final String ATTR_END = TYPE + ".end";
	private static final String ATTR_SIZE = TYPE + ".size";
	private static final String ATTR_COUNT = TYPE + ".count";
	private static final String ATTR_RESULT = TYPE + ".result";
	/** Source location */
	private static final String ATTR_SRCLOCATION = TYPE + ".location_source";
	/** Destination location */
	private static final String ATTR_DSTLOCATION = TYPE + ".location_dest";
	/** Store */
	private static final String ATTR_STORE = TYPE + ".store";
	/** Action */
	private static final String ATTR_ACTION =  TYPE + ".action";

	/**
	 * Example: ATTR_GET_START is "attribute[FCSAdminUIResult.start].generic", while ATTR_GET_SIZE
	 * has no suffix: "attribute[FCSAdminUIResult.size]".
	 */
	static final String ATTR_GET_START = ATTR + ATTR_START + ']' + GENERIC;
	static final String ATTR_GET_END = ATTR + ATTR_END + ']' + GENERIC;
	static final String ATTR_GET_SIZE = ATTR + ATTR_SIZE + ']';
	static final String ATTR_GET_COUNT = ATTR + ATTR_COUNT + ']';
	static final String ATTR_GET_RESULT = ATTR + ATTR_RESULT + ']';
	/** Source location */
	static final String ATTR_GET_SRCLOCATION = ATTR + ATTR_SRCLOCATION + ']';
	/** Destination location */
	static final String ATTR_GET_DSTLOCATION = ATTR + ATTR_DSTLOCATION + ']';
	/** Store */
	static final String ATTR_GET_STORE = ATTR + ATTR_STORE + ']';
	/** Action */
	static final String ATTR_GET_ACTION =  ATTR + ATTR_ACTION + ']';
	/**
	 * Evaluates to "format2[generic].file[ValidationResult.txt]", the report file that
	 * FileexistAction checks in on the result object.
	 */
	static final String FILE_SELECTABLE = "format2["+ FORMAT + "].file["+FILENAME+"]";
	/**
	 * Matches result objects that reference one object id as source location, destination location
	 * or store; String.format fills the same id into all three slots.
	 */
	private final static String WHERE_CLAUSE_OR = ATTR_GET_SRCLOCATION + "=='%s' OR " + ATTR_GET_DSTLOCATION + "=='%s' OR " + ATTR_GET_STORE + "=='%s'";

	/**
	 * Deletes every result object of any action that references the given location or store, all
	 * in one transaction. The commit sits in finally, so it is attempted even after a failed query
	 * or removal; if the commit itself throws, the error is logged and the transaction aborted.
	 */
	static public void cleanrepport(Context ctx, String locationOrSite, String store) throws MatrixException {
		ctx.start(true);
		try {
			String locationOid = getOid(ctx, locationOrSite, store);
			
			
			Query query = new Query();
			query.setVaultPattern(VAULT);
			query.setWhereExpression(String.format(WHERE_CLAUSE_OR, locationOid, locationOid, locationOid));
			query.setBusinessObjectType(TYPE);
			QueryIterator iterator = query.getIterator(ctx, new StringList("id"), (short) 1, new StringList("+ID"));
			try {
				while (iterator.hasNext()) {
					BusinessObjectWithSelect status = (BusinessObjectWithSelect) iterator.next();
					status.remove(ctx);
				}
			} finally {
				iterator.close();
			}
		} finally {
			try {
				ctx.commit();
			} catch (Exception e) {
				FCSRestUtil.logger.error(e.toString(), e);
				ctx.abort();
			}
		}
	}

	/**
	 * Resolves a name to its object id with a parameterised MQL print. A name equal to the store
	 * name is looked up as a store, any other as a location; for example getOid(ctx, "S1", "S1")
	 * runs "print store S1 select id dump". "dump" returns the bare value, and trim() drops the
	 * trailing line break.
	 */
	static public String getOid(Context ctx, String sourceLocationName, String store) throws MatrixException {
		String type = "location";
		if (sourceLocationName.equals(store)) {
			type = "store";
		}
		return MQLCommand.exec(ctx, "print "+type+" $1 select $2 dump", new String[] { sourceLocationName, "id" }).trim();
	}

	public FcsAction(Context ctx, String store) {
		super();
		this.store = store;
	}

	/**
	 * Store name; check() rejects it when empty, and the store's id is written to and matched
	 * against the store attribute.
	 */
	protected String store;

	@Override
	abstract public String toString();

	/**
	 * Identifies the action's target; combined with toString() it forms the session key used by
	 * register() and getStatusId().
	 */
	protected abstract String getId(Context ctx) throws MatrixException;

	/**
	 * Executes the operation.
	 */
	abstract public File runTask(Context ctx, final String ticket) throws Exception;

	/**
	 * Must select the same object that fillAttributeList() describes, or updateDBStatus() creates
	 * duplicates and the readers miss the stored result.
	 */
	protected abstract String getWhereClause(Context ctx) throws MatrixException;

	/**
	 * No-op by default, so actions that return no file from runTask() attach nothing.
	 */
	protected void handleReport(Context ctx, BusinessObject ro, File file, OperationStatus.RunningStatus status) throws MatrixException {
	};

	/**
	 * Start and end are millisecond times turned into generic date strings. The store is stored as
	 * an object id rather than a name, because every where clause compares ids.
	 */
	protected void fillAttributeList(Context ctx, AttributeList attrs, OperationStatus.RunningStatus status) throws MatrixException {
		attrs.add(new Attribute(new AttributeType(ATTR_START), DateFormatUtil.getGenericDateFormat().format(new Date(status.getStart()))));
		attrs.add(new Attribute(new AttributeType(ATTR_END), DateFormatUtil.getGenericDateFormat().format(new Date(status.getEnd()))));
		attrs.add(new Attribute(new AttributeType(ATTR_RESULT), status.getResult().toString()));
		attrs.add(new Attribute(new AttributeType(ATTR_ACTION), toString()));
		attrs.add(new Attribute(new AttributeType(ATTR_STORE), getOid(ctx, store, store)));
	}

	public void check() throws FCSRestException {
		if (FcsResources.isNull(store)) {
			throw new FCSRestException("Empty store name");
		}
	}

	/**
	 * Key is "FCSSTATUS" + action + id, for example "FCSSTATUSpurge" followed by a location id;
	 * returns null when nothing was registered in this session.
	 */
	public String getStatusId(HttpServletRequest res, Context ctx) throws MatrixException {
		String key = "FCSSTATUS" + toString() + getId(ctx);
		return (String) res.getSession().getAttribute(key);
	}

	public void register(HttpServletRequest res, String myStatus, Context ctx) throws MatrixException {
		String key = "FCSSTATUS" + toString() + getId(ctx);
		res.getSession().setAttribute(key, myStatus);
	}

	/**
	 * Within one transaction, reuses the first matching result object or creates one named by the
	 * status id with revision "0" and the admin policy. It then writes attributes and the report
	 * and commits. On any exception it closes the iterator, aborts and rethrows, so a half-written
	 * result is not kept.
	 */
	void updateDBStatus(Context ctx, OperationStatus.RunningStatus status, final File file) throws MatrixException {
		ctx.start(true);
		BusinessObject ro = null;
		QueryIterator iterator = null;
		try {
			Query query = new Query();
			query.setVaultPattern(VAULT);
			query.setWhereExpression(getWhereClause(ctx));
			query.setBusinessObjectType(TYPE);
			iterator = query.getIterator(ctx, new StringList("id"), (short) 1, new StringList("+ID"));
			// Only the first match in ID order is updated; any other matches are left untouched.
			if (iterator.hasNext()) {
				ro = (BusinessObject) iterator.next();
			} else {
				ro = new BusinessObject(TYPE, status.getId(), REVISION, VAULT);
				CreateParameters cp = new CreateParameters();
				cp.setPolicy(POLICY);
				ro.create(ctx, cp);
			}
			iterator.close();
			AttributeList attrs = new AttributeList();
			fillAttributeList(ctx, attrs, status);
			ro.setAttributes(ctx, attrs);

			// checkin file
			handleReport(ctx, ro, file, status);

			ctx.commit();
		} catch (Exception e) {
			if (iterator != null) {
				iterator.close();
			}
			ctx.abort();
			throw e;
		}
	}

	/**
	 * Reads the dates, size, count, result and report file of the first matching result object
	 * into a SavedStatus; with no match it returns the shared NOResultStatus.
	 */
	public OperationStatus.Status getLastResult(Context ctx) throws MatrixException, ParseException {
		Query query = new Query();
		query.setVaultPattern(VAULT);
		query.setWhereExpression(getWhereClause(ctx));
		query.setBusinessObjectType(TYPE);
		StringList objectSelects = new StringList("+ID");
		StringList objectSelects1 = new StringList();
		objectSelects1.add(ATTR_GET_START);
		objectSelects1.add(ATTR_GET_END);
		objectSelects1.add(ATTR_GET_SIZE);
		objectSelects1.add(ATTR_GET_COUNT);
		objectSelects1.add(ATTR_GET_RESULT);
		objectSelects1.add(FILE_SELECTABLE);
		QueryIterator iterator = query.getIterator(ctx, objectSelects1, (short) 1, objectSelects);
		if (!iterator.hasNext()) {
			iterator.close();
			return FCSRestUtil.SavedStatus.NOResultStatus;
		}
		
		BusinessObjectWithSelect res = (BusinessObjectWithSelect) iterator.next();
		FCSRestUtil.SavedStatus st = new FCSRestUtil.SavedStatus(res);
		iterator.close();
		return st;
	}

	/**
	 * Builds a download URL in attachment mode for the report file on the first matching result
	 * object and returns it as a 200 body; without a result object it answers 500 with a
	 * plain-text message.
	 */
	public Response getReportTicket(Context ctx) throws Exception {
		Query query = new Query();
		query.setVaultPattern(VAULT);
		query.setWhereExpression(getWhereClause(ctx));
		query.setBusinessObjectType(TYPE);
		QueryIterator iterator = query.getIterator(ctx, new StringList("id"), (short) 1, new StringList("+ID"));
		BusinessObjectWithSelect res = null;
		if (iterator.hasNext()) {
			res = (BusinessObjectWithSelect) iterator.next();
			iterator.close();
			BusinessObjectProxy bop = new BusinessObjectProxy(res.getObjectId(ctx), FORMAT, FILENAME);
			ArrayList boplist = new ArrayList();
			boplist.add(bop);
			FileURLPolicy policy = new FileURLDefaultPolicy();
			policy.setAttachmentMode();
			return Response.ok(FileURL.getFileURLs(ctx, null, boplist, policy)[0]).build();
		} else {
			// no report object found
			iterator.close();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("No report found").type("text/plain").build();
		}
	}

	/**
	 * Sync result, keyed by the source and destination location ids within a store.
	 */
	static public class SyncAction extends FcsAction {

		private final static String ACTION = "sync";
		String srcloc, dstloc;

		public SyncAction(Context ctx, String store, String srcloc, String dstloc) {
			super(ctx, store);
			this.srcloc = srcloc;
			this.dstloc = dstloc;
		}

		public String toString() {
			return ACTION;
		}

		public void check() throws FCSRestException {
			super.check();
			if (FcsResources.isNull(srcloc)) {
				throw new FCSRestException("Empty source location name");
			}
			if (FcsResources.isNull(dstloc)) {
				throw new FCSRestException("Empty destination location name");
			}
		}

		/** Used to identify the status */
		@Override
		protected String getId(Context ctx) throws MatrixException {
			// The NUL separator keeps pairs apart that would otherwise concatenate alike, such as
			// ids "A"+"BC" and "AB"+"C".
			return getOid(ctx, srcloc, store) + '\0' + getOid(ctx, dstloc, store);
		}

		@SuppressWarnings("unused")
		@Override
		public File runTask(Context ctx, String taskId) throws Exception {
			// Returns no file, so updateDBStatus() gets null and the inherited handleReport()
			// attaches nothing.
			FCSOperationStatus.runSync(ctx, taskId, store, srcloc, dstloc);
			return null;
		}

		@Override
		protected String getWhereClause(Context ctx) throws MatrixException {
			// Includes the action name, so a purge or check result on the same locations never
			// matches a sync lookup.
			return ATTR_GET_SRCLOCATION + "=='" + getOid(ctx, srcloc, store) + "' AND " + ATTR_GET_DSTLOCATION + "=='" + getOid(ctx, dstloc, store) + "' AND " + ATTR_GET_STORE + "=='" + getOid(ctx, store, store)
					+ "' AND " + ATTR_GET_ACTION + "=='" + ACTION + "' ";
		}

		/**
		 * Adds both location ids, plus the size from the current value and the count from the
		 * current count, matching the fields that getWhereClause() tests.
		 */
		protected void fillAttributeList(Context ctx, AttributeList attrs, OperationStatus.RunningStatus status) throws MatrixException {
			super.fillAttributeList(ctx, attrs, status);
			attrs.add(new Attribute(new AttributeType(ATTR_SRCLOCATION), getOid(ctx, srcloc, store)));
			attrs.add(new Attribute(new AttributeType(ATTR_DSTLOCATION), getOid(ctx, dstloc, store)));
			attrs.add(new Attribute(new AttributeType(ATTR_SIZE), Long.toString(status.getCurValue())));
			attrs.add(new Attribute(new AttributeType(ATTR_COUNT), Long.toString(status.getCurCount())));
		}

	}

	static public class PurgeAction extends FcsAction {

		private final static String ACTION = "purge";
		/**
		 * The first %s takes the location id and the second the store id, in the order
		 * getWhereClause() passes them.
		 */
		private final static String WHERE_CLAUSE = ATTR_GET_SRCLOCATION + "=='%s' AND " + ATTR_GET_STORE + "=='%s' AND " + ATTR_GET_ACTION + "=='" + ACTION + "'";
		String loc;

		public PurgeAction(Context ctx, String store, String loc) {
			super(ctx, store);
			this.loc = loc;
		}

		public String toString() {
			return ACTION;
		}

		public void check() throws FCSRestException {
			super.check();
			if (FcsResources.isNull(loc)) {
				throw new FCSRestException("Empty location name");
			}
		}

		/** Used to identify the status */
		@Override
		protected String getId(Context ctx) throws MatrixException {
			return getOid(ctx, loc, store);
		}

		@Override
		public File runTask(Context ctx, final String taskId) throws Exception {
			FCSOperationStatus.runPurge(ctx, taskId, store, loc);
			return null;
		}

		@Override
		protected String getWhereClause(Context ctx) throws MatrixException {
			return String.format(WHERE_CLAUSE, getOid(ctx, loc, store), getOid(ctx, store, store));
		}

		protected void fillAttributeList(Context ctx, AttributeList attrs, OperationStatus.RunningStatus status) throws MatrixException {
			super.fillAttributeList(ctx, attrs, status);
			attrs.add(new Attribute(new AttributeType(ATTR_SRCLOCATION), getOid(ctx, loc, store)));
			attrs.add(new Attribute(new AttributeType(ATTR_SIZE), Long.toString(status.getCurValue())));
			attrs.add(new Attribute(new AttributeType(ATTR_COUNT), Long.toString(status.getCurCount())));
		}
	}

	/**
	 * Integrity check over one location, or over the whole store when the location is empty or
	 * equals the store name.
	 */
	static public class FileexistAction extends FcsAction {

		private final static String ACTION = "integritycheck";
		private final static String WHERE_CLAUSE = ATTR_GET_SRCLOCATION + "=='%s' AND " + ATTR_GET_STORE + "=='%s' AND " + ATTR_GET_ACTION + "=='" + ACTION + "'";
		private String loc;

		public FileexistAction(Context ctx, String store, String loc) {
			super(ctx, store);
			this.loc = loc;
		}

		public void check() throws FCSRestException {
			super.check();
			// Only null is rejected; an empty location is allowed and falls back to the store in
			// getId().
			if (loc == null) {
				throw new FCSRestException("Null location");
			}
		}

		public String toString() {
			return ACTION;
		}

		/** Used to identify the status */
		@Override
		protected String getId(Context ctx) throws MatrixException {
			if (FcsResources.isNull(loc)) {
				return getOid(ctx, store, store);
			}
			return getOid(ctx, loc, store);
		}

		@Override
		public File runTask(Context ctx, String operationId) throws Exception {
			// Each run writes into its own directory under the system temp directory, named by the
			// operation id; handleReport() later deletes both the file and that directory.
			File errorFile = new File(System.getProperty("java.io.tmpdir"), operationId);
			errorFile.mkdir();
			File outputFile = new File(errorFile, FILENAME);
			FcsAbstractionM1Impl fcsImpl = new FcsAbstractionM1Impl(ctx);
			LocationFunctions lfunctions = new LocationFunctions(fcsImpl, loc, store);
			try (FileWriter writer = new FileWriter(outputFile)) {
				// The lambda cannot throw a checked IOException, so write failures are wrapped in
				// RuntimeException and surface from validateFileExist().
				lfunctions.setPrinter(l -> {
					try {
						writer.append(l);
						writer.append('\n');
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				});
				// The validation runs inside try-with-resources, so the writer is closed and the
				// file complete before it is returned.
				lfunctions.validateFileExist(null,null, operationId, LocationFunctions.Mode.INDEX);
			}
			return outputFile;
		}

		@Override
		protected String getWhereClause(Context ctx) throws MatrixException {
			String locId = "";
			// Uses the same rule as fillAttributeList(), so the source value stored and the one
			// queried always agree when the location is empty or equals the store.
			if (!FcsResources.isNull(loc) && !loc.equals(store)) {
				locId = getOid(ctx, loc, store);
			}
			return String.format(WHERE_CLAUSE, locId, getOid(ctx, store, store));
		}

		protected void fillAttributeList(Context ctx, AttributeList attrs, OperationStatus.RunningStatus status) throws MatrixException {
			super.fillAttributeList(ctx, attrs, status);
			String locId = "";
			if (!FcsResources.isNull(loc) && !loc.equals(store)) {
				locId = getOid(ctx, loc, store);
			}
			attrs.add(new Attribute(new AttributeType(ATTR_SRCLOCATION), locId));
			attrs.add(new Attribute(new AttributeType(ATTR_SIZE), Long.toString(status.getCurValue())));
			attrs.add(new Attribute(new AttributeType(ATTR_COUNT), Long.toString(status.getCurCount())));
		}

		/**
		 * The report is checked in only when the count is above zero. Once the file exists, it and
		 * its directory are deleted either way. Deleting the file first empties the directory,
		 * which File.delete() requires.
		 */
		protected void handleReport(Context ctx, BusinessObject ro, File file, OperationStatus.RunningStatus status) throws MatrixException {
			if (file != null && file.exists()) {
				if (status.getCurCount() > 0) {
					FcsSupport.fcsCheckin(ro.getObjectId(), ctx, false, false, FORMAT, null, file.getName(), file.getParent());
				}
				file.delete();
				file.getParentFile().delete();
			}
		}
	}
}
