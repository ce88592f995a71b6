/*
 * Shared base for the MCS helpers. It names the server handler classes used as JPO targets and the
 * element names of the XML requests. Its serverInvoke runs one function on a handler, with either
 * packed map arguments or a single XML string.
 */
package com.calnera.fcs.mcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.copy.MxXMLUtils;
import org.jdom.Element;

import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;

public class McsBase {
	/**
	 * Passed as the jpo argument of serverInvoke to pick the class whose function runs.
	 */
	public static final String COMMON_FUNCTIONS="com.calnera.fcs.backend.CommonFunctions";
	public static final String CHECKOUT_HANDLER="com.calnera.fcs.backend.CheckoutHandler";
	public static final String CHECKIN_HANDLER="com.calnera.fcs.backend.CheckinHandler";

	public static final String PARAM="params";
	public static final String STORE="store";
	public static final String COUNT="count";
	public static final String LIST="list";
	public static final String RECEIPT="receipt";
	public static final String EXPORT_TICKET="exportString";
	public static final String ACTION_URL="actionUrl";
	public static final String OUT_FILE_NAME="outFileName";
	
	public static final String ZIP_OUTPUT="zipOutput";
	
	public static final String EXEC_ARGS="execArgs";
	public static final String CORRELATE="corelate";
	public static final String LIGHTWEIGHT="lightweight";
	public static final String COPY_LIST="copyList";
	public static final String SAME_LOCATION="sameLocation";
	public static final String DELAY_TIMESTAMP = "delayTimestamp";
	public static final String LOCATION_OVERRIDE="locationOverride";
	public static final String LOCATION_NAME="locationName";

	public static final String DEST_NAME="destName";
	public static final String DEST_IS_STORE="isStore";
	
	public static final String MCS_URL="mcsURL";

	public static final String FROM_SERVER="fromServer";
	public static final String SYNC_INFO="returnSyncInfo";
	
	public static final String WEB="web";
	
	/**
	 * Hands the parameter to FcsClient.resolveFcsParam and returns its answer unchanged.
	 */
	public static String resolveFcsParam(String param){
		return FcsClient.resolveFcsParam(param);
	}

		
	/**
	 * Always ends the line with \n, whatever the platform.
	 */
	protected static void appendLine(StringBuffer sb,String line) {
		sb.append(line+"\n");
	}
	
	
	/**
	 * No constructor arguments are sent. The map is packed with JPO.packArgs, and the result comes
	 * back as the type given in rval.
	 */
	public static <T> T serverInvoke(Context context,String ftn,Map <String,?> params, Class <T> rval, String jpo) throws Exception{
		return JPO.invoke(context, jpo, new String[]{}, ftn, JPO.packArgs(params), rval);
	}
		
	/**
	 * The element is turned into a string by MxXMLUtils.toString and sent as the only argument.
	 */
	public static <T> T serverInvoke(Context context,String ftn,Element root, Class <T> rval, String jpo) throws Exception{
		return JPO.invoke(context, jpo, new String[]{}, ftn, new String[] {MxXMLUtils.toString(root, true)}, rval);
	}
	
	/**
	 * For 3 this gives _comment_3.
	 */
	public static String getCommentParamName(int i){
		return "_comment_"+i;
	}
}
