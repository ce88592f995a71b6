package com.calnera.fcs.backend;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.ImageRequestData;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.MediaRequestData;
import com.calnera.fcs.common.StreamCompressionPolicy;
import com.calnera.fcs.common.StreamCopyPolicy;
import com.calnera.fcs.common.StreamMngmtPolicy;
import com.calnera.fcs.copy.MxXMLUtils;
import com.calnera.fcs.mcs.ReplicationTrigger;
import com.calnera.jdl.bosBusinessObjectFile;
import com.calnera.jdl.bosBusinessObjectProxySt;
import com.calnera.jdl.bosCopyOnWriteCheckSt;
import com.calnera.jdl.bosFCSReturnSt;
import com.calnera.jdl.bosLocationSt;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.FcsSupport;
import matrix.db.JPO;
import matrix.db.JPOSupport;
import matrix.db.MQLCommand;
import matrix.db.Policy;
import matrix.db.TicketParam;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

public class CheckoutHandler 
{
	/**
	 * Builds the checkout ticket for the proxies in bops, which must not be empty. With
	 * returnSyncInfo, it instead returns the source proxies whose copies are not replicated yet,
	 * and nothing is checked out. Otherwise it replicates missing copies first and then adds one
	 * CheckoutData per proxy to the ticket.
	 */
	private TicketWrapper processCheckout (Context context, String contextConnect, JobTicket ticket, List bops, String locationOverride, boolean lightWeight, boolean sameLocation, boolean fromServer, boolean returnSyncInfo, boolean web, boolean zipit, String outFileName, boolean delayTimestamp) throws MatrixException
	{
        Logger.log ("Entering processCheckout");
		
		boolean realTx = false;
		boolean frameTxStarted = false;
		Context _context = null;
		
		try 
		{
			// check if we are working from the same location
			bosLocationSt preferredLocation = null;
			// Only the first proxy is resolved. Its location is then used for every file in the
			// list.
			if ( sameLocation )
			{
				BusinessObjectProxy bop = (BusinessObjectProxy) bops.get (0);
                BusinessObject businessObject = new BusinessObject (bop.getOID ());
				bosBusinessObjectFile bosBop = context.getInterface ().allocBusinessObjectFile (context.getSession (), businessObject.getObjectId (context));
				preferredLocation = bosBop.getCheckoutFCSLocation (bop.getFormat (), bop.getFileName(), locationOverride);
			}
			// pre-sync buckets now, unless the files are read from a non replicated store
			if ( (!sameLocation || !preferredLocation.isStore || preferredLocation.isReplicated) )
			{
				boolean synced = false;
				
				if ( returnSyncInfo ) 
				{
					// start a transaction if none is active
					if ( !CommonFunctions.inTransaction (context) )
					{
						context.start(true);
						realTx = true;
					}
					
					// collect the objects that are not replicated yet and return them
					ArrayList inList = new ArrayList ();
					Map entries = BusinessObjectProxy.checkAndGroupReplicationList (context, bops, locationOverride, true, false, false);
					Iterator ie = entries.values().iterator();
					while ( ie.hasNext() )
					{
						List list = (List) ie.next();
						List tmpInList = new ArrayList ();
						List tmpOutList = new ArrayList ();
						for ( int il=0; il<list.size(); il++)
						{
							BusinessObjectProxy.BopInOutPair pair = (BusinessObjectProxy.BopInOutPair) list.get (il);
							if ( !pair.getCopyBop().isReplicated() )
							{
								tmpInList.add (pair.getInBop());
								tmpOutList.add (pair.getCopyBop());
							}
						}
						if ( tmpInList.size()>0 && tmpInList.size()>0 )
						{
							inList.addAll (tmpInList);
						}
					}
					// close TX if we just created one here
					if ( realTx )
					{
						// The transaction is committed before the early return below, so it is not
						// left open.
						context.commit ();
						realTx = false;
					}
					
					if ( inList.size()>0 )
					{
						// Only the source proxies are returned here, with no ticket and no
						// checkout.
						return new TicketWrapper (inList);
					}
					synced = true;
				}
				
				// replicate the files that are not in sync yet
				if ( !synced ) 
				{
					// start a transaction if none is active
					if ( !CommonFunctions.inTransaction (context) )
					{
						context.start(true);
						realTx = true;
					}
					
					// The last flag stays true unless MX_FCS_BUCKETSYNC_CHECKOUT_OFF is set, since
					// that resource defaults to false.
					Map entries = BusinessObjectProxy.checkAndGroupReplicationList (context, bops, locationOverride, true, true, !FcsResources.get ("MX_FCS_BUCKETSYNC_CHECKOUT_OFF", false));
					Iterator ie = entries.values().iterator();
					while ( ie.hasNext() )
					{
						List list = (List) ie.next();
						List tmpInList = new ArrayList ();
						List tmpOutList = new ArrayList ();
						for ( int il=0; il<list.size(); il++)
						{
							BusinessObjectProxy.BopInOutPair pair = (BusinessObjectProxy.BopInOutPair) list.get (il);
							if ( !pair.getCopyBop().isReplicated() )
							{
								tmpInList.add (pair.getInBop());			// original source of copy
								tmpOutList.add (pair.getCopyBop());		// cached version
							}
						}
						// now lets copy!
						if ( tmpInList.size()>0 && tmpInList.size()>0 )
						{
						    StreamMngmtPolicy streamPolicy = new StreamMngmtPolicy();
						    streamPolicy.copyPolicy = StreamCopyPolicy.MultipleFileCopy;
						    streamPolicy.zipPolicy = StreamCompressionPolicy.FileExtension;
							// One replication, with its checkin post-processing, is run per group
							// returned above.
							String copyTicketCookie = 
								replicateWithCallback (context, contextConnect, tmpInList, tmpOutList, null, streamPolicy);	
							// do the post processing for checkin (update the delta table)
							CheckinHandler.processCheckinEnd (context, copyTicketCookie, true);					
						}
					}
					// close TX if we just created one here
					if ( realTx )
					{
						context.commit ();
						realTx = false;
					}
				}
			}
		
			// Picks the checkout transaction. With none active, one is started on the caller's
			// context. With only a read transaction active, a "Checkout" frame context is started
			// so that abort affects only the frame. Inside an update transaction the caller's one
			// is reused and neither committed nor aborted here.
			if ( !CommonFunctions.inTransaction(context) )
			{
				_context = context;
				_context.start (true);
				realTx = true;
			}
			else if ( !CommonFunctions.inUpdateTransaction (context) )
			{
				_context = context.getFrameContext ("Checkout");
				_context.start (true);
				realTx = true;
				frameTxStarted = true;
			}
			else
			{
				_context = context;
			}
			
			Iterator e = bops.iterator();
			long	totalTransferSize = 0;
			
			boolean first = true;
			String FCSURL = null;
			HashSet fcses = new HashSet (1);
			
			// The file interface is allocated from the first proxy's OID and reused for every
			// proxy in the loop. Each checkout call is passed that proxy's own structure.
			bosBusinessObjectFile bosBop = _context.getInterface().allocBusinessObjectFile (_context.getSession (), ((BusinessObjectProxy) bops.get(0)).getOID());
			bosFCSReturnSt checkoutInfo;
			boolean processRealFileName = false;
			Map fileNamesFound = new HashMap ();
			
			while (e.hasNext()) 
			{
				BusinessObjectProxy bop = (BusinessObjectProxy) e.next();
                
                // need to apply location override to the bop here
                if ( !FcsResources.isNull (locationOverride) && FcsResources.isNull (bop.getLocationOverride ())) 
                {
                		// A request-level override applies only to proxies that have none of their
                		// own.
                		bop.setLocationOverride (locationOverride);
                }
                
				// we need to get the info of where the file is
				bosLocationSt location;
				// All files reuse the location resolved for the first proxy.
				if ( sameLocation && preferredLocation!=null )
				{
					location = preferredLocation;
				}
				else 
				{
					if ( bop.getVcIndex() > 0 )
					{
						location = bosBop.getVcFCSLocation ((int)bop.getVcIndex(), locationOverride);
					}
					else 
					{
						location = CommonFunctions.getLocationInfo (_context, bop);
					}
				}
				
				// first I need to add the FCS URL to the ticket
				if ( first ) 
				{
					// The first file's location fixes the FCS URL of the ticket. Later files with
					// a new location name are accepted only if they resolve to the same URL, and
					// their location is then added to the ticket.
					FCSURL = FcsSupport.getURL (_context, "checkout", fromServer, location, ticket.getMCSInfo().getContextConnect());
					ticket.setFcsURL (FCSURL);
					fcses.add (location.locationName);
					CommonFunctions.addLocation (ticket, location);
					first = false;
				}
				else
				{
					if ( !fcses.contains (location.locationName) )
					{
						String FCSURLCurrent = FcsSupport.getURL (_context, "checkout", fromServer, location, ticket.getMCSInfo().getContextConnect());
						if ( !FCSURLCurrent.equals (FCSURL) )
						{
							// One checkout ticket can only be served by a single FCS URL.
							throw new Exception ("The requested files are in different FCS, the list of files needs to be splitted by store.");
						}
						else 
						{
							fcses.add (location.locationName);
							CommonFunctions.addLocation (ticket, location);
						}
					}
				}
				
				checkoutInfo = null;
				if ( bop.getVcIndex() > 0 )
				{
					checkoutInfo = bosBop.checkoutVcFCS (bop.getBosBop(), lightWeight);
				}
				else
				{
					// For non-VC files the proxy's override is replaced by the resolved location
					// name before the checkout call.
					bop.setLocationOverride (location.locationName);
					checkoutInfo = bosBop.checkoutFCSNew (bop.getBosBop (), lightWeight);
				}
				
				// real work has been done, now just build the container
				// of the return structure
				Long filesize = new Long (checkoutInfo.size);
				String path = bop.getPath ();
				CheckoutData pair = new CheckoutData(location.locationName, location.storeName, checkoutInfo.hashName, checkoutInfo.fileName, path, filesize, bop.getCorelationID(), checkoutInfo.checksum, location.isDBChecksum, location.isDBChecksumWarnOnly, new HashMap<String, String>());
				
				// here we now know we are in web mode
				if ( web )
				{
					// if web we do not allow name clashes, so change name by appending a counter.
					Object inMap = fileNamesFound.get (path+checkoutInfo.fileName);
					if ( inMap != null )
					{
						Integer counter = null;

						if ( inMap instanceof CheckoutData )
						{
							CheckoutData tmp = (CheckoutData) inMap;
							String initialPath = tmp.getPath ();
							if ( FcsResources.isNull (initialPath) )
								tmp.setPath (checkoutInfo.fileName + "_" + 0);
							else 
								tmp.setPath (initialPath + "/" + checkoutInfo.fileName + "_" + 0);
							counter = new Integer (0);
						}
						else if ( inMap instanceof Integer )
						{
							counter = (Integer) inMap;
						}

						// After the first clash the map value changes from the CheckoutData to an
						// Integer counter, which is why both types are handled above.
						fileNamesFound.put (path+checkoutInfo.fileName, counter=new Integer(counter.intValue() + 1));
						if ( FcsResources.isNull (path) )
							pair.setPath (checkoutInfo.fileName + "_" + counter.toString ());
						else 
							pair.setPath (path + "/" + checkoutInfo.fileName + "_" + counter.toString ());								
					}
					else 
					{
						fileNamesFound.put (path+checkoutInfo.fileName, pair);
					}
				}
				// on the first name clash, fall back to http streaming instead of zip
				else if ( !processRealFileName )
				{
					// Outside web mode the first duplicate name switches the ticket to http
					// streaming and turns zip off. Names are no longer tracked after that, since
					// one clash is enough to rule out a zip.
					Object inMap = fileNamesFound.get (path+checkoutInfo.fileName);
					if ( inMap != null )
					{
						processRealFileName = true;
						zipit = false;
						ticket.setStreamHandlerType ("http");
					}
					else 
					{
						fileNamesFound.put (path+checkoutInfo.fileName, new Object());
					}
				}
				// now add it to the ticket
				ticket.addRequest (pair);

				// The total is the sum of the sizes reported by each checkout call.
				totalTransferSize += filesize.longValue();
			}
			// deal with zip flag
			if ( zipit )
			{
				ticket.setStreamHandlerType ("zip");
				// only set output name in zip mode
				ticket.setOutputFileName (outFileName);
			}
			// ask the FCS server not to timestamp the files
			if ( delayTimestamp ) {
				ticket.setDelayTimestamp (true);
			}
			
			ticket.setTotalTransferBytes (totalTransferSize);
			// The file count is the number of proxies requested, and one request is added per
			// proxy.
			ticket.setFileCount (bops.size());
			
			// close TX if we just created one here
			if ( realTx ) 
			{
				_context.commit ();
				realTx = false;
				if ( frameTxStarted )
					_context.destroy ();
			}

			// export the ticket
			return CommonFunctions.exportTicket (ticket);
		} 
		catch ( Exception ex ) 
		{
			// Only a transaction started here is aborted: the frame context when one was started,
			// otherwise the caller's context. Abort errors are swallowed so that the original
			// exception reaches handleError.
			try {
				if (realTx) 
				{
					if ( frameTxStarted && _context!=null )
					{
						_context.abort ();
						_context.destroy ();
					}
					else 
						context.abort ();
				}
			}
			catch (Exception impoExcepto) {
			}
			throw CommonFunctions.handleError (context,ex);						
			
		}
	}
	
	
	/**
	 * Shared by all instances; once set, later calls no longer log the deprecation warning.
	 */
	static boolean _allreadyWarned;
	/**
	 * Replicates the files, calling the configured replication trigger first if there is one.
	 * The trigger is either a ReplicationTrigger class or a JPO called with the file details.
	 * 
	 * @param context
	 * @param contextConnect
	 * @param bops
	 * @param copyBops
	 * @param location
	 * @param streamPolicy
	 * @throws Exception
	 */
	static String replicateWithCallback (Context context, String contextConnect, List bops, List copyBops, bosLocationSt location, StreamMngmtPolicy streamPolicy) throws Exception
	{

		// **************************** JPO support ****************************
		if( location==null )
			location = CommonFunctions.getLocationInfo (context, (BusinessObjectProxy) copyBops.get (0));
		
		// A trigger class set on the location takes precedence over the
		// MX_FCS_REPLICATE_PROGRAM_NAME environment value.
		String programName = location.replicationTriggerClass;
		if ( FcsResources.isNull (programName) )
		{
			programName = Environment.getValue (context, "MX_FCS_REPLICATE_PROGRAM_NAME");		
			
			if ( !_allreadyWarned && !FcsResources.isNull (programName) ) {
				_allreadyWarned = true;
				Logger.log ("The use of MX_FCS_REPLICATE_PROGRAM_NAME is deprecated", 3);
			}
		}
		
		if (!FcsResources.isNull (programName))
		{
			// The name may be a JPO program or a class name. When no JPO class is found, the name
			// itself is loaded as a class.
			String programClassName = JPOSupport.getClassName (context, programName);
			if( FcsResources.isNull (programClassName) )
				programClassName = programName;

			// check whether the program is a ReplicationTrigger class
			Class replicationTriggerClass = JPOSupport.newClass (context, programClassName, 1);
			// A ReplicationTrigger receives copies of both lists. Its result replaces the source
			// list, while copyBops is passed on unchanged.
			if( ReplicationTrigger.class.isAssignableFrom (replicationTriggerClass) )
			{
				ReplicationTrigger trigger = (ReplicationTrigger) JPOSupport.construct (context, new String[]{}, replicationTriggerClass);
				ArrayList inBops = new ArrayList (bops);
				ArrayList outBops = new ArrayList (copyBops);
				bops = trigger.check (context, contextConnect, inBops, outBops);
			}
			else 
			{
				// fall back on calling the program as a JPO
				String methodName						= Environment.getValue (context, "MX_FCS_REPLICATE_PROGRAM_NAME_METHOD");
				String methodArgs 					= Environment.getValue (context, "MX_FCS_REPLICATE_PROGRAM_NAME_ARGS");
				
				// mxMain is the method used when none is configured.
				if (methodName==null || methodName.equals(""))
					methodName = "mxMain";
				
				// now loop on all nodes
				for( int i=0; i<bops.size(); i++ )
				{
					// Sources and copies are paired by index, so copyBops must be at least as long
					// as bops.
					BusinessObjectProxy bop			= (BusinessObjectProxy)bops.get(i);
					BusinessObjectProxy syncBop	= (BusinessObjectProxy)copyBops.get(i);
					
					// give the bop, format, filename, req store, req loc, sync store, sync loc, hash name and size as args
					ArrayList jpoArgs = new ArrayList();
					jpoArgs.add (bop.getOID());
					jpoArgs.add (bop.getFormat());
					jpoArgs.add (bop.getFileName());
					jpoArgs.add (bop.getStore());
					jpoArgs.add (bop.getLocationOverride());
					jpoArgs.add (syncBop.getStore());
					jpoArgs.add (syncBop.getLocationOverride());
					jpoArgs.add (bop.getHashName());
					// There are nine fixed arguments. Tokens from
					// MX_FCS_REPLICATE_PROGRAM_NAME_ARGS are appended after them, split on spaces,
					// so "x y" adds arguments 10 and 11.
					jpoArgs.add (bop.getFileSize()+"");

					// add the additional args if present
					if( !FcsResources.isNull (methodArgs) )
					{
						StringTokenizer tok = new StringTokenizer (methodArgs, " ");
						while( tok.hasMoreTokens() )
							jpoArgs.add (tok.nextToken());
					}
					
					String[] jpoResults = (String[])JPO.invoke (context, programName, null, methodName, (String[])jpoArgs.toArray( new String[jpoArgs.size()]), String[].class );
					// The JPO must return exactly two strings: the store and then the location.
					if (jpoResults.length != 2 )
						throw new MatrixException ("Replication override JPO returned wrong number of responses, expected 2 string, got " + jpoResults.length);
						
					// check if the store and location are different than requested
					if ( !bop.getStore().equals(jpoResults[0]) || !bop.getLocationOverride().equals(jpoResults[1]) )
					{
						if ( !FcsResources.isNull (jpoResults[0]) )
						{
							bop.setStore (jpoResults[0]);
						}
						if ( !FcsResources.isNull (jpoResults[1]) )
						{
							bop.setLocationOverride (jpoResults[1]);
						}
						bop.setHashName (null);
						bop.setSize (-1);
					}
				}
			}
		}
		// **************************** JPO support ****************************
		// now call the replication service to get the sync table
		return processCopy (context, contextConnect, bops, copyBops, false, streamPolicy);
	}

	/**
	 * Copies with the default policy, then runs the checkin post-processing on the returned
	 * cookie.
	 */
	static void replicate (Context context, String contextConnect, ArrayList bops, ArrayList copyBops) throws Exception
	{
	    StreamMngmtPolicy streamPolicy = new StreamMngmtPolicy();
	    streamPolicy.copyPolicy = StreamCopyPolicy.MultipleFileCopy;
	    streamPolicy.zipPolicy = StreamCompressionPolicy.FileExtension;
		String copyTicketCookie = 
			processCopy (context, contextConnect, bops, copyBops, false, streamPolicy);	
		// do the post processing for checkin (update the delta table)
		CheckinHandler.processCheckinEnd (context, copyTicketCookie, true);					
	}
	
	/**
	 * args[0] is an XML form holding params, the proxy list and the checkout flags.
	 */
	public TicketWrapper processCheckout (Context context, String[] args) throws Exception
	{
		TicketWrapper wrappedTicket = null;
		Element form = MxXMLUtils.getSAXBuilder ().build (new StringReader (args[0])).getRootElement ();
		TicketParam param = new TicketParam (form.getChild ("params"));
		JobTicket ticket = CommonFunctions.createTicket (context, "checkout", param);

		// zip the output files
		boolean zipit = MxXMLUtils.getElementValueBoolean (form, "zipOutput");

		boolean lightWeight = MxXMLUtils.getElementValueBoolean (form, "lightweight");

		// check if all the files come from the same location
		boolean sameLocation = MxXMLUtils.getElementValueBoolean (form, "sameLocation");
		String locationOverride = MxXMLUtils.getElementValue (form, "locationOverride");

		// ask the server not to timestamp the files
		boolean delayTimestamp = MxXMLUtils.getElementValueBoolean (form, "delayTimestamp");

		// check if we force checkout from store
		boolean fromServer = MxXMLUtils.getElementValueBoolean (form, "fromServer");		
		
		// return the objects needing replication instead of replicating them
		boolean returnSyncInfo =MxXMLUtils.getElementValueBoolean (form, "returnSyncInfo");
		
		// in web mode name clashes are resolved by appending a counter
		boolean web = MxXMLUtils.getElementValueBoolean (form, "web");
		
		// output file name for zip mode
		String outFileName = MxXMLUtils.getElementValue (form, "outFileName");
		
		Element listEL = form.getChild ("list");
        List bops = BusinessObjectProxy.getBopList (listEL);
        
        wrappedTicket = processCheckout (context, param.getContextConnect (), ticket, bops, locationOverride, lightWeight, sameLocation, fromServer, returnSyncInfo, web, zipit, outFileName, delayTimestamp);
		
		return wrappedTicket;
	}
	
	/**
	 * Returns false at the first ineligible file. An empty list is eligible.
	 */
	private Boolean checkoutEligible (Context context, List bops, String locationOverride) throws MatrixException
	{
		try {
			Iterator i = bops.iterator();
			
			while (i.hasNext()) 
			{
				BusinessObjectProxy bop = (BusinessObjectProxy) i.next();
				boolean yes = FcsSupport.isCheckoutEligible (context, bop.getOID(), bop.getFormat(), bop.getFileName(), locationOverride);
				if ( !yes )
                    return new Boolean (false);
			}
		} catch ( Exception ex ) {
            throw CommonFunctions.handleError (context,ex);						

		}
		return new Boolean (true);
	}
    /**
     * Checks whether all the files in the packed "list" argument are eligible for checkout.
     * @param context
     * @param args packed arguments holding "list" and "locationOverride"
     * @return false if any file is not eligible or on error
     * @throws MatrixException
     */
	public Boolean checkoutEligible (Context context, String[] args) throws MatrixException
	{
        try {
            HashMap programMap = (HashMap) JPO.unpackArgs (args);
            List bops = (List) programMap.get ("list");
            String locationOverride = (String) programMap.get ("locationOverride");
            
            return checkoutEligible (context, bops, locationOverride);
            
        } catch (Exception e) {
            // any error means not eligible
            return new Boolean (false);
        }
	}


	/**
	 * Returns one static file URL per proxy, in list order, shaped as
	 * FCSURL/action?arg=exportString.
	 */
	public String[] processGetStaticFileURL (Context context, String[] args) throws Exception
	{
		CommonFunctions.checkTrace (context);
		Element form = MxXMLUtils.getSAXBuilder ().build (new StringReader (args[0])).getRootElement ();

		TicketParam param = new TicketParam (form.getChild ("params"));
		String contextConnect = CommonFunctions.getContextConnect (param);
		
		Element listEL = form.getChild ("list");
        List bops = BusinessObjectProxy.getBopList (listEL);
	    
	    // prepare returned array
	    String[] returnResponse = new String [bops.size()];
	    
	    // check if we are requested by a media or an image
	    boolean isMedia = form.getChild ("isMedia") != null;
	    long mediaCacheExpiration = 0;
	    if ( isMedia )
	    	mediaCacheExpiration = Long.parseLong (form.getChild ("isMedia").getAttributeValue ("expiration"));
	    boolean isMlcOnly = form.getChild ("isLocationMLC") != null;

	    // open a read transaction if we are not in an update transaction
		boolean isNewTx = false;
	    Context _context = context;
		try 
		{
			// A frame context with its own transaction is used unless an update transaction is
			// active. It is committed on success, aborted on failure and always destroyed.
			if ( !CommonFunctions.inUpdateTransaction (context) )
			{		
				_context = context.getFrameContext ("");
				isNewTx = true;
				_context.start (true);
			}
			Iterator e = bops.iterator ();
			BusinessObjectProxy bop = null;
			int counter = 0;
	
			// process each bop
			while (e.hasNext ()) 
			{
				bop = (BusinessObjectProxy) e.next();
	            
				// we need to get the info of where the file is
				bosLocationSt location = new bosLocationSt ();
				String locationOverride = bop.getLocationOverride();
				
				location = null;

	        	bosBusinessObjectFile bosBop = _context.getInterface().allocBusinessObjectFile (_context.getSession (), bop.getOID ());
	        	location = bosBop.getCheckoutFCSLocation (bop.getFormat(), bop.getFileName(), locationOverride);
				
				String FCSURL = FcsSupport.getURL (_context, "dynamicImage", false, null, location, contextConnect);

				// The override is set only for non-store locations.
				if ( !location.isStore )
				{
					bop.setLocationOverride (location.locationName);
				}

				bosFCSReturnSt checkoutInfo = null;
	        	checkoutInfo = bosBop.checkoutFCSNew (bop.getBosBop (), true);
	        	_context.getInterface().freeBusinessObjectFile (_context.getSession (), bosBop);
				
	        	ImageRequestData requestData = null;
				if ( isMedia )
				{
					requestData = new MediaRequestData (bop.getFileName(), checkoutInfo.hashName, location, new Long(checkoutInfo.size), contextConnect, new Boolean (FcsResources.getDebug()), mediaCacheExpiration);
				}
				else 
				{
					requestData = new ImageRequestData (bop.getFileName(), checkoutInfo.hashName, location, new Long(checkoutInfo.size), contextConnect, new Boolean (FcsResources.getDebug()));
				}
	
				// FCS older than R417 is treated as location MLC
				if ( !isMlcOnly && !FcsResources.isNull (FCSURL) && VersionMap.getFCSVersion (FCSURL, _context).IsStrictlyOlderVersionThan (FcsVersion.R417) ) { 
					isMlcOnly = true;
				}
				
				if ( isMlcOnly )
					requestData.isLocationMLC (true);
	
				returnResponse [counter] = FCSURL + "/" + requestData.getAction () + "?" + "arg" + "=" + requestData.getExportString ();
				counter++;
			}
	
	    	if ( isNewTx ) {
	    		_context.commit ();
	    		isNewTx = false;
	    	}
		} catch ( Exception ex ) {
			try {
				if ( isNewTx && _context!=null )
					_context.abort ();
			} catch (Exception impoExcepto) {
			}
            throw CommonFunctions.handleError (_context, ex);
			
		} finally {
			if ( _context!=null && _context!=context )
				_context.destroy ();
		}
		
	    return returnResponse;
	}
    
    
    public void processCopy (Context context, String[] args) throws Exception
    {
    	// Copy-on-write is the default unless MX_ADKCOPY_COPYONWRITE_SUPPRESS is set true.
    	boolean isCOW = !FcsResources.get ("MX_ADKCOPY_COPYONWRITE_SUPPRESS", false);

    	if ( isCOW )
    		processCopyCOW (context, args);
    	else
    		processCopyStandard (context, args);
    }

    /**
     * args[0] is an XML form holding params, the list of files and their destination: destName
     * names a store when isStore is true, whose location locationOverride may name, else a
     * location of store. Returns the ticket that copies the files there, built as processCopy
     * builds it, unsent.
     */
    public TicketWrapper processCopyStart (Context context, String[] args) throws Exception
    {
        Logger.log ("Entering processCopyStart");

        try {
            Element form = MxXMLUtils.getSAXBuilder ().build (new StringReader (args[0])).getRootElement ();
            String contextConnect = new TicketParam (form.getChild ("params")).getContextConnect ();
            boolean isStore = MxXMLUtils.getElementValueBoolean (form, "isStore");
            String destName = MxXMLUtils.getElementValue (form, "destName");
            String store = isStore ? destName : MxXMLUtils.getElementValue (form, "store");
            String locationOverride = isStore ? MxXMLUtils.getElementValue (form, "locationOverride") : destName;

            ArrayList<BusinessObjectProxy> inList = BusinessObjectProxy.getBopList (form.getChild ("list"));
            ArrayList<BusinessObjectProxy> outList = new ArrayList<BusinessObjectProxy> ();
            for ( BusinessObjectProxy bop : inList )
            {
                outList.add (new BusinessObjectProxy (bop.getOID (), bop.getFormat (), bop.getFileName (), null, false, false, store, locationOverride, "0", "0"));
            }

            StreamMngmtPolicy streamPolicy = new StreamMngmtPolicy();
            streamPolicy.copyPolicy = StreamCopyPolicy.MultipleFileCopy;
            streamPolicy.zipPolicy = StreamCompressionPolicy.FileExtension;

            bosLocationSt destination = CommonFunctions.getPreferedLocation (context, store, locationOverride);
            String destFCSURL = FcsSupport.getURL (context, "copy", true, null, destination, contextConnect);
            boolean multipleFileCopy = destFCSURL != null && Settings.isFastSyncOn (context) && destination.protocol.equals ("file")
                && FcsVersion.R212.IsStrictlyOlderVersionThan (VersionMap.getFCSVersion (destFCSURL, context));
            JobTicket copyticket = multipleFileCopy ? MCopyHandler.createMCopyTicket (context, contextConnect, inList, outList, true, streamPolicy)
                : CopyHandler.createCopyTicket (context, contextConnect, inList, outList, true, streamPolicy);
            return CommonFunctions.exportTicket (copyticket);
        } catch ( Exception ex ) {
            throw CommonFunctions.handleError (context,ex);
        }
    }

    private void processCopyStandard (Context context, String[] args) throws Exception
    {
        Logger.log ("Entering processCopy");
        
        try {
            Element form = MxXMLUtils.getSAXBuilder ().build (new StringReader (args[0])).getRootElement ();
            
            List inList = BusinessObjectProxy.getBopList (form.getChild ("list"));
            List outList = BusinessObjectProxy.getBopList (form.getChild ("copyList"));
     
		    StreamMngmtPolicy streamPolicy = new StreamMngmtPolicy();
		    streamPolicy.copyPolicy = StreamCopyPolicy.MultipleFileCopy;
		    streamPolicy.zipPolicy = StreamCompressionPolicy.FileExtension;
	        String ticketCookie = processCopy (context, MxXMLUtils.getElementValue (form, "mcsURL"), inList, outList, true, streamPolicy);
	        
		    // do the post processing for checkin (update the delta table)
		    CheckinHandler.processCheckinEnd (context, ticketCookie, false);
	    	
    	} catch ( Exception ex ) {
            throw CommonFunctions.handleError (context,ex);						
			
		}
        
    }

    private void processCopyCOW (Context context, String[] args) throws Exception
    {
        Logger.log ("Entering processCopy");
        
        try {
            SAXBuilder builder = new SAXBuilder ();
            // do not resolve external entities
            builder.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
            Element form = builder.build (new StringReader (args[0])).getRootElement ();
            
            List inList = BusinessObjectProxy.getBopList (form.getChild ("list"));
            List outList = BusinessObjectProxy.getBopList (form.getChild ("copyList"));
     
		    StreamMngmtPolicy streamPolicy = new StreamMngmtPolicy();
		    streamPolicy.copyPolicy = StreamCopyPolicy.MultipleFileCopy;
		    streamPolicy.zipPolicy = StreamCompressionPolicy.FileExtension;

		    ArrayList hcInList = new ArrayList ();
		    ArrayList hcOutList = new ArrayList ();
		    ArrayList cowInList = new ArrayList ();
		    ArrayList cowOutList = new ArrayList ();

		    // The server splits the pairs into those copied through FCS (hc lists) and those
		    // handled by copyOnWrite (cow lists).
		    splitList (context, (ArrayList) inList, (ArrayList) outList, hcInList, hcOutList, cowInList, cowOutList);
			boolean txStarted = false;
			// Both kinds of copy run in one transaction when none was active, so a failure aborts
			// both.
			if ( !CommonFunctions.inTransaction (context) )
			{
				context.start (true);
				txStarted = true;
			}		
			try
			{
				if ( hcInList.size() > 0 )
				{
			        String ticketCookie = processCopy (context, MxXMLUtils.getElementValue (form, "mcsURL"), hcInList, hcOutList, true, streamPolicy);
	
					// do the post processing for checkin (update the delta table)
				    CheckinHandler.processCheckinEnd (context, ticketCookie, false);					
				}
	
				if ( cowInList.size() > 0 )
				{
					processCOWCopy (context, cowInList, cowOutList);
				}
			
				if ( txStarted )
				{
					txStarted = false;
					context.commit ();
				}
			}
			catch (Exception ex)
			{	
				try
				{
					if ( txStarted )
					{
						context.abort ();
					}
				} catch (Exception exx) {}
	            throw CommonFunctions.handleError (context,ex);	
			}
	    	
    	} catch ( Exception ex ) {
            throw CommonFunctions.handleError (context,ex);						
			
		}
        
    }

    private void processCOWCopy (Context context, ArrayList inList, ArrayList outList) throws RemoteException, MatrixException, Exception
    {
		bosBusinessObjectProxySt[] bopsIn = new bosBusinessObjectProxySt[inList.size()];
		for( int i=0; i<inList.size(); i++ )
		{
			bopsIn[i] = ((BusinessObjectProxy)inList.get (i)).getBosBop ();
		}
		bosBusinessObjectProxySt[] bopsOut = new bosBusinessObjectProxySt[outList.size()];
		for( int i=0; i<outList.size(); i++ )
		{
			bopsOut[i] = ((BusinessObjectProxy)outList.get (i)).getBosBop ();
		}
		bosBusinessObjectFile bfile = context.getInterface ().allocBusinessObjectFile (context.getSession (), "");
		bfile.copyOnWrite (bopsIn, bopsOut);
    }
    
    private void splitList (Context context, ArrayList inList, ArrayList outList, ArrayList hcInList, ArrayList hcOutList, ArrayList cowInList, ArrayList cowOutList) throws RemoteException, MatrixException, Exception
    {
		bosBusinessObjectProxySt[] bopsIn = new bosBusinessObjectProxySt[inList.size()];
		for( int i=0; i<inList.size(); i++ )
		{
			bopsIn[i] = ((BusinessObjectProxy)inList.get (i)).getBosBop ();
		}
		bosBusinessObjectProxySt[] bopsOut = new bosBusinessObjectProxySt[outList.size()];
		for( int i=0; i<outList.size(); i++ )
		{
			bopsOut[i] = ((BusinessObjectProxy)outList.get (i)).getBosBop ();
		}

		bosBusinessObjectFile bfile = context.getInterface ().allocBusinessObjectFile (context.getSession (), "");
		bosCopyOnWriteCheckSt copyChecks = bfile.selectCopyOnWrite (bopsIn, bopsOut);
	
		// The sizes returned by the server decide how many entries are converted into each list.
		CommonFunctions.convertList (copyChecks.hcInList, hcInList, copyChecks.hcSize);
		CommonFunctions.convertList (copyChecks.hcCopyList, hcOutList, copyChecks.hcSize);
		CommonFunctions.convertList (copyChecks.cowInList, cowInList, copyChecks.cowSize);
		CommonFunctions.convertList (copyChecks.cowCopyList, cowOutList, copyChecks.cowSize);
	
    }

    /**
     * Same as the method below, using a MultipleFileCopy policy with compression chosen by file
     * extension.
     */
    public static String processCopy (Context context, String contextConnect, ArrayList<BusinessObjectProxy> inList, ArrayList<BusinessObjectProxy> outList, boolean needsExport) throws Exception
    {
	    StreamMngmtPolicy streamPolicy = new StreamMngmtPolicy();
	    streamPolicy.copyPolicy = StreamCopyPolicy.MultipleFileCopy;
	    streamPolicy.zipPolicy = StreamCompressionPolicy.FileExtension;
        
        return processCopy (context, contextConnect, inList, outList, needsExport, streamPolicy);
    }

    /**
     * Copies each inList file to the outList entry at the same index and returns the FCS receipt
     * cookie. If either list is empty, it logs and returns null without contacting any FCS.
     */
    public static String processCopy (Context context, String contextConnect, List<BusinessObjectProxy> inList, List<BusinessObjectProxy> outList, boolean needsAuthentication, StreamMngmtPolicy streamPolicy) throws Exception
    {
        // setup FCS authentication
        CommonFunctions.setUpAuth (context);

        // if we do not find bops to copy, return
        if( inList.size()==0 || outList.size()==0 )
        {
            Logger.log ("processCopy called with empty bops list", 3);
            return null;
        }
     
		//we are willing to get the store for the destination Business OBject, 
		//we make the assumption that there is only one store for now!
		//in case the store is not given we use the current policy to determine
		//the store to use!
			
		//lets mql get the destination store
		String store = null;
		int i = 0;
		// The destination store and location override come from the first output proxy only, and
		// are applied as if all outputs share them.
		BusinessObjectProxy bop = (BusinessObjectProxy) outList.get (i);
		store = bop.getStore();
		String locationOverride = bop.getLocationOverride();

		if ( FcsResources.isNull (store) )
		{
			BusinessObject destBO = null;
			Policy destPolicy = null;
			
			destBO = new BusinessObject (bop.getOID());
			destPolicy = destBO.getPolicy (context);
		
			MQLCommand mql = new MQLCommand ();
			// With no store on the proxy, the store is read from the destination object's policy
			// and written back onto that first proxy.
			boolean mqlStatus = mql.executeCommand (context, "print policy $1 select $2 dump $3", 
									                                            new String[]{destPolicy.getName(), "store", "|"});
			if( !mqlStatus )
				throw new MatrixException (mql.getError());
							
			store = mql.getResult ();
			store = store.trim ();
			Logger.log ("processCopy setting dest store to :" + store);
			
			//we will change the BopTable with the same store!
			bop.setStore (store);
		} 
		
		//Now we that we have a Store, need to determine the Prefered FCS Location    
		bosLocationSt preferredLocation = CommonFunctions.getPreferedLocation (context, store, locationOverride);
		boolean isFSG = preferredLocation.protocol.equals ("file");
		Logger.log ("dest FCS protocol is file " + isFSG);

		// check if this fcs supports MultipleFile copy
		String destFCSURL = FcsSupport.getURL (context, "copy", true, null, preferredLocation, contextConnect);

		//determine the file are synched or not by looking up the global var
		boolean filesSynched = Settings.isFastSyncOn (context);
		Logger.log ("fcssetting bucket sync :" + filesSynched);

		// send ticket to copy
		String copyTicketCookie = null;

		boolean supportsMultipleFileCopy = false;
		// The FCS version is only queried when a URL exists and fast sync is on; otherwise
		// multiple-file copy stays off.
		if( destFCSURL != null && filesSynched)
		{
			FcsVersion destFCSVersion = VersionMap.getFCSVersion (destFCSURL, context);
			Logger.log ("processCopy dest FCS " + destFCSURL + " version is " + destFCSVersion.getVersionString ());			
			
			// multi-file copy is supported if dest FCS version is newer than R212
			supportsMultipleFileCopy = FcsVersion.R212.IsStrictlyOlderVersionThan (destFCSVersion);
		}

		
	  	JobTicket copyticket = null;
	  	String copyURLS = null;
	  	
	  	// The multiple-file copy service is used only when all four hold: fast sync on,
	  	// destination FCS newer than R212, file protocol, and a MultipleFileCopy policy. Otherwise
	  	// the single copy service is used.
	  	if( supportsMultipleFileCopy && filesSynched
	  			&& isFSG && streamPolicy.copyPolicy==StreamCopyPolicy.MultipleFileCopy )
	    {
	    	Logger.log ("processCopy using multiple files copy service");
	  	 	copyticket = MCopyHandler.createMCopyTicket (context, contextConnect, inList, outList, needsAuthentication, streamPolicy);
	  	}
	  	else
  		{
	    	Logger.log ("processCopy using copy service");
		 	copyticket = CopyHandler.createCopyTicket (context, contextConnect, inList, outList, needsAuthentication, streamPolicy);
  		}
		  	
	  	copyURLS = copyticket.getAction ();
	  	
		TicketWrapper copyTicket = CommonFunctions.exportTicket (copyticket);
		String copyTicketURL = copyTicket.getActionURL ();
		String copyResponse = VersionMap.sendTicketWarp (copyURLS, copyTicket.getExportString(), copyTicketURL, copyticket.getMCSInfo ().getCookieString (), contextConnect);
		copyTicketCookie = copyResponse;
		
		//check if FCS returns a html form holding the receipt
		int pos = copyResponse.indexOf ("_jobReceipt");
		// When the response is an HTML form, the receipt is cut out of it; for `name="_jobReceipt"
		// value="abc">` the text starts 7 characters after "value=" (past the opening quote) and
		// stops one character before the next ">" (dropping the closing quote), giving abc. Any
		// other response is used whole as the cookie.
		if (pos > 0) 
		{
			Logger.log ("FCS returns HTML form");
				int start = copyResponse.indexOf ("value=", pos);
				if (start > 0)
					copyTicketCookie = copyResponse.substring (start + 7, copyResponse.indexOf (">", start + 7) - 1);
		}
		else 
		{
			Logger.log ("FCS returns reciept");
		}        
		
        return copyTicketCookie;
    }
    
}
