/*
 * Manages sites through MQL commands under /sites: listing, printing, creating, updating,
 * deleting, and summing the storage size or file count of a site's locations. A site is printed
 * with its description and locations joined by '|', then split into a description and a location
 * list. Write methods check the CSRF token first, run their MQL in a transaction and answer with
 * printSite's view of the result; list gives clients the token in its csrf field. MQL error text
 * containing 1500178 is returned as 404 Not Found.
 */
package com.calnera.fcs.rest;

import com.calnera.platform.restServices.RestService;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.rest.util.FCSRestUtil;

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
import jakarta.ws.rs.core.Response.Status;

import java.io.StringReader;
import java.util.ArrayList;

import matrix.db.MQLCommand;
import matrix.util.MatrixException;

@Path("/sites")

public class FCSRestSitesServices extends RestService {

	/**
	 * Lists all sites from the system.
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response list(@Context HttpServletRequest request) throws Exception {
		declareServiceName("fcsservices/sites");
		matrix.db.Context context = getAuthenticatedContext(request, false);
		try {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
			// The output has one site name per line. Output that FcsResources.isNull rejects gives
			// count 0 and an empty result.
			String sitesOutput = MQLCommand.exec(context, "list site", new String[0]);
			String[] list;
			if (!FcsResources.isNull(sitesOutput)) {
				list = sitesOutput.split("\n");
			} else {
				list = new String[0];
			}

			for (int i = 0; i < list.length; i++) {
				String site = list[i];
				// Prints each site once, dumped with '|' as separator: the first field is the
				// description and every later field is a location name.
				String output = MQLCommand.exec(context, "print site $1 select $2 $3 dump $4",
						new String[] { site, "description", "location", "|" });
				// Limit -1 keeps trailing empty fields, so an empty description still fills
				// tab[0]. Example: "Main|locA|locB" gives description Main and locations [locA,
				// locB].
				String tab[] = output.trim().split("\\|", -1);
				int index = 0;
				JsonObjectBuilder objbuilder = Json.createObjectBuilder();
				// name and id both carry the site name, so clients use the name as the id.
				objbuilder.add("name", site);
				objbuilder.add("id", site);
				objbuilder.add("description", tab[index++]);
				JsonArrayBuilder locations = Json.createArrayBuilder();
				while (index < tab.length) {
					locations.add(tab[index++]);
				}
				objbuilder.add("locations", locations);
				arrayBuilder.add(objbuilder);
			}
			// count is the number of listed lines; csrf gives the client the session token that
			// PUT, POST and DELETE check.
			builder.add("count", list.length).add("result", arrayBuilder).add("csrf",
					FCSRestServices.getCSRFToken(request));
			return Response.ok(builder.build().toString()).build();
		} catch (Throwable throwable) {
			FCSRestUtil.logger.error(throwable.toString(), throwable);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(throwable.toString())
					.type(MediaType.TEXT_PLAIN).build();
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Print site informaiton.
	 * 
	 * @param request
	 * @param name
	 * @return
	 * @throws Exception
	 */
	@GET
	@Path("{sitename}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response printSite(@Context HttpServletRequest request, @PathParam("sitename") String name)
			throws Exception {
		declareServiceName("fcsservices/sites");
		matrix.db.Context context = getAuthenticatedContext(request, false);
		try {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			String output = null;
			try {
				// A MatrixException whose message contains 1500178 returns 404; any other error is
				// rethrown to the outer handler and becomes a 500.
				output = MQLCommand.exec(context, "print site $1 select $2 $3 dump $4",
						new String[] { name, "description", "location", "|" });
			} catch (MatrixException e) {
				if (e.getMessage().indexOf("1500178") >= 0) {
					return Response.status(Status.NOT_FOUND).build();
				}
				throw e;
			}
			// Parsed the same way as in list: description first, then the locations.
			String tab[] = output.trim().split("\\|", -1);
			int index = 0;
			builder.add("name", name);
			builder.add("id", name);
			builder.add("description", tab[index++]);
			JsonArrayBuilder locations = Json.createArrayBuilder();
			while (index < tab.length) {
				locations.add(tab[index++]);
			}
			builder.add("locations", locations);
			return Response.ok(builder.build().toString()).build();
		} catch (Throwable throwable) {
			FCSRestUtil.logger.error(throwable.toString(), throwable);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(throwable.toString())
					.type(MediaType.TEXT_PLAIN).build();
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Update site informaiton.
	 * 
	 * @param request
	 * @param site
	 * @return
	 * @throws Exception
	 */
	@PUT
	@Path("{sitename}")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateSite(
			@Context HttpServletRequest request,
			String site)
			throws Exception {
		declareServiceName("fcsservices/sites");
		// The CSRF check runs before parsing and outside the try, so a bad token fails with 401
		// even when the body is malformed.
		FCSRestServices.checkCSRFToken(request);
		// Parse input.
		String name = null;
		String description = null;
		String nameMod = null;
		try {
			JsonReader jsonReader = Json.createReader(new StringReader(site));
			JsonObject object = jsonReader.readObject();
			// id names the current site and name the new one; getString without a default throws
			// when any of the three keys is missing or not a string, which gives a 400.
			name = object.getString("id");
			nameMod = object.getString("name");
			description = object.getString("description");
		} catch (Exception e) {
			return Response.status(Status.BAD_REQUEST).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
		}
		matrix.db.Context context = getAuthenticatedContext(request, false);
		try {
			context.start(true);
			// Placeholders are numbered by the position of their argument. Example: id s1,
			// description d and name s2 give "mod site $1 description $2 name $3" with args [s1,
			// d, s2].
			String command = "mod site $1";
			ArrayList<String> args = new ArrayList<String>();
			args.add(name);
			if (description != null) {
				args.add(description);
				command = command + " description $" + args.size();
			}
			// The site is renamed only when FcsResources.isNull rejects nameMod.
			if (!FcsResources.isNull(nameMod)) {
				args.add(nameMod);
				command = command + " name $" + args.size();
			}
			MQLCommand mqlCommand = new MQLCommand();
			// executeCommand returns false on failure; an error containing 1500178 aborts and
			// gives 404, and other errors are thrown into the abort-and-500 path.
			if (!mqlCommand.executeCommand(context, command, args)) {
				if (mqlCommand.getError().indexOf("1500178") >= 0) {
					context.abort();
					return Response.status(Status.NOT_FOUND).build();
				}
				throw new Exception(mqlCommand.getError());
			}
			context.commit();
			// Answers with printSite under the new name when the site was renamed, otherwise under
			// the id; printSite opens and shuts its own context after this commit.
			return printSite(request, FcsResources.isNull(nameMod) ? name : nameMod);
		} catch (Throwable throwable) {
			context.abort();
			FCSRestUtil.logger.error(throwable.toString(), throwable);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(throwable.toString())
					.type(MediaType.TEXT_PLAIN).build();
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Create a new site.
	 * 
	 * @param request
	 * @param site
	 * @return
	 * @throws Exception
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addSite(@Context HttpServletRequest request, String site)
			throws Exception {
		declareServiceName("fcsservices/sites");
		FCSRestServices.checkCSRFToken(request);
		// Parse input
		String name = null;
		String description = null;
		try {
			JsonReader jsonReader = Json.createReader(new StringReader(site));
			JsonObject object = jsonReader.readObject();
			// name and description are both required strings; if either is missing, the request
			// gets a 400 before any context is opened.
			name = object.getString("name");
			description = object.getString("description");
		} catch (Exception e) {
			return Response.status(Status.BAD_REQUEST).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
		}
		matrix.db.Context context = getAuthenticatedContext(request, false);
		try {
			context.start(true);
			String command = "add site $1";
			ArrayList<String> args = new ArrayList<String>();
			args.add(name);
			if (description != null) {
				args.add(description);
				command = command + " description $" + args.size();
			}
			MQLCommand mqlCommand = new MQLCommand();
			if (!mqlCommand.executeCommand(context, command, args)) {
				// Any MQL failure is thrown into the catch, which aborts and returns a 500 with
				// the MQL error text.
				throw new Exception(mqlCommand.getError());
			}
			context.commit();
			// The created site is answered in printSite's JSON form.
			return printSite(request, name);
		} catch (Throwable throwable) {
			context.abort();
			FCSRestUtil.logger.error(throwable.toString(), throwable);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(throwable.toString())
					.type(MediaType.TEXT_PLAIN).build();
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Deletes site.
	 * 
	 * @param request
	 * @param site
	 * @return
	 * @throws Exception
	 */
	@DELETE
	@Path("{sitename}")
	public Response delete(@Context HttpServletRequest request, @PathParam("sitename") String site)
			throws Exception {
		declareServiceName("fcsservices/sites");
		// A name that FcsResources.isNull rejects gives a 400 before the CSRF check and before any
		// context is opened.
		if (FcsResources.isNull(site)) {
			return Response.status(Status.BAD_REQUEST).entity("Empty site name").type(MediaType.TEXT_PLAIN).build();
		}
		FCSRestServices.checkCSRFToken(request);
		matrix.db.Context context = getAuthenticatedContext(request, false);
		try {
			// The site is printed first. A 404 or 500 from printSite is returned unchanged; on
			// success, that view of the site before deletion becomes the response body.
			Response response = printSite(request, site);
			if (response.getStatus() != Status.OK.getStatusCode()) {
				return response;
			}
			// No transaction is started around the delete; if it fails, the catch returns a 500.
			MQLCommand.exec(context, "del site $1", new String[] { site });
			return response;
		} catch (Throwable throwable) {
			FCSRestUtil.logger.error(throwable.toString(), throwable);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(throwable.toString())
					.type(MediaType.TEXT_PLAIN).build();
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Returns the storage use for a specified Site.
	 * 
	 * @param request
	 * @param name
	 * @return
	 * @throws Exception
	 */
	@GET
	@Path("{name}/size")
	public Response size(@Context HttpServletRequest request, @PathParam("name") String name) throws Exception {
		declareServiceName("fcsservices/sites");
		if (FcsResources.isNull(name)) {
			return Response.status(Status.BAD_REQUEST).entity("Empty site name").type(MediaType.TEXT_PLAIN).build();
		}
		matrix.db.Context context = getAuthenticatedContext(request, false);
		try {
			// location.size.byte dumps one byte count per location, joined by '|', and the values
			// are summed as longs. Example: "100|250" gives 350; output that isNull rejects counts
			// as 0.
			String sizeString = MQLCommand.exec(context, "print site $1 select $2 dump $3",
					new String[] { name, "location.size.byte", "|" }).trim();
			if (FcsResources.isNull(sizeString)) {
				sizeString = "0";
			}
			String sizeStrings[] = sizeString.split("\\|");
			long size = 0;
			for (String item : sizeStrings) {
				// A field that is not numeric throws NumberFormatException, which is reported as a
				// 500.
				size += Long.parseLong(item);
			}
			return Response.ok(Long.toString(size)).build();
		} catch (Throwable throwable) {
			FCSRestUtil.logger.error(throwable.toString(), throwable);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(throwable.toString())
					.type(MediaType.TEXT_PLAIN).build();
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Returns the files count for a specified Site.
	 * 
	 * @param request
	 * @param name
	 * @return
	 * @throws Exception
	 */
	@GET
	@Path("{name}/count")
	public Response count(@Context HttpServletRequest request, @PathParam("name") String name) throws Exception {
		declareServiceName("fcsservices/sites");
		if (FcsResources.isNull(name)) {
			return Response.status(Status.BAD_REQUEST).entity("Empty site name").type(MediaType.TEXT_PLAIN).build();
		}
		matrix.db.Context context = getAuthenticatedContext(request, false);
		try {
			// Sums location.count the same way as size sums bytes: "3|4" gives 7 files, and output
			// that isNull rejects gives 0.
			String sizeString = MQLCommand.exec(context, "print site $1 select $2 dump $3",
					new String[] { name, "location.count", "|" }).trim();
			if (FcsResources.isNull(sizeString)) {
				sizeString = "0";
			}
			String sizeStrings[] = sizeString.split("\\|");
			long size = 0;
			for (String item : sizeStrings) {
				size += Long.parseLong(item);
			}
			return Response.ok(Long.toString(size)).build();
		} catch (Throwable throwable) {
			FCSRestUtil.logger.error(throwable.toString(), throwable);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(throwable.toString())
					.type(MediaType.TEXT_PLAIN).build();
		} finally {
			context.shutdown();
		}
	}

}
