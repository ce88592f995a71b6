/*
 * JAX-RS resource under "/locations" that lists, reads, creates, updates and deletes FCS
 * locations, reports their size and file count, runs size validations against a store and
 * dispatches sync, integrity-check and purge actions. Each handler declares the service name, gets
 * an authenticated matrix context, runs MQL commands with $n parameters and shuts the context down
 * in finally. Reads split "|"-separated dump output into JSON with id, name, url, pingurl, path
 * and description. Writes check the CSRF token first, run in a transaction and answer with
 * printLocation's response; MQL errors containing 1500178 become 404, most other failures are
 * logged and returned as 500 with the exception text.
 */
package com.calnera.fcs.rest;

import com.calnera.platform.restServices.RestService;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.rest.util.FCSRestUtil;
import com.calnera.fcs.rest.util.FcsAction;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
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
 * fcsservices/locations REST Services
 */
@Path("/locations")
public class FCSRestLocationsServices extends RestService {
    /**
     * Marker searched for in the last line of sync validation output; validateTo and validateFrom
     * return only the text after it.
     */
    private static final String TOTALBYTES = "Total bytes: ";
    
    /**
     * Returns every location as {count, result, csrf}, one result entry per line of the list
     * output.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response listLocations(@Context HttpServletRequest req) throws Exception {
        declareServiceName("fcsservices/locations");
        matrix.db.Context ctx = getAuthenticatedContext(req, false);
        try {
            JsonObjectBuilder             output = Json.createObjectBuilder();
            // The "*" pattern lists all locations; each output line holds
            // name|fcsurl|path|description in the select order, and trim drops the trailing
            // newline so no empty last line is split.
            String                       results = MQLCommand.exec(ctx,
                                                                   "list location $1 select $2 $3 $4 $5 dump $6",
                                                                   new String[] {
                                                                                  "*",
                                                                                  "name",
                                                                                  "fcsurl",
                                                                                  "path",
                                                                                  "description",
                                                                                  "|" }).trim();
            JsonArrayBuilder                    bob = Json.createArrayBuilder();
            
            String[] l;
            // Splitting an empty result would give one empty line, and the field reads below would
            // run past its single field, so no output means zero entries.
            if (!FcsResources.isNull(results)) {
               l = results.split("\n");
            } else {
                l = new String[0];
            }
            for(int i = 0; i < l.length; i++) {
                // The -1 limit keeps trailing empty fields, so "loc1|u|/data|" splits into
                // ["loc1", "u", "/data", ""] and a blank description still yields four fields.
                String[]            fields = l[i].trim().split("\\|",-1);
                JsonObjectBuilder     line = Json.createObjectBuilder();
                int           fieldsIndex  = 0;
                // fieldsIndex must advance in the same order as the select list: name, fcsurl,
                // path, description. The name serves as both id and name.
                String name = fields[fieldsIndex++];
                    line.add("id", name);
                    line.add("name", name);
                String fcsurl = fields[fieldsIndex++];
                    line.add("url", fcsurl);
                // FcsSupport resolves the location's ping base from its name and fcs url; an empty
                // or null result gives an empty pingurl, otherwise "/ping" is appended.
                String pingurl = FcsSupport.getURL(ctx, "ping", false, null, name, null, fcsurl);
                if(pingurl == null || pingurl.isEmpty())
                    pingurl = "";
                else
                    pingurl = pingurl + "/ping";
                    line.add("pingurl", pingurl);
                    line.add("path", fields[fieldsIndex++]);
                    line.add("description", fields[fieldsIndex++]);
                bob.add(line);
            }
            // The count equals the number of entries added to result.
            output.add("count", l.length);
            output.add("result", bob);
            // The CSRF token from FCSRestServices is handed out here; the write handlers below
            // check it with checkCSRFToken.
            output.add("csrf", FCSRestServices.getCSRFToken(req));
            return Response.ok(output.build().toString()).build();
        } catch (Throwable r) {
            FCSRestUtil.logger.error(r.toString(), r);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(r.toString()).type("text/plain").build();
        } finally {
            // Runs on every path, including the 500 return.
            ctx.shutdown();
        }
    }

    /**
     * Returns one location as a flat JSON object with the same keys as a listLocations entry, or
     * 404 when MQL reports the location missing.
     */
    @GET
    @Path("{locationname}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response printLocation(@Context HttpServletRequest req, @PathParam("locationname") String locationname) throws Exception {
        declareServiceName("fcsservices/locations");
        matrix.db.Context ctx = getAuthenticatedContext(req, false);
        try {
            JsonObjectBuilder output = Json.createObjectBuilder();
            String        results = null;
            try {
                results = MQLCommand.exec(ctx,
                                          "print location $1 select $2 $3 $4 $5 dump $6",
                                             new String[] {
                                                             locationname,
                                                             "name",
                                                             "fcsurl",
                                                             "path",
                                                             "description",
                                                             "|" }).trim();
            } catch(MatrixException me) {
                // Only an error message containing this code becomes 404; any other matrix error
                // is rethrown to the outer catch and ends as 500.
                if(me.getMessage().indexOf("1500178") >= 0)
                    return Response.status(Response.Status.NOT_FOUND).build();
                throw me;
            }

            // One dump line with the same field order as in listLocations; -1 keeps an empty
            // trailing description.
            String[] fields = results.trim().split("\\|",-1);
            int fieldsIndex = 0;
            String name = fields[fieldsIndex++];
                output.add("id", name);
                output.add("name", name);
            String fcsurl = fields[fieldsIndex++];
                output.add("url", fcsurl);
            // The ping URL is resolved from the requested locationname rather than the name read
            // back.
            String pingurl = FcsSupport.getURL(ctx, "ping", false, null, locationname, null, fcsurl);
            if(pingurl == null || pingurl.isEmpty())
                pingurl = "";
            else
                pingurl = pingurl + "/ping";
                output.add("pingurl", pingurl);
                output.add("path", fields[fieldsIndex++]);
                output.add("description", fields[fieldsIndex++]);
            return Response.ok(output.build().toString()).build();
        } catch (Throwable r) {
            FCSRestUtil.logger.error(r.toString(), r);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(r.toString()).type("text/plain").build();
        } finally {
            ctx.shutdown();
        }
    }
    
    /**
     * Changes a location's fcs url, path, description and name from a JSON body. The location to
     * change is named by the body's "id", not by the path segment.
     */
    @PUT
    @Path("{locationname}")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response updateLocation(@Context HttpServletRequest req, String input) throws Exception {
        declareServiceName("fcsservices/locations");
        // The CSRF check sits outside both try blocks, so a failure there is not turned into a 400
        // or 500 by this method.
        FCSRestServices.checkCSRFToken(req);
        String                 name = null;
        String          description = null;
        String                  url = null;
        String                 path = null;
        String            locationID = null;
        try {
            // getString throws when a key is missing or not a string, so all five keys, including
            // id, must be present; any parse or key failure answers 400 with the exception text.
            JsonObject  jo = Json.createReader(new StringReader(input)).
                                                           readObject();
            locationID = jo.getString("id");
             name       = jo.getString("name");
             description = jo.getString("description");
             url         = jo.getString("url");
             path        = jo.getString("path");
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).type("text/plain").build();
        }

        // === Execute action
        matrix.db.Context ctx = getAuthenticatedContext(req, false);
        try {
            // Opens a transaction; it is committed after the command succeeds and aborted on the
            // not-found path or in the catch.
            ctx.start(true);
            // === Command building
            String          op = "mod location $1";
            // Each clause adds its value first and then refers to $ + b.size(), so placeholders
            // always match list positions; with only url and name set, b is [id, url, name] and op
            // is "mod location $1 fcs $2 name $3".
            ArrayList<String> b = new ArrayList<String>();
            b.add(locationID);
            if(!FcsResources.isNull(url)) {
                    b.add(url);
                op += " fcs $" + b.size();
            }
            if(!FcsResources.isNull(path)) {
                    b.add(path);
                op += " path $" + b.size();
            }
            // Description is added whenever it is non-null. url, path and name are added only when
            // FcsResources.isNull is false.
            if(description != null) {
                    b.add(description);
                op += " description $" + b.size();
            }
            if(!FcsResources.isNull(name)) {
                    b.add(name);
                op += " name $" + b.size();
            }
            // === Command execution
            MQLCommand mqlcommand = new MQLCommand();
            // executeCommand reports failure through its return value rather than throwing, so the
            // error text is inspected here.
            if (!mqlcommand.executeCommand(ctx, op, b)) {
                if(mqlcommand.getError().indexOf("1500178") >= 0) {
                    // The transaction is aborted here because this return bypasses the catch block
                    // that would otherwise abort it.
                    ctx.abort();
                    return Response.status(Response.Status.NOT_FOUND).build();
                }
                throw new Exception(mqlcommand.getError());
            }
            ctx.commit();
            // an unset name means the location kept its id
            return printLocation(req, FcsResources.isNull(name) ? locationID : name);
        } catch (Throwable r) {
            // Any failure before the commit, including the rethrown MQL error, rolls back the
            // modification.
            ctx.abort();
            FCSRestUtil.logger.error(r.toString(), r);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(r.toString()).type("text/plain").build();
        } finally {
            ctx.shutdown();
        }
    }
    
    /**
     * Creates a location from a JSON body, then adds it to the named store and site inside one
     * transaction, and answers with the new location as printLocation returns it.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    public Response addLocation(@Context HttpServletRequest req, String input) throws Exception {
        declareServiceName("fcsservices/locations");
        FCSRestServices.checkCSRFToken(req);
        String                 name = null;
        String          description = null;
        String                  url = null;
        String                 path = null;
        String               vault  = null;
        String               store  = null;
        try {
            JsonObject  jo = Json.createReader(new StringReader(input)).
                                                           readObject();
             // All six keys must be present as strings; the body's "site" value is held in vault
             // and used in the mod site command.
             name       = jo.getString("name");
             description = jo.getString("description");
             url         = jo.getString("url");
             path        = jo.getString("path");
             store       = jo.getString("store");
             vault       = jo.getString("site");
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).type("text/plain").build();
        }
        matrix.db.Context ctx = getAuthenticatedContext(req, false);
        try {
            ctx.start(true);
            // === Command building
            String          op = "add location $1";
            ArrayList<String> b = new ArrayList<String>();
            b.add(name);
            if(!FcsResources.isNull(url)) {
                b.add(url);
                op += " fcs $" + b.size();
            }
            if(!FcsResources.isNull(path)) {
                b.add(path);
                op += " path $" + b.size();
            }
            if(description != null) {
                b.add(description);
                op += " description $" + b.size();
            }
            // === Command execution
            MQLCommand mqlcommand = new MQLCommand();
            // The three commands run in order: create the location, add it to the store, add it to
            // the site. The first failure throws, and the catch aborts the transaction opened
            // above.
            if (!mqlcommand.executeCommand(ctx, op, b)) {
                throw new Exception(mqlcommand.getError());
            } else if (!mqlcommand.executeCommand(ctx, "mod store $1 add location $2",
                                                  new String[]{ store, name })) {
                throw new Exception(mqlcommand.getError());
            } else if (!mqlcommand.executeCommand(ctx, "mod site $1 add location $2",
                                                  new String[]{ vault, name })) {
                throw new Exception(mqlcommand.getError());
            }
            ctx.commit();
            // The response is fetched after commit, so the 200 body describes the location as
            // created.
            return printLocation(req, name);
        } catch (Throwable r) {
            ctx.abort();
            FCSRestUtil.logger.error(r.toString(), r);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(r.toString()).type("text/plain").build();
        } finally {
            ctx.shutdown();
        }
    }
    
    /**
     * Deletes a location and answers with its state as printLocation returned it just before
     * deletion, or with printLocation's 404 or 500 when it could not be read.
     */
    @DELETE
    @Path("{locationname}")
    public Response delete(@Context HttpServletRequest req, @PathParam("locationname") String locationname) throws Exception {
        declareServiceName("fcsservices/locations");
        // An empty name is rejected before the CSRF check and before any context is opened.
        if(FcsResources.isNull(locationname))
            return Response.status(Response.Status.BAD_REQUEST).entity("Empty location name").type("text/plain").build();
        FCSRestServices.checkCSRFToken(req);
        matrix.db.Context ctx = getAuthenticatedContext(req, false);
        try {
            // printLocation serves as the existence check; deletion goes ahead only on 200.
            Response response = printLocation(req, locationname);
            if(response.getStatus() == 200) {
                // FcsAction.cleanrepport runs for the location before the location itself is
                // removed; no transaction is started here, so each call stands alone.
                FcsAction.cleanrepport(ctx,
                                       locationname,
                                       "");
                MQLCommand.exec(ctx,
                                "del location $1",
                                new String[]{ locationname } );
            }
            return response;
        } catch (Throwable r) {
            FCSRestUtil.logger.error(r.toString(), r);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(r.toString()).type("text/plain").build();
        } finally {
            ctx.shutdown();
        }
    }
    
    /**
     * Returns the raw, untrimmed dump of the location's size.byte selectable as the body, not
     * JSON.
     */
    @GET
    @Path("{name}/size")
    public Response size(@Context HttpServletRequest req, @PathParam("name") String locationname) throws Exception {
        declareServiceName("fcsservices/locations");
        if(FcsResources.isNull(locationname))
            return Response.status(Response.Status.BAD_REQUEST).entity("Empty location name").type("text/plain").build();
        matrix.db.Context ctx = getAuthenticatedContext(req, false);
        try {
            // No CSRF check, unlike the write handlers and operation.
            return Response.ok(MQLCommand.exec(ctx,
                                               "print location $1 select $2 dump $3",
                                               new String[]{ locationname, "size.byte", "|" })).build();
        } catch (Throwable r) {
            FCSRestUtil.logger.error(r.toString(), r);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(r.toString()).type("text/plain").build();
        } finally {
            ctx.shutdown();
        }
    }
    
    /**
     * Same shape as size, selecting count instead of size.byte.
     */
    @GET
    @Path("{name}/count")
    public Response count(@Context HttpServletRequest req, @PathParam("name") String locationname) throws Exception {
        declareServiceName("fcsservices/locations");
        if(FcsResources.isNull(locationname))
            return Response.status(Response.Status.BAD_REQUEST).entity("Empty location name").type("text/plain").build();
        matrix.db.Context ctx = getAuthenticatedContext(req, false);
        try {
            return Response.ok(MQLCommand.exec(ctx,
                                               "print location $1 select $2 dump $3",
                                               new String[]{ locationname, "count", "|" })).build();
        } catch (Throwable r) {
            FCSRestUtil.logger.error(r.toString(), r);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(r.toString()).type("text/plain").build();
        } finally {
            ctx.shutdown();
        }
    }
    
    /**
     * Runs a size validation for copying from the store to the location and returns the figure
     * after the marker on the last output line.
     */
    @GET
    @Path("{name}/validateTo/{store}")
    public Response validateTo(@Context HttpServletRequest req,
                               @PathParam("name")  String name,
                               @PathParam("store") String store) throws Exception {
        declareServiceName("fcsservices/locations");
        if(FcsResources.isNull(name))
            return Response.status(Response.Status.BAD_REQUEST).entity("Empty location name").type("text/plain").build();
        matrix.db.Context ctx = getAuthenticatedContext(req, false);
        try {
            // store is passed through unchecked; only the location name is tested for emptiness.
            String result = MQLCommand.exec(ctx,
                                            "sync store $1 from store to location $2 validate size",
                                            new String[]{ store, name });
            String line;
            // The loop keeps only the last line read; if the output is empty, result stays empty.
            BufferedReader r = new BufferedReader(new StringReader(result));
            while((line = r.readLine()) != null) {
                result = line;
            }
            // With a last line ending in "Total bytes: 1024", the body is "1024"; without the
            // marker the whole last line is returned.
            int index =result.indexOf(TOTALBYTES);
            if(index >= 0)
                result = result.substring(index + TOTALBYTES.length());
            return Response.ok(result).build();
        } catch (Throwable r) {
            FCSRestUtil.logger.error(r.toString(), r);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(r.toString()).type("text/plain").build();
        } finally {
            ctx.shutdown();
        }
    }
    /**
     * Mirror of validateTo with the direction reversed, from the location to the store; the
     * last-line and marker handling are the same.
     */
    @GET
    @Path("{name}/validateFrom/{store}")
    public Response validateFrom(@Context HttpServletRequest req,
                                 @PathParam("name")  String name,
                                 @PathParam("store") String store) throws Exception {
        declareServiceName("fcsservices/locations");
        if(FcsResources.isNull(name))
            return Response.status(Response.Status.BAD_REQUEST).entity("Empty location name").type("text/plain").build();
        matrix.db.Context ctx = getAuthenticatedContext(req, false);
        try {
            String result = MQLCommand.exec(ctx,
                                            "sync store $1 from location $2 to store validate size",
                                            new String[]{ store, name });
            String line;
            BufferedReader r = new BufferedReader(new StringReader(result));
            while((line = r.readLine()) != null) {
                result = line;
            }
            int index =result.indexOf(TOTALBYTES);
            if(index >= 0)
                result = result.substring(index + TOTALBYTES.length());
            return Response.ok(result).build();
        } catch (Throwable r) {
            FCSRestUtil.logger.error(r.toString(), r);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(r.toString()).type("text/plain").build();
        } finally {
            ctx.shutdown();
        }
    }
    
    /**
     * Builds an FcsAction for "sync", "integritycheck" or "purge" on the location and store, then
     * hands it and the operation segment to FCSRestUtil.operation.
     */
    @GET
    @Path("{location}/{action}/{operation}/{store}")
    public Response operation(@Context HttpServletRequest req,
                              @PathParam("location") String locationname,
                              @PathParam("action") String action,
                              @PathParam("operation") String operation,
                              @PathParam("store") String store) throws Exception {
        declareServiceName("fcsservices/locations");
        // Switching on a null String throws NullPointerException, so a null action is answered
        // with 400 before the switch.
        if(action == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("Invalid null action").type("text/plain").build();
        // This GET checks the CSRF token, unlike the other GET handlers here.
        FCSRestServices.checkCSRFToken(req);
        matrix.db.Context ctx = getAuthenticatedContext(req, false);
        try {
            FcsAction a;
            switch(action) {
            case "sync":
                // The store name is passed in both of the first two store arguments of SyncAction.
                a = new FcsAction.SyncAction(ctx, store, store, locationname);
                break;
            case "integritycheck":
                a = new FcsAction.FileexistAction(ctx, store, locationname);
                break;
            case "purge":
                a = new FcsAction.PurgeAction(ctx, store, locationname);
                break;
            // Any other action answers 400 with the action text appended directly after "Invalid
            // action".
            default:
                return Response.status(Response.Status.BAD_REQUEST).entity("Invalid action" + action).type("text/plain").build();
            }
            // There is no catch here: exceptions from the action constructors or
            // FCSRestUtil.operation leave the method, and only finally runs to shut the context
            // down.
            return FCSRestUtil.operation(req, ctx, a, operation);
        } finally {
            ctx.shutdown();
        }
    }
}
