package com.calnera.fcs.rest;

import com.calnera.platform.restServices.RestService;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.rest.util.FCSRestUtil;
import com.calnera.fcs.rest.util.FcsAction;

import java.io.StringReader;
import java.util.ArrayList;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.db.FcsSupport;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
* This class exposes the services to manage stores.
*/
@Path("/stores")
public class FCSRestStoresServices extends RestService {

	/**
	 * List the available stores.
	 * 
	 * @param request The HTTP servlet request
	 * @return A JSON object containing the stores information
	 * @throws Exception If the operation fails
	 */
	@GET	  
	@Produces(MediaType.APPLICATION_JSON)
	public Response listStores(@Context HttpServletRequest request) throws Exception {
		
		// Declare the service name
		declareServiceName("fcsservices/stores");
		
		matrix.db.Context context = getAuthenticatedContext(request, false);
		
		try {
			
			JsonObjectBuilder ob = Json.createObjectBuilder();
			
			// Get the logged user
			String user = context.getUser();
			
			// Check if the logged user is a system administrator
			ob.add("admin", MQLCommand.exec(context, "print person $1 select $2 dump $3", new String[] {user, "system", "|"}));
			
			// "*" lists every store. The select order fixes each line's layout: type, name,
			// fcsurl, path, description, then one field per location.
			String command = "list store $1 select $2 $3 $4 $5 $6 $7 dump $8";
			
			String o = MQLCommand.exec(context, command, new String[] {"*", "type", "name", "fcsurl", "path", "description", "location", "|"}).trim();
			
			JsonArrayBuilder result = Json.createArrayBuilder();
					
			String[] tokens;
			
			if (!FcsResources.isNull(o)) {
				tokens = o.split("\n");
			} else {
				tokens = new String[0];
			}
			
			int count = 0;
						
			for (int i = 0; i < tokens.length; i++) {
				// Each line is trimmed and then split with -1 so empty fields keep their positions
				// and the index reads below stay aligned.
				String[] line = tokens[i].trim().split("\\|", -1);
				
				int index = 0;
				
				// Store type; only captured stores are listed
				String elem = line[index++];

				// Only captured stores are counted. "count" can therefore be smaller than the
				// number of lines returned.
				if (elem.equals("captured")) {
					JsonObjectBuilder store_builder = Json.createObjectBuilder();
					
					count += 1;
					
					String s_id = line[index++];
					store_builder.add("id", s_id);
					store_builder.add("name", s_id);
					
					String fcs = line[index++];
					store_builder.add("url", fcs);
					
					String ping_url = "";
					// The ping URL is the base from FcsSupport with "/ping" appended, so "X"
					// becomes "X/ping". A null or empty base gives "".
					String ping_url_ = FcsSupport.getURL(context, "ping", false, null, s_id, null, fcs);
					if (!(ping_url_ == null || ping_url_.isEmpty())) {
						ping_url = ping_url_ + "/ping";
					}
					store_builder.add("pingurl", ping_url);
					
					String path = line[index++];
					store_builder.add("path", path);
					
					String desc = line[index++];
					store_builder.add("description", desc);
					
					JsonArrayBuilder locations = Json.createArrayBuilder();
					for (;index < line.length; index++) {
						// Location fields are trimmed here, while printStore adds them untrimmed.
						locations.add(line[index].trim());
					}
					store_builder.add("locations", locations);
					
					result.add(store_builder);
					
				}
			}
			
			ob.add("result", result);
			
			ob.add("count", count);
			
			ob.add("csrf", FCSRestServices.getCSRFToken(request));			

			return Response.ok(ob.build().toString()).build();

		} catch (Throwable t) {
			
			FCSRestUtil.logger.error(t.toString(), t);
			
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(t.toString()).type(MediaType.TEXT_PLAIN).build();
			
		} finally {
			
			context.shutdown();
		}
	}


	/**
	 * Print the information of the store having the provided name.
	 * 
	 * @param request The HTTP servlet request
	 * @param name The store name
	 * @return A JSON object containing the store information
	 * @throws Exception If the operation fails
	 */
	@GET
	@Path("{storename}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response printStore(@Context HttpServletRequest request,
			@PathParam("storename") String name // The store name
		) throws Exception {
		
		declareServiceName("fcsservices/stores");
		
		matrix.db.Context context = getAuthenticatedContext(request, false);
		try {
			
			JsonObjectBuilder ob = Json.createObjectBuilder();
			
			String o = null;
			
			String command;
			
			try {
				
				// Unlike the list, this select has no type, so the name is field 0 and the
				// following indices are one lower than in listStores.
				command = "print store $1 select $2 $3 $4 $5 $6 dump $7";
					
				o = MQLCommand.exec(context, command, 
						new String[] {name, "name", "fcsurl", "path", "description", "location", "|"}).trim();
					
			} catch (MatrixException e) {
				// A message containing 1500178 is answered with 404. Any other MatrixException is
				// rethrown and gives 500.
				if (e.getMessage().indexOf("1500178") >= 0) {
					return Response.status(Response.Status.NOT_FOUND).build();
				}
				throw e;
			}
			
			// The -1 limit keeps empty fields, so name, url, path and description are read at
			// fixed positions, and anything after them is a location.
			String[] s = o.trim().split("\\|", -1);
			
			int index = 0;
			
			String s_id = s[index++];
			ob.add("id", s_id);
			ob.add("name", s_id);
			
			String fcs = s[index++];
			ob.add("url", fcs);
			
			String ping_url = "";
			String ping_url_ = FcsSupport.getURL(context, "ping", false, null, s_id, null, fcs);
			if (!(ping_url_ == null || ping_url_.isEmpty())) {
				ping_url = ping_url_ + "/ping";
			}
			ob.add("pingurl", ping_url);
			
			String path = s[index++];
			ob.add("path", path);

			String desc = s[index++];
			ob.add("description", desc);
			
			JsonArrayBuilder locations = Json.createArrayBuilder();
			for (;index < s.length; index++) {
				locations.add(s[index]);
			}
			ob.add("locations", locations);
			
			return Response.ok(ob.build().toString()).build();
			
		} catch (Throwable t) {
			
			FCSRestUtil.logger.error(t.toString(), t);
			
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(t.toString()).type(MediaType.TEXT_PLAIN).build();
			
		} finally {
			
			context.shutdown();
			
		}
	}

	/**
	 * Update a store.
	 * 
	 * @param request The HTTP servlet request
	 * @param content The JSON object containing the store information
	 * @return A JSON object containing the store information
	 * @throws Exception If the operation fails
	 */
	@PUT
	@Path("{storename}")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateStore(@Context HttpServletRequest request, String content) throws Exception {
		
		// Declare the service name
		declareServiceName("fcsservices/stores");
		
		// Check the CSRF token
		FCSRestServices.checkCSRFToken(request);
		
		String old_storeName = null;
		String new_storeName = null;
		String description = null;
		String fcs = null;
		String path = null;
		
		// All five keys must be present as strings. Otherwise the request gets 400 before any
		// context is opened.
		try {
			JsonReader reader = Json.createReader(new StringReader(content));
			JsonObject jsonObject = reader.readObject();
			old_storeName = jsonObject.getString("id");
			new_storeName = jsonObject.getString("name");
			description = jsonObject.getString("description");
			fcs = jsonObject.getString("url");
			path = jsonObject.getString("path");
		} catch (Exception e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
		}
		
		matrix.db.Context context = getAuthenticatedContext(request, false);
		
		try {
			
			// This starts an update transaction. It is committed only after a successful command,
			// and aborted on every other path.
			context.start(true);
			
			String command = "mod store $1";
			
			ArrayList<String> a = new ArrayList<String>();
			
			a.add(old_storeName);
			
			// The fcs, path and name clauses are added only for non-empty values. Description is
			// added whenever it is non-null. With all four, the command is "mod store $1
			// fcs $2 path $3 description $4 name $5".
			if (!FcsResources.isNull(fcs)) {
				a.add(fcs);
				command += " fcs $" + a.size();
			}
			if (!FcsResources.isNull(path)) {
				a.add(path);
				command += " path $" + a.size();
			}
			if (description != null) {
				a.add(description);
				command += " description $" + a.size();
			}
			if (!FcsResources.isNull(new_storeName)) {
				a.add(new_storeName);
				command += " name $" + a.size();
			}
			
			MQLCommand mql = new MQLCommand();
			
			boolean result = mql.executeCommand(context, command, a);
			
			if (!result) {
				// The abort is done here because this return bypasses the catch block that would
				// otherwise abort.
				if (mql.getError().indexOf("1500178") >= 0) {
					context.abort();
					return Response.status(Response.Status.NOT_FOUND).build();
				}
				throw new Exception(mql.getError());
			}
			
			// The commit happens before printStore, which reads through its own context and so
			// sees the committed change.
			context.commit();
			
			// The store is reread under its new name, or its id when the name is empty, and returned.
			return printStore(request, FcsResources.isNull(new_storeName) ? old_storeName : new_storeName);

		} catch (Throwable t) {
		
			context.abort();
			
			FCSRestUtil.logger.error(t.toString(), t);
			
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(t.toString()).type(MediaType.TEXT_PLAIN).build();
			
		} finally {
			
			context.shutdown();
		}
	}
	
	/**
	 * Add a store.
	 * 
	 * @param request The HTTP servlet request
	 * @param content The JSON object containing the store information
	 * @return A JSON object containing the store information
	 * @throws Exception If the operation fails
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addStore(@Context HttpServletRequest request, String content) throws Exception {
		
		// Declare the service name
		declareServiceName("fcsservices/stores");
		
		// Check the CSRF token
		FCSRestServices.checkCSRFToken(request);
		
		String storeName = null;
		String description = null;
		String fcs = null;
		String path = null;
		
		// "name", "description", "url" and "path" must all be present as strings. Otherwise the
		// request gets 400.
		try {
			
			JsonReader reader = Json.createReader(new StringReader(content));
			JsonObject jsonObject = reader.readObject();
			storeName = jsonObject.getString("name");
			description = jsonObject.getString("description");
			fcs = jsonObject.getString("url");
			path = jsonObject.getString("path");
			
		} catch (Exception e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
		}
		
		matrix.db.Context context = getAuthenticatedContext(request, false);
		
		try {
			
			context.start(true);
			
			String command = "add store $1";
			
			ArrayList<String> a = new ArrayList<String>();
			
			a.add(storeName);
			
			// Empty fcs or path values are left out of the command. Placeholder numbers follow
			// argument positions, as in updateStore.
			if (!FcsResources.isNull(fcs)) {
				a.add(fcs);
				command += " fcs $" + a.size();
			}
			if (!FcsResources.isNull(path)) {
				a.add(path);
				command += " path $" + a.size();
			}
			if (description != null) {
				a.add(description);
				command += " description $" + a.size();
			}
			
			MQLCommand mql = new MQLCommand();
			
			boolean result = mql.executeCommand(context, command, a);
			
			if (!result) {
				throw new Exception(mql.getError());
			} 
			
			context.commit();
			
			// The created store is returned as printStore reads it after the commit.
			return printStore(request, storeName);

		} catch (Throwable t) {
			
			context.abort();
			
			FCSRestUtil.logger.error(t.toString(), t);
			
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(t.toString()).type(MediaType.TEXT_PLAIN).build();
			
		} finally {
			
			context.shutdown();
		}
	}

	/**
	 * Delete a store.
	 * 
	 * @param request The HTTP servlet request
	 * @param name The store name
	 * @return A JSON object containing the deleted store information
	 * @throws Exception If the operation fails
	 */
	@DELETE
	@Path("{storename}")
	public Response delete(@Context HttpServletRequest request, 
			@PathParam("storename") String name // The store name
		) throws Exception {
		
		// Declare the service name
		declareServiceName("fcsservices/stores");
		
		// An empty name is rejected before the CSRF check and before any context is opened.
		if (FcsResources.isNull(name)) {
			return Response.status(Response.Status.BAD_REQUEST).entity("Empty store name").type(MediaType.TEXT_PLAIN).build();
		}
		
		// Check CSRF token
		FCSRestServices.checkCSRFToken(request);
		
		matrix.db.Context context = getAuthenticatedContext(request, false);
		
		try {
						
			// printStore serves as the existence check, and its body is captured before deletion.
			// A non-200 response is returned unchanged.
			Response response = printStore(request, name);

			if (response.getStatus() != Response.Status.OK.getStatusCode()) {
				return response;
			}
			
			// This runs only for an existing store and before the delete. If it throws, the store
			// is kept and the request gets 500.
			FcsAction.cleanrepport(context, name, name);
			
			String command = "del store $1";
			
			MQLCommand.exec(context, command, new String[] {name});
			
			return response;
			
		} catch (Throwable t) {
			
			FCSRestUtil.logger.error(t.toString(), t);
			
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(t.toString()).type(MediaType.TEXT_PLAIN).build();
			
		} finally {
				
			context.shutdown();
		}
	}

	/**
	 * Get the size of the files on a store.
	 * 
	 * @param request The HTTP servlet request
	 * @param name The store name
	 * @return The store size in bytes as plain text
	 * @throws Exception If the operation fails
	 */
	@GET
	@Path("{name}/size")
	public Response size(@Context HttpServletRequest request, @PathParam("name") String name) throws Exception {
		
		if (FcsResources.isNull(name)) {
			return Response.status(Response.Status.BAD_REQUEST).entity("Empty store name").type(MediaType.TEXT_PLAIN).build();
		}
		
		matrix.db.Context context = getAuthenticatedContext(request, false);
		
		try {
			
			String command = "print store $1 select $2 dump $3";
			
			// The raw MQL output is returned as is, without trimming or summing.
			String o = MQLCommand.exec(context, command, new String[] {name, "size.byte", "|"});
			
			return Response.ok(o).build();

		} catch (Throwable t) {
			
			FCSRestUtil.logger.error(t.toString(), t);

			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(t.toString()).type(MediaType.TEXT_PLAIN).build();
			
		} finally {
				
			context.shutdown();
		}
	}
	
	/**
	 * Get the number of files on a store.
	 * 
	 * @param request The HTTP servlet request
	 * @param name The store name
	 * @return The number of files on the store as plain text
	 * @throws Exception If the operation fails
	 */
	@GET
	@Path("{name}/count")
	public Response count(@Context HttpServletRequest request, @PathParam("name") String name) throws Exception {
		
		declareServiceName("fcsservices/stores"); 
		
		if (FcsResources.isNull(name)) {
			return Response.status(Response.Status.BAD_REQUEST).entity("Empty store name").type(MediaType.TEXT_PLAIN).build();
		}
		
		matrix.db.Context context = getAuthenticatedContext(request, false);
		
		try {
			
			String command = "print store $1 select $2 dump $3";
			
			// As with size(), the dump output is passed through unparsed.
			String o = MQLCommand.exec(context, command, new String[] {name, "count", "|"});
			
			return Response.ok(o).build();
			
		} catch (Throwable t) {
			
			FCSRestUtil.logger.error(t.toString(), t);

			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(t.toString()).type(MediaType.TEXT_PLAIN).build();
			
		} finally {
				
			context.shutdown();
			 
		}
	}
   
	/**
	 * Perform a sync or integrity check action for a location in a store.
	 * 
	 * @param request The HTTP servlet request
	 * @param store The store name
	 * @param action The action to perform
	 * @param operation The operation to apply to the action
	 * @param location The location name
	 * @return The result of the operation
	 * @throws Exception If the operation fails
	 */
    @GET
    @Path("{store}/{action}/{operation}/{location}")
    public Response operation(@Context HttpServletRequest request,
                              @PathParam("store") String store,
                              @PathParam("action") String action,
                              @PathParam("operation") String operation,
                              @PathParam("location") String location) throws Exception {

    	// Declare the service name
		declareServiceName("fcsservices/stores");
		
        // A switch on a null String throws NullPointerException, so null is answered with 400
        // here.
        if (action == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Invalid null action").type(MediaType.TEXT_PLAIN).build();
        }

     // Check CSRF token
     	FCSRestServices.checkCSRFToken(request);
     	
        // The context is opened only after the CSRF check and is shut down in the finally block on
        // every path.
        matrix.db.Context context = getAuthenticatedContext(request, false);
        
        try {
            FcsAction fcsaction = null;
            switch (action) {
                // The integrity check does not use the location. The store name is passed in both
                // store arguments.
                case "integritycheck":
                    fcsaction = new FcsAction.FileexistAction(context, store, store);
                    break;
                case "sync":
                    fcsaction = new FcsAction.SyncAction(context, store, location, store);
                    break;
                default:
                	// An unknown action gets 400. The finally block still shuts the context down.
                	return Response.status(Response.Status.BAD_REQUEST).entity("Invalid action" + action).type(MediaType.TEXT_PLAIN).build();
            }

            // There is no catch here, so exceptions propagate to the caller rather than becoming a
            // 500 response. The context is still shut down.
            return FCSRestUtil.operation(request, context, fcsaction, operation);
            
		} finally {
				
			context.shutdown();
			 
		}
    }

}
