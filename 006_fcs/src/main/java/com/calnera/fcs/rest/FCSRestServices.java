/*
 * Serves file-access REST endpoints: a redirect to one file's URL, batch lookups of which site
 * ("geo") holds each file with optional URLs and checksums, helpers that issue and check a
 * per-session CSRF token, and a ping. Batch requests are parsed and capped in internal3, then
 * resolved through replication status and FileURL. If that step throws, fallback redoes the work
 * object by object with MQL queries, so a failure marks only its own entry. Two pieces of static
 * state are shared by all requests: the cached MCS URI and a store-to-location cache rebuilt at
 * most once a minute. Batch answers are JSON arrays whose entries carry a numeric status from 0 to
 * 3.
 */
package com.calnera.fcs.rest;

import com.dassault_systemes.platform.restServices.RestService;
import com.calnera.fcs.backend.M1LocationDef;
import com.calnera.fcs.mcs.FileURL;
import com.calnera.fcs.mcs.FileURLDefaultPolicy;
import com.calnera.fcs.rest.util.FCSRestUtil;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonReaderFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.BusinessObjectProxy.BopInOutPair;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

@Path("/fcs")
public class FCSRestServices extends RestService {

	/**
	 * Session attribute key; getCSRFToken writes the token under it and checkCSRFToken reads it
	 * back.
	 */
	private static final String CSRF_SESSION = "CSRF_TOKEN";
	/**
	 * Request header whose value checkCSRFToken compares with the session's token.
	 */
	protected static final String CSRF_HEADER = "X-DS-CSRFTOKEN";
	
	/**
	 * Built on first use from SERVICE_URL and then shared by every instance; media compares
	 * redirect targets against it.
	 */
	private static URI mcsURL = null;
	
	
    private URI getMCSURL(Context context) throws URISyntaxException, MatrixException {
    	if (mcsURL==null) {
    		synchronized (this) {
    			String strMCSURL =Environment.getValue(context, "SERVICE_URL");
    			if (!strMCSURL.startsWith("http"))
    				strMCSURL="https://"+strMCSURL;
    			
    			mcsURL= new URI(strMCSURL);
			}
    	}
    	return mcsURL;
    }
	
    
	@GET
	@Path("mediaURL")
	public Response media(@javax.ws.rs.core.Context HttpServletRequest request, @QueryParam("boid") String boid, @QueryParam("format") String format, @QueryParam("filename") String filename) throws Exception {
		Context ctx = getAuthenticatedContext(request, false);
		String fileUrl=null;

		try {
			// The transaction is committed once the URL is built and aborted in the catch.
			ctx.start(true);

			ArrayList<BusinessObjectProxy> listBops = new ArrayList<BusinessObjectProxy>();
			listBops.add(new BusinessObjectProxy(boid, format, filename));
			// The list holds one proxy, so element 0 is the URL for the requested boid, format and
			// filename.
			fileUrl=FileURL.getFileURLs(ctx, null, listBops, new FileURLDefaultPolicy())[0];
			URI uri = new URI(fileUrl);
			ctx.commit();
			
			String strOrigin = request.getHeader("Origin");
			URI mcsURL = getMCSURL(ctx);

			// Origin header present and file URL not on the same scheme/host/port as the MCS
			if ((strOrigin!=null)&&((!uri.getScheme().equals(mcsURL.getScheme()))||(!uri.getHost().equals(mcsURL.getHost()))||(!(uri.getPort()==mcsURL.getPort())))) {
				// The flag is appended with "&", so this relies on the generated URL already
				// having a query string.
				fileUrl=fileUrl + "&o=1";
				uri= new URI(fileUrl);
			}
			
			
			// A 307 response sends the client on to the file URL.
			return Response.temporaryRedirect(uri).build();
			
		} catch (Exception e) {
			// Abort failures are ignored so that the original exception text is still returned as
			// a 500; the finally block shuts the context down on every path.
			try {
				ctx.abort();
			} catch (Exception e1) {
			}
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.toString()).type("text/plain").build();

		} finally {
			ctx.shutdown();
		}

	}

	
	
	/**
	 * Created once with default configuration and reused by every request.
	 */
	static final private JsonReaderFactory readerFactory = Json.createReaderFactory(null);
	static final private JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);

	
	@POST
	@Path("filelocation")
	public Response filelocation(@javax.ws.rs.core.Context HttpServletRequest request, String JSONInOut) throws Exception {
		declareServiceName("fcsservices/filelocation");
		// filelocation answers only with geo and status per entry, and it has no preferred site.
		return  internal3(request, JSONInOut,false, (String)null);
	}

	@POST
	@Path("fileurls")
	public Response fileurls(@javax.ws.rs.core.Context HttpServletRequest request, @QueryParam("preferredgeo") String preferredGeo, String JSONInOut) throws Exception {
		declareServiceName("fcsservices/fileurls");
		// Same path as filelocation, but each entry also gets a URL; preferredgeo is optional.
		return internal3(request, JSONInOut,true, preferredGeo);		
	}

	/**
	 * Entries are resolved one at a time and in input order, so each output entry lines up with
	 * its input. A file is placed in a site location of the preferred site if it is synchronized
	 * there, otherwise in its store, and otherwise in its first synchronized location.
	 */
	private Response fallback(HttpServletRequest request, List<BusinessObjectProxy> listBops, boolean needURL, String preferredGeo) throws Exception {
		
		try (Context ctx = this.getAuthenticatedContext(request, false)) {
			 ctx.start(false);
		
			JsonArrayBuilder arrayBuilder = builderFactory.createArrayBuilder();
			
			// Stays empty when there is no usable site, so the location loop below is skipped.
			String listLocation[] = new String[0];
			
			if (preferredGeo==null) {
				// Without a preferredgeo, the site of the current user's person object is used.
				preferredGeo=MQLCommand.exec(ctx, "print person $1 select $2 dump", new String[] { ctx.getUser() , "site"}  ).trim();
			}
			
			// An empty site and the CENTRAL marker have no locations to prefer.
			if ((!preferredGeo.isEmpty())&&(!preferredGeo.equals(CENTRAL))) {
    			// Site locations come back joined by '|', for example "L1|L2" becomes [L1, L2].
    			String strLocation = MQLCommand.exec(ctx, "print site $1 select $2 dump $3", new String[]{preferredGeo, "location", "|"}).trim();
    			if (!strLocation.isEmpty())
    				listLocation=strLocation.split("\\|");
			}
			
			
			for (BusinessObjectProxy bop : listBops) {
				JsonObjectBuilder objBuilder = builderFactory.createObjectBuilder();


				try {

					// A missing object gets status 1 and skips the file lookup, but it still adds
					// an entry so positions match the input.
					if (!new BusinessObject(bop.getOID()).exists(ctx)) {
						objBuilder.add("status", BUSINESS_OBJECT_DOES_NOT_EXIST);
						arrayBuilder.add(objBuilder);
						continue;
					}

					// The dump is store|checksum|synchronized places, for example "S1|abc|S1|L2"
					// gives store S1, checksum abc and places S1 and L2. The -1 limit keeps empty
					// fields so that result[0] can be tested.
					String[] result = MQLCommand.exec(ctx, "print bus $1 select $2 $3 $4 dump $5", new String[] { bop.getOID(), "format["+bop.getFormat()+"].file["+bop.getFileName()+"].store", 
							"format["+bop.getFormat()+"].file["+bop.getFileName()+"].checksum", "format["+bop.getFormat()+"].file["+bop.getFileName()+"].synchronized",  "|" }).split("\\|", -1);

					// An empty store means the format holds no such file, which gives status 2.
					if (result[0].isEmpty()) {
						objBuilder.add("status", FILE_DOES_NOT_EXIST);
						arrayBuilder.add(objBuilder);
						continue;
					}
					
					String store=result[0];
					String checksum=result[1];
					
					boolean found = false;
					
					// Locations are tried in the site's own order, and the first synchronized
					// match wins.
					for (String locationSite : listLocation) {
						for (int i=2;i<result.length;i++) {
							if (result[i].equals(locationSite)) {
								objBuilder.add("geo", preferredGeo);
								if (needURL) {
						    		List<BusinessObjectProxy> listBopURL = new ArrayList<BusinessObjectProxy>();
						    		// This sets the override on the caller's proxy from listBopIn,
						    		// not on a copy.
						    		bop.setLocationOverride(result[i]);
						    		listBopURL.add(bop);
						    		String url = FileURL.getFileURLs(ctx, null, listBopURL)[0];
									objBuilder.add("fileurl", url);
									objBuilder.add("checksum", checksum);
								}
								found=true;
								break;
							}
						}
						if (found)
							break;
					}
					
					// Second choice: the file as held in its store, reported as CENTRAL.
					if (!found) {
						for (int i=2;i<result.length;i++) {
							if (result[i].equals(store)) {
								objBuilder.add("geo", CENTRAL);
								if (needURL) {
						    		List<BusinessObjectProxy> listBopURL = new ArrayList<BusinessObjectProxy>();
						    		bop.setLocationOverride(result[i]);
						    		listBopURL.add(bop);
						    		String url = FileURL.getFileURLs(ctx, null, listBopURL)[0];
									objBuilder.add("fileurl", url);
									objBuilder.add("checksum", checksum);
								}
								found=true;
								break;
							}
						}
						
					}
					
					
				
					
					// Last choice: the first synchronized place. If nothing follows the checksum,
					// result[2] throws and the catch records status 3.
					if (!found) {
						objBuilder.add("geo", getSiteOfLocation(ctx,result[2]));
						if (needURL) {
				    		List<BusinessObjectProxy> listBopURL = new ArrayList<BusinessObjectProxy>();
				    		bop.setLocationOverride(result[2]);
				    		listBopURL.add(bop);
				    		String url = FileURL.getFileURLs(ctx, null, listBopURL)[0];
							objBuilder.add("fileurl", url);
							objBuilder.add("checksum", checksum);
						}
					}
					

					objBuilder.add("status", OK);
				} catch (Exception e) {
					FCSRestUtil.logger.error(e.toString(),  e);
					objBuilder.add("status", UNKNOWN_ERROR);
					objBuilder.add("detail", e.toString());
				}

				arrayBuilder.add(objBuilder);

			}
			ctx.commit();
			return Response.ok(arrayBuilder.build().toString()).build();
		}  catch (Exception e) {
			FCSRestUtil.logger.error(e.toString(),  e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.toString()).type("text/plain").build();
		}
	}

	/**
	 * Returns the first site M1LocationDef reports for the location, or CENTRAL when it reports
	 * none.
	 */
	private String getSiteOfLocation(Context ctx, String location) throws MatrixException {
		List<String> listSite = M1LocationDef.getSiteOfLocation(ctx, location);
		if ((listSite==null)||(listSite.isEmpty()))
			return CENTRAL;
		
		return listSite.get(0);
	}


	//Status
	private static final int OK = 0;
	/**
	 * Per-entry status codes, written into each JSON object's "status" field.
	 */
	private static final int BUSINESS_OBJECT_DOES_NOT_EXIST = 1;
	private static final int FILE_DOES_NOT_EXIST = 2;
	private static final int UNKNOWN_ERROR = 3;
	/**
	 * Used as the geo of files served from their store, and as the cache key that maps a store to
	 * its own name.
	 */
	private static final String CENTRAL="3DS@@CENTRAL";
	
	/**
	 * Parses the body as a JSON array of {id, format, filename} objects and rejects bad input with
	 * 400 before opening a context. Any exception after that falls back to the per-object path.
	 */
	private Response internal3(HttpServletRequest request, String JSONInOut, boolean needURL, String preferredGeo) throws Exception {

		ArrayList<BusinessObjectProxy> listBopIn = new ArrayList<>();
		
		FCSRestUtil.logger.debug(JSONInOut);

		
		try {
			StringReader reader = new StringReader(JSONInOut);
			JsonReader jr = readerFactory.createReader(reader);
    		JsonArray jsonArray = jr.readArray();
			
    		
    		// At most 100 entries are allowed when URLs are wanted and 10000 for location only;
    		// 100 itself is accepted.
    		if ((needURL)&&(jsonArray.size()>100)) {
				return Response.status(Status.BAD_REQUEST).entity("Too many input").type("text/plain").build();
    		}
    		
    		if ((!needURL)&&(jsonArray.size()>10000)) {
				return Response.status(Status.BAD_REQUEST).entity("Too many input").type("text/plain").build();
    		}
    		

			for (int i = 0; i < jsonArray.size(); i++) {
				JsonObject jobj = jsonArray.getJsonObject(i);
    			
				// getString with a default yields null for absent or non-string values, so these
				// also fail as "is empty".
				String strBoid = jobj.getString("id", null);
				String strFormat = jobj.getString("format", null);
				String strFilename = jobj.getString("filename", null);

				if ((strBoid==null)||(strBoid.isEmpty())) {
					// The whole request fails at the first bad entry, and the message names its
					// index, for example "2 format is empty".
					return Response.status(Status.BAD_REQUEST).entity(i+" id is empty").type("text/plain").build();
				}
				
				
				if ((strFormat==null)||(strFormat.isEmpty())) {
					return Response.status(Status.BAD_REQUEST).entity(i+" format is empty").type("text/plain").build();
				}
				
				if ((strFilename==null)||(strFilename.isEmpty())) {
					return Response.status(Status.BAD_REQUEST).entity(i+" filename is empty").type("text/plain").build();
				}
				
				listBopIn.add(new BusinessObjectProxy(strBoid, strFormat, strFilename));
				
			}
    		
    		
			
		} catch (Exception e) {
			FCSRestUtil.logger.error(e.toString(), e);
			return Response.status(Status.BAD_REQUEST).entity(e.toString()).type("text/plain").build();
		}

		try (Context ctx = this.getAuthenticatedContext(request, true)) {
			 ctx.start(false);
		
			JsonArrayBuilder arrayBuilder = builderFactory.createArrayBuilder();

				if (needURL) {
					
					// For each proxy's store, getLocation picks the location that serves
					// preferredGeo, and the proxy's override is set to it. The second status call
					// re-reads the proxies with those overrides, and listBopIn is rebuilt from the
					// returned input proxies.
					if (preferredGeo!=null) {
						List<BopInOutPair> after = BusinessObjectProxy.getReplicationStatusNotSplitted(ctx, listBopIn);
						ArrayList<BusinessObjectProxy> listBopOverride = new ArrayList<>();
						for (BopInOutPair pair : after) {
							BusinessObjectProxy bop=pair.getInBop();
							String newLocation = getLocation(ctx,  bop.getStore(),   preferredGeo);
							bop.setLocationOverride(newLocation);
							listBopOverride.add(bop);
						}
						listBopIn.clear();
						listBopIn.addAll(listBopOverride);
						
						List<BopInOutPair> after2 = BusinessObjectProxy.getReplicationStatusNotSplitted(ctx, listBopIn);
						listBopIn.clear();
						for (BopInOutPair pair : after2) {
							listBopIn.add(pair.getInBop());
						}
						
					}
					
		    		String[] listURL = FileURL.getFileURLs(ctx, null, listBopIn);

		    		// URLs are matched to listBopIn by index, so both are taken to be in the same
		    		// order.
		    		for (int i = 0; i < listURL.length; i++) {
						JsonObjectBuilder objBuilder = builderFactory.createObjectBuilder();
						objBuilder.add("fileurl", listURL[i]);
						// Without preferredGeo, entries carry only the URL and the status.
						if (preferredGeo!=null) {
							objBuilder.add("checksum", listBopIn.get(i).getChecksum());
							objBuilder.add("geo", getSiteOfLocation(ctx,listBopIn.get(i).getLocationOverride()));
						}
						objBuilder.add("status", OK);
						arrayBuilder.add(objBuilder);
					}
				} else {
					List<BopInOutPair> after = BusinessObjectProxy.getReplicationStatusNotSplitted(ctx, listBopIn);
					for (BopInOutPair bips : after) {
						JsonObjectBuilder objBuilder = builderFactory.createObjectBuilder();
						// If the resolved location equals the store, the file is served from the
						// store and the geo is CENTRAL.
						if (bips.getInBop().getStore().equals(bips.getInBop().getLocationOverride())) {
							objBuilder.add("geo", CENTRAL);
						} else {
							objBuilder.add("geo", getSiteOfLocation(ctx, bips.getInBop().getLocationOverride()));
						}

						objBuilder.add("status", OK);
						arrayBuilder.add(objBuilder);
					}
				}
			
			ctx.commit();
			return Response.ok(arrayBuilder.build().toString()).build();
		}  catch (Exception e) {
				FCSRestUtil.logger.warn(e.toString(),  e);
				// The fallback gets listBopIn as it stands here, which may already hold overrides
				// from the preferredGeo pass.
				return fallback(request, listBopIn, needURL, preferredGeo);
		}

	}
	
	
	/**
	 * Maps a store name to {site -> location}, plus CENTRAL -> the store name; it is guarded by
	 * its own monitor.
	 */
	private static Map<String,Map<String,String>> cachelocation = new HashMap<>();
	private static long lastupdateLoc=0;
	
	/**
	 * Example: store S1 with locations L1 (site A) and L2 (site B) is cached as {A:L1, B:L2,
	 * CENTRAL:S1}. getLocation(S1, "B") gives L2, while getLocation(S1, "C") and any unknown store
	 * give back the store name.
	 */
	private String getLocation(Context ctx, String strDefaultLocation, String revRoute) throws MatrixException {
		
		if (System.currentTimeMillis()-lastupdateLoc>60*1000) {
			synchronized (cachelocation) {
				// The second check inside the lock lets only one thread rebuild per minute.
				if (System.currentTimeMillis()-lastupdateLoc>60*1000) {
					cachelocation.clear();
					String result = MQLCommand.exec(ctx, "list store $1 select $2 $3 dump $4", new String[] { "*" , "name", "location", "|"}  );
					for (String strLine : result.split("\\n")) {
						Map<String,String> mapLoc = new HashMap<>();
						String[] elm = strLine.split("\\|");
						String storeName = elm[0];
						for (int i=1;i<elm.length;i++) {
							// When two locations share a site, the later one overwrites the
							// earlier. A location with no site is stored under CENTRAL and then
							// replaced by the store name on the next line.
							mapLoc.put(getSiteOfLocation(ctx, elm[i]), elm[i]);
						}
						mapLoc.put(CENTRAL, storeName);
						cachelocation.put(storeName, mapLoc);
					}
					
					
					// The timestamp is set only after a full rebuild, so if the MQL call throws,
					// the cache stays cleared and the next call tries again.
					lastupdateLoc=System.currentTimeMillis();
				}
			}
			
		}
		
		Map<String,String> mapStore;
		// The read takes the same lock because a rebuild clears the map.
		synchronized (cachelocation) {
			mapStore = cachelocation.get(strDefaultLocation);
		}
		if (mapStore==null)
			return strDefaultLocation;
		
		String result = mapStore.get(revRoute);
		if (result==null)
			return strDefaultLocation;
			
		return result;
		
	}
	
	
	
	

	/**
	 * Creates the session if needed and generates a random UUID once per session; later calls
	 * return the same token.
	 */
	public static String getCSRFToken(HttpServletRequest request) {
		String cSRFToken = null;
			
		HttpSession httpSession = request.getSession(true);
		Object obj = httpSession.getAttribute(CSRF_SESSION);
		if (obj == null) {
			cSRFToken = UUID.randomUUID().toString();
			httpSession.setAttribute(CSRF_SESSION, cSRFToken);
		} else {
			cSRFToken = obj.toString();
		}
		return cSRFToken;
		
	}
	
    /**
     * Builds a {"errormessage": msg} JSON body with the given status and wraps it in an exception
     * for the caller to throw.
     */
    private static WebApplicationException builderror(Status status, String msg) {
    	JsonBuilderFactory factory = Json.createBuilderFactory(null);
    	
    	JsonObjectBuilder result = factory.createObjectBuilder();
    	result.add("errormessage", msg);
    	
    	Response response = Response.status(status).entity(result.build().toString()).build();
    	return new WebApplicationException(response);
    }
	
	
    /**
     * Throws 401 when the session has no token, for example when getCSRFToken was never called for
     * it. It also throws 401 when the header is missing or differs from the session's token.
     */
    public static void checkCSRFToken(HttpServletRequest request) throws WebApplicationException {
 
 
    	String cSRFTokenServer=null; 
    	String cSRFTokenInput=null;
    	
    	boolean ok=false;
    	
    	HttpSession httpSession = null;

	    		
    	cSRFTokenInput = request.getHeader(CSRF_HEADER);
    	httpSession = request.getSession(true);
    	
    	Object obj = httpSession.getAttribute(CSRF_SESSION);
    	
    	if (obj==null) {
    		FCSRestUtil.logger.debug("checkCSRFToken - no server token"); 
    		throw builderror(Status.UNAUTHORIZED,"CSRF Error");
    	} else {
    		cSRFTokenServer=obj.toString();
    	}
    	
    	if ((cSRFTokenInput!=null)&&(cSRFTokenServer.equals(cSRFTokenInput))) {
    		ok=true;
    	}
    	
    	if (ok) {
    		FCSRestUtil.logger.debug("checkCSRFToken - Input matches Server");
    	} else {
    		FCSRestUtil.logger.error("checkCSRFToken - Input " + (cSRFTokenInput==null ? "missing" : "does not match") + " Server");
    		throw builderror(Status.UNAUTHORIZED,"CSRF  Error");
    	}
    	
    }
    
	

	
	@GET
	@Path("ping")
	public Response ping() throws Exception {
		// Returns the server clock in milliseconds as the body.
		return Response.ok(Long.toString(System.currentTimeMillis())).build();
	}


}
