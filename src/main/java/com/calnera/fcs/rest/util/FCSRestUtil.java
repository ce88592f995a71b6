/*
 * Dispatches the REST operations status, run, abort and getreport on an FcsAction. Run starts the
 * action on a new thread with its own frame context and a fresh RunningStatus, then registers that
 * status id with the action so later status and abort calls can find it; the thread saves the
 * outcome to the database through updateDBStatus. Status combines the live OperationStatus, or an
 * empty placeholder, with the action's last saved result into one JSON object holding "current"
 * and "previous". An FCSRestException becomes a 400 response and any other failure a 500.
 */
package com.calnera.fcs.rest.util;

import com.calnera.fcs.backend.OperationStatus;
import com.calnera.fcs.backend.OperationStatus.RunningStatus;

import java.io.File;
import java.text.ParseException;
import java.util.Map;
import java.util.Map.Entry;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FCSRestUtil {
	public static final String	OPERATION_STATUS		= "status";
	public static final String	OPERATION_RUN			= "run";
	public static final String	OPERATION_ABORT			= "abort";
	public static final String	OPERATION_GETREPORT		= "getreport";
	public static final String	ACTION_SYNC				= "sync";
	public static final String	ACTION_PURGE			= "purge";
	public static final String	ACTION_INTEGRITYCHECK	= "integritycheck";

	public static final Logger	logger					= LoggerFactory.getLogger("FCSWebServices");

	public static class SavedStatus extends OperationStatus.Status {

		/**
		 * Shared placeholder that status uses when no live status exists for the request's status
		 * id; the static block sets its result to nothing.
		 */
		public static SavedStatus	NOResultStatus			= new SavedStatus();

		static {
			NOResultStatus.result = Result.nothing;
		}

		private String				size;
		private String				count;
		public boolean				hasreport;

		public SavedStatus() {
		}

		/**
		 * Start and end are parsed with the generic date format, and a parse failure throws
		 * ParseException. If the stored result text matches none of failed, aborted or succeeded,
		 * result keeps the value the base class gives it.
		 */
		public SavedStatus(BusinessObjectWithSelect stat) throws ParseException {
			start = DateFormatUtil.getGenericDateFormat().parse(stat.getSelectData("attribute[FCSAdminUIResult.start].generic")).getTime();
			end = DateFormatUtil.getGenericDateFormat().parse(stat.getSelectData("attribute[FCSAdminUIResult.end].generic")).getTime();
			size = stat.getSelectData("attribute[FCSAdminUIResult.size]");
			count = stat.getSelectData("attribute[FCSAdminUIResult.count]");
			// Only the select text "true", in any letter case, gives true, as Boolean.parseBoolean
			// requires; null or any other text gives false.
			hasreport = Boolean.parseBoolean(stat.getSelectData("format2[generic].file[ValidationResult.txt]"));

			String resulst = stat.getSelectData("attribute[FCSAdminUIResult.result]");
			if (Result.failed.toString().equals(resulst))
				result = Result.failed;
			else if (Result.aborted.toString().equals(resulst))
				result = Result.aborted;
			else if (Result.succeeded.toString().equals(resulst))
				result = Result.succeeded;
		}

		/**
		 * Adds hasreport, size and count to the base map; any null value is later written as an
		 * empty string by addMaptoJSon.
		 */
		public Map<String, String> toMap() {
			Map<String, String> res = super.toMap();
			res.put("hasreport", Boolean.toString(hasreport));
			res.put("size", size);
			res.put("count", count);
			return res;
		}
	}

	/**
	 * Get status information 
	 */
	public static Response status(Context ctx, HttpServletRequest request, FcsAction action) throws Exception {
		OperationStatus.Status status = OperationStatus.getStatus(action.getStatusId(request, ctx));
		Map<String, String> currentMap = (status == null) ? SavedStatus.NOResultStatus.toMap() : status.toMap();

		JsonObjectBuilder builder = Json.createObjectBuilder();
		addMaptoJSon(currentMap, builder);

		Map<String, String> result = action.getLastResult(ctx).toMap();
		JsonObjectBuilder resultBuilder = Json.createObjectBuilder();
		addMaptoJSon(result, resultBuilder);

		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("current", builder);
		json.add("previous", resultBuilder);

		return Response.ok(json.build().toString()).build();
	}

	public static void asyncRun(Context ctx, HttpServletRequest request, FcsAction action) throws MatrixException {
		RunningStatus status = OperationStatus.RunningStatus.newRunningStatus();

		// The thread is started before the status id is registered with the action, so the task
		// may already be running when register is called.
		AsyncTask asyncTask = new AsyncTask(ctx, action, status);
		new Thread(asyncTask).start();
		action.register(request, status.getId(), ctx);
	}

	static class AsyncTask implements Runnable {
		private Context		ctx;
		private FcsAction	action;
		private RunningStatus	status;

		public AsyncTask(Context ctx, FcsAction action, RunningStatus status) throws MatrixException {
			// The task works on a frame context derived from the request context, and run shuts it
			// down when the task ends.
			this.ctx = ctx.getFrameContext("FCSWebServiceAsyncTask");
			this.action = action;
			this.status = status;
		}

		public void run() {
			File report = null;
			try {
				report = action.runTask(ctx, status.getId());
			} catch (Exception e) {
				logger.error(e.toString(), e);
				status.setFailed();
			}
			finally {
				status.end();
				status.close();
				try {
					action.updateDBStatus(ctx, status, report);
				} catch (MatrixException e) {
					logger.error(e.toString(), e);
				}
				try {
					ctx.shutdown();
				} catch (MatrixException e) {
					// nothing to do
				}
			}
		}

	}

	public static Response operation(HttpServletRequest request, Context ctx, FcsAction action, String operation) throws Exception {

		try {
			// check runs before every operation; if it throws, the catch blocks below turn the
			// exception into an error response and no operation is dispatched.
			action.check();
			switch (operation) {
				case OPERATION_STATUS :
					return status(ctx, request, action);
				case OPERATION_RUN :
					asyncRun(ctx, request, action);
					return Response.ok().build();
				case OPERATION_ABORT :
					OperationStatus.abort(action.getStatusId(request, ctx));
					return Response.ok().build();
				case OPERATION_GETREPORT :
					return action.getReportTicket(ctx);
				default :
					throw new FCSRestException("Invalid operation : " + operation);
			}
		} catch (FCSRestException fcsrue) {
			return fcsrue.generateResponse();
		} catch (Throwable t) {
			logger.error(t.toString(), t);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(t.toString())
					.type(MediaType.TEXT_PLAIN)
					.build();
		}
	}

	/**
	 * Null values are written as empty strings, since JsonObjectBuilder.add throws
	 * NullPointerException for a null String value.
	 */
	private static void addMaptoJSon(Map<String, String> map, JsonObjectBuilder jsonBuild) {
		for (Entry<String, String> entry : map.entrySet()) {
			if (entry.getValue() == null)
				jsonBuild.add(entry.getKey(), "");
			else
				jsonBuild.add(entry.getKey(), entry.getValue());
		}
	}
}
