package com.calnera.fcs.rest;

import com.dassault_systemes.platform.restServices.RestService;
import com.calnera.fcs.common.Resources;
import com.calnera.fcs.rest.util.FCSRestUtil;

import java.io.StringReader;
import java.util.ArrayList;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
* This class exposes the services to manage sites.
*/
@Path("/sites")
public class FCSRestSitesServices extends RestService {

	/**
	 * List the available sites.
	 * 
	 * @param request The HTTP servlet request
	 * @return A JSON object containing the sites information
	 * @throws Exception If the operation fails
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response list(@Context HttpServletRequest request) throws Exception {
		
		// Declare the service name
		declareServiceName("fcsservices/sites");
		
		// Each request opens its own authenticated context, and the finally block always shuts it
		// down, including on error returns.
		matrix.db.Context context = getAuthenticatedContext(request, false);
		try {
			
			JsonObjectBuilder ob = Json.createObjectBuilder();
			
			JsonArrayBuilder result = Json.createArrayBuilder();
			
			String command = "list site";
			
			String o = MQLCommand.exec(context, command, new String[0]);
			
			String[] tokens;
			
			// Empty or null output from "list site" gives no tokens, so the response reports a
			// count of 0 and an empty result array.
			if (!Resources.isNull(o)) {
				tokens = o.split("\n");
			} else {
				tokens = new String[0];
			}
			
			for (int i =0; i < tokens.length; i++) {

				String site = tokens[i];
				
				// The select order fixes the dump layout: the description comes first, then one
				// field per location.
				command = "print site $1 select $2 $3 dump $4";
				
				o = MQLCommand.exec(context, command, new String[] {site, "description", "location", "|"});
				
				o = o.trim();
				
				// The -1 limit keeps trailing empty fields, so an empty description or location
				// keeps its position. For example, "d|L1|L2" gives ["d","L1","L2"] and "|" gives
				// ["",""]. An empty string still yields one element, so s[0] always exists.
				String[] s = o.split("\\|", -1);
				
				int index = 0;
				
				JsonObjectBuilder site_builder = Json.createObjectBuilder();
				 
				// The site name is also used as its id, so clients can send it back as "id" when
				// renaming.
				site_builder.add("name", site);
				site_builder.add("id", site);
				site_builder.add("description", s[index++]);
				
				JsonArrayBuilder locations = Json.createArrayBuilder();
				for (;index < s.length; index++) {
					locations.add(s[index]);
				}
				site_builder.add("locations", locations);

				result.add(site_builder);
				
			}
			
			// The count is the number of names returned by "list site", one per output line.
			ob.add("count", tokens.length);

			ob.add("result", result);
			
			// The CSRF token is returned here so the client can present it on the PUT, POST and
			// DELETE calls, which check it.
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
	 * Print the information of the site having the provided name.
	 * 
	 * @param request The HTTP servlet request
	 * @param name The site name
	 * @return A JSON object containing the site information
	 * @throws Exception If the operation fails
	 */
	@GET
	@Path("{sitename}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response printSite(@Context HttpServletRequest request,
			@PathParam("sitename") String name // The site name
		) throws Exception {
		
		// Declare the service name
		declareServiceName("fcsservices/sites");
		
		matrix.db.Context context = getAuthenticatedContext(request, false);
		try {
			
			JsonObjectBuilder ob = Json.createObjectBuilder();
			
			String o = null;
			
			String command;
			
			try {
				
				command = "print site $1 select $2 $3 dump $4";
					
				o = MQLCommand.exec(context, command, new String[] {name, "description", "location", "|"});
				
				o = o.trim();
				
			} catch (MatrixException e) {
				// A message containing 1500178 is answered with 404 and no body. Any other
				// MatrixException is rethrown to the outer catch, which returns 500.
				if (e.getMessage().indexOf("1500178") >= 0) {
					return Response.status(Response.Status.NOT_FOUND).build();
				}
				throw e;
			}
			
			// This uses the same layout and -1 split as list(): field 0 is the description and the
			// remaining fields are locations.
			String[] s = o.split("\\|", -1);
			
			int index = 0;
			
			ob.add("name", name);
			ob.add("id", name);
			ob.add("description", s[index++]);
			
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
	 * Modify a site.
	 * 
	 * @param request The HTTP servlet request
	 * @param content The JSON object containing the site information
	 * @return A JSON object containing the site information
	 * @throws Exception If the operation fails
	 */
	@PUT
	@Path("{sitename}")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateSite(@Context HttpServletRequest request, String content) throws Exception {
		
		// Declare the service name
		declareServiceName("fcsservices/sites");
		
		// Check the CSRF token
		FCSRestServices.checkCSRFToken(request);
		
		String old_siteName = null;
		String new_siteName = null;
		String description = null;
		
		// Parsing happens before any context is opened. A missing key or a non-string value throws
		// here, which gives 400 with the exception text.
		try {
			
			JsonReader reader = Json.createReader(new StringReader(content));
			JsonObject jsonObject = reader.readObject();
			// "id" is the current name to modify, and "name" is the name the site gets.
			old_siteName = jsonObject.getString("id");
			new_siteName = jsonObject.getString("name");
			description = jsonObject.getString("description");
			
		} catch (Exception e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
		}
		
		matrix.db.Context context = getAuthenticatedContext(request, false);
		try {
			// This starts an update transaction. It is committed only after the command succeeds,
			// and every other path aborts it.
			context.start(true);
			String command = "mod site $1";
			ArrayList<String> a = new ArrayList<String>();
			a.add(old_siteName);

			// Placeholders are numbered by list size so each $n matches its argument position.
			// With both fields set, the command is "mod site $1 description $2 name $3" with [old,
			// description, new].
			if (description != null) {
				a.add(description);
				command += " description $" + a.size();
			}

			// A null or empty new name leaves the name clause out, so the site keeps its current
			// name.
			if (!Resources.isNull(new_siteName)) {
				a.add(new_siteName);
				command += " name $" + a.size();
			}

			MQLCommand mql = new MQLCommand();
			boolean result = mql.executeCommand(context, command, a);
			if (!result) {
				if (mql.getError().indexOf("1500178") >= 0) {
					// The abort is done here because this return bypasses the catch block that
					// would otherwise abort.
					context.abort();
					return Response.status(Response.Status.NOT_FOUND).build();
				}
				throw new Exception(mql.getError());
			}
			// The commit happens before printSite, which reads through its own context and so sees
			// the committed change.
			context.commit();
			
			// The response is the site reread under its resulting name, not an echo of the request.
			return printSite(request, Resources.isNull(new_siteName) ? old_siteName : new_siteName);
			
		} catch (Throwable t) {
			
			context.abort();
			
			FCSRestUtil.logger.error(t.toString(), t);
			
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(t.toString()).type(MediaType.TEXT_PLAIN).build();
			
		} finally {
			
			context.shutdown();
		}
	}

	/**
	 * Create a site.
	 * 
	 * @param request The HTTP servlet request
	 * @param content The JSON object containing the site information
	 * @return A JSON object containing the site information
	 * @throws Exception If the operation fails
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addSite(@Context HttpServletRequest request, String content) throws Exception {
		
		// Declare the service name
		declareServiceName("fcsservices/sites");
		
		// Check the CSRF token
		FCSRestServices.checkCSRFToken(request);
		
		String name = null;
		String description = null;
		
		try {
			JsonReader reader = Json.createReader(new StringReader(content));
			JsonObject jsonObject = reader.readObject();
			
			name = jsonObject.getString("name");
			description = jsonObject.getString("description");
		} catch (Exception e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
		}
		
		matrix.db.Context context = getAuthenticatedContext(request, false);
		try {
			// This starts an update transaction. A failed command throws into the catch, which
			// aborts it and returns 500.
			context.start(true);
			String command = "add site $1";
			ArrayList<String> a = new ArrayList<String>();
			a.add(name);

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
			
			// The created site is returned as printSite reads it after the commit.
			return printSite(request, name);
			
		} catch (Throwable t) {
			
			context.abort();
			
			FCSRestUtil.logger.error(t.toString(), t);
			
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(t.toString()).type(MediaType.TEXT_PLAIN).build();
			
		} finally {
			
			context.shutdown();
		}
	}

	/**
	 * Delete a site.
	 * 
	 * @param request The HTTP servlet request
	 * @param name The site name
	 * @return A JSON object containing the site information
	 * @throws Exception If the operation fails
	 */
	@DELETE
	@Path("{sitename}")
	public Response delete(@Context HttpServletRequest request, 
			@PathParam("sitename") String name // The site name
		) throws Exception {
		
		// Declare the service name
		declareServiceName("fcsservices/sites");
		
		// An empty name is rejected before the CSRF check and before any context is opened.
		if (Resources.isNull(name)) {
			return Response.status(Response.Status.BAD_REQUEST).entity("Empty site name").type(MediaType.TEXT_PLAIN).build();
		}
		
		// Check CSRF token
		FCSRestServices.checkCSRFToken(request);
		
		matrix.db.Context context = getAuthenticatedContext(request, false);
		
		try {
						
			// printSite serves as the existence check: a 404 or 500 is passed straight back. On
			// success its body, captured before deletion, becomes the DELETE response.
			Response response = printSite(request, name);
			
			if (response.getStatus() != Response.Status.OK.getStatusCode()) {
				return response;
			}
			
			String command = "del site $1";
			
			// A failure here throws into the catch and returns 500 instead of the captured site.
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
	 * Get the size of the locations attached to a site.
	 * 
	 * @param request The HTTP servlet request
	 * @param name The site name
	 * @return The total size in bytes as plain text
	 * @throws Exception If the operation fails
	 */
	@GET
	@Path("{name}/size")
	public Response size(@Context HttpServletRequest request, @PathParam("name") String name) throws Exception {
		
		// Declare the service name
		declareServiceName("fcsservices/sites");
		
		if (Resources.isNull(name)) {
			return Response.status(Response.Status.BAD_REQUEST).entity("Empty site name").type(MediaType.TEXT_PLAIN).build();
		}
		
		matrix.db.Context context = getAuthenticatedContext(request, false);
		
		try {
			
			String o = null;
			
			String command = "print site $1 select $2 dump $3";
			
			o = MQLCommand.exec(context, command, new String[] {name, "location.size.byte", "|"});
			
			o = o.trim();
			
			// Empty output counts as a total of 0.
			if (Resources.isNull(o)) {
				o = "0";
			}
			
			// The split has no -1 limit, so trailing empty fields are dropped. Each remaining
			// field must parse as a long, and a non-numeric field throws and gives 500. For
			// example, "100|250" gives 350.
			String[] s = o.split("\\|");
			
			long size = 0;
			
			for (String value : s) {
				size += Long.parseLong(value);
			}

			return Response.ok(Long.toString(size)).build();
			
		} catch (Throwable t) {
			
			FCSRestUtil.logger.error(t.toString(), t);
			
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(t.toString()).type(MediaType.TEXT_PLAIN).build();

		} finally {
			
			context.shutdown();
		}
	}
	
	/**
	 * Get the number of files on the locations attached to a site.
	 * 
	 * @param request The HTTP servlet request
	 * @param name The site name
	 * @return The total number of files as plain text
	 * @throws Exception If the operation fails
	 */
	@GET
	@Path("{name}/count")
	public Response count(@Context HttpServletRequest request, @PathParam("name") String name) throws Exception {
		
		// Declare the service name
		declareServiceName("fcsservices/sites");
		
		if (Resources.isNull(name)) {
			return Response.status(Response.Status.BAD_REQUEST).entity("Empty site name").type(MediaType.TEXT_PLAIN).build();
		}
		
		matrix.db.Context context = getAuthenticatedContext(request, false);
		
		try {
			
			String o = null;
			
			String command = "print site $1 select $2 dump $3";
			
			o = MQLCommand.exec(context, command, new String[] {name, "location.count", "|"});
			
			o = o.trim();
			
			if (Resources.isNull(o)) {
				o = "0";
			}
			
			// This uses the same summing as size(): "3|4" gives 7 and empty output gives 0.
			String[] s = o.split("\\|");
			
			long count = 0;
			
			for (String value : s) {
				count += Long.parseLong(value);
			}

			return Response.ok(Long.toString(count)).build();
			
		} catch (Throwable t) {
			
			FCSRestUtil.logger.error(t.toString(), t);
			
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(t.toString()).type(MediaType.TEXT_PLAIN).build();

		} finally {
			
			context.shutdown();

		}
	}	
}
