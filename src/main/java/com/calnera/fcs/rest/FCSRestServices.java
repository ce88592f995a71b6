/*
 * Serves file-access REST endpoints under /fcs. One endpoint redirects to a single file's media
 * URL, two run batch lookups of file locations or file URLs, and a last one answers a ping; the
 * class also holds a CSRF helper that the other services use. Each data endpoint authenticates a
 * database context, starts a transaction, calls FileURL or FileLocation, commits, and turns the
 * result into a redirect or a JSON array. filelocation and fileurls share internal3, where a
 * boolean picks the input limit, the lookup mode and the output fields. getCSRFToken writes the
 * session token and checkCSRFToken reads it, so a client must fetch a token before any checked
 * call.
 */
package com.calnera.fcs.rest;

import com.calnera.platform.restServices.RestService;
import com.calnera.fcs.mcs.FileLocation;
import com.calnera.fcs.mcs.FileLocation.FileLocationData;
import com.calnera.fcs.mcs.FileURL;
import com.calnera.fcs.common.FileURLDefaultPolicy;
import com.calnera.fcs.rest.util.FCSRestUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReaderFactory;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

@Path("/fcs")
public class FCSRestServices extends RestService {

  /**
   * Session attribute name under which the per-session CSRF token is kept; clients send the token
   * back in the CSRF_HEADER request header.
   */
  private static final String CSRF_SESSION = "CSRF_TOKEN";
  protected static final String CSRF_HEADER = "X-DS-CSRFTOKEN";

  /**
   * Service URL, resolved once from the SERVICE_URL environment value and then cached for every
   * instance, since the field is static.
   */
  private static URI mcsURL;

  private URI getMCSURL(Context context) throws URISyntaxException, MatrixException {
    if (mcsURL == null) {
      synchronized (this) {
        String serviceURL = Environment.getValue(context, "SERVICE_URL");
        if (!serviceURL.startsWith("http")) {
          serviceURL = "https://" + serviceURL; // default to https when no scheme is given
        }
        mcsURL = new URI(serviceURL);
      }
    }
    return mcsURL;
  }

  /**
   * Returns a media URL for specified Business object.
   * 
   * @param request
   * @param boid
   * @param format
   * @param filename
   * @return
   * @throws Exception
   */
  @GET
  @Path("mediaURL")
  public Response media(@jakarta.ws.rs.core.Context HttpServletRequest request,
      @QueryParam("boid") String boid,
      @QueryParam("format") String format,
      @QueryParam("filename") String filename) throws Exception {
    Context context = getAuthenticatedContext(request, false);
    URI uri;
    try {
      // The transaction is started with true and committed once the URL is built; any exception in
      // this block aborts it and returns a 500 with the exception text.
      context.start(true);
      ArrayList<BusinessObjectProxy> inpBos = new ArrayList<BusinessObjectProxy>();
      inpBos.add(new BusinessObjectProxy(boid, format, filename));
      // Requests URLs for a list holding one (boid, format, filename) triple under the default
      // policy and takes element 0, the only entry.
      String url = FileURL.getFileURLs(context, null, inpBos, new FileURLDefaultPolicy())[0];
      uri = new URI(url);
      context.commit();
      String originHeader = request.getHeader("Origin"); // browser request whose file URL is not on the MCS origin
      URI mcsURI = getMCSURL(context);
      if ((originHeader != null)
          && (!uri.getScheme().equals(mcsURI.getScheme())
              || !uri.getHost().equals(mcsURI.getHost())
              || uri.getPort() != mcsURI.getPort())) {
        url = url + "&o=1";
        uri = new URI(url);
      }
    } catch (Exception e) {
      try {
        // Errors from abort are swallowed so that the original exception becomes the 500 body.
        context.abort();
      } catch (Exception e2) {
      }
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
    } finally {
      // The context is shut down on every path, including the early error return.
      context.shutdown();
    }
    // Success answers 307 Temporary Redirect to the file URL, with the flag if it was added.
    return Response.temporaryRedirect(uri).build();
  }

  // JSON utilities
  private static final JsonReaderFactory readerFactory = Json.createReaderFactory(null);
  /**
   * Both factories are created once, with no configuration (null), and shared by all requests.
   */
  private static final JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);

  /**
   *
   * Return File Location
   * 
   * @param request
   * @param input
   * @return
   * @throws Exception
   */
  @POST
  @Path("filelocation")
  public Response filelocation(
      @jakarta.ws.rs.core.Context HttpServletRequest request,
      String input)
      throws Exception {
    // Location mode: accepts up to 10000 entries, puts geo on each successful entry and passes no
    // preferred geo.
    declareServiceName("fcsservices/filelocation");
    return internal3(request, input, false, null);
  }

  /**
   * 
   * @param request
   * @param preferredgeo
   * @param input
   * @return
   * @throws Exception
   */
  @POST
  @Path("fileurls")
  public Response fileurls(
      @jakarta.ws.rs.core.Context HttpServletRequest request,
      @QueryParam("preferredgeo") String preferredgeo,
      String input) throws Exception {
    // URL mode: accepts at most 100 entries; when preferredgeo is given, checksum and geo are also
    // added to each successful entry.
    declareServiceName("fcsservices/fileurls");
    return internal3(request, input, true, preferredgeo);
  }

  /**
   * Return FileLocation or FileURLs URLs for the specified business object.
   * 
   * @param request
   * @param input
   * @param fileurl
   * @param prefegeo
   * @return
   * @throws Exception
   */
  private Response internal3(
      HttpServletRequest request,
      String input,
      boolean fileurl,
      String prefegeo)
      throws Exception {
    // Input must be a JSON array of objects, each with non-empty string fields id, format and
    // filename. Entries are checked in order, and the first bad one stops parsing with a 400 that
    // names its index, e.g. "2 format is empty"; a field that is not a string reads as null and
    // counts as empty.
    ArrayList<FileLocationData> inputs = new ArrayList<FileLocationData>();
    FCSRestUtil.logger.debug(input);
    // Parse and verify input parameters
    try {
      JsonArray arr = readerFactory.createReader(new StringReader(input)).readArray();
      // More than 100 entries in URL mode, or more than 10000 in location mode, gives a 400 before
      // any entry is read.
      if (fileurl && arr.size() > 100) {
        return Response.status(Response.Status.BAD_REQUEST).entity("Too many input").type(MediaType.TEXT_PLAIN).build();
      } else if (!fileurl && arr.size() > 10000) {
        return Response.status(Response.Status.BAD_REQUEST).entity("Too many input").type(MediaType.TEXT_PLAIN).build();
      }
      for (int i = 0; i < arr.size(); i++) {
        JsonObject obj = arr.getJsonObject(i);
        String id = obj.getString("id", null);
        String format = obj.getString("format", null);
        String filename = obj.getString("filename", null);
        if (id == null || id.isEmpty()) {
          return Response.status(Response.Status.BAD_REQUEST).entity(i + " id is empty").type(MediaType.TEXT_PLAIN).build();
        } else if (format == null || format.isEmpty()) {
          return Response.status(Response.Status.BAD_REQUEST).entity(i + " format is empty").type(MediaType.TEXT_PLAIN).build();
        } else if (filename == null || filename.isEmpty()) {
          return Response.status(Response.Status.BAD_REQUEST).entity(i + " filename is empty").type(MediaType.TEXT_PLAIN).build();
        }
        FileLocationData fileLocationData = new FileLocationData();
        fileLocationData.boid = id;
        fileLocationData.format = format;
        fileLocationData.filename = filename;
        inputs.add(fileLocationData);
      }

    } catch (Exception e) {
      // Malformed JSON or an array element that is not an object throws here and is reported as a
      // 400 with the exception text.
      FCSRestUtil.logger.error(e.toString(), e);
      return Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
    }
    Context context;
    try {
      // The context is requested only after all input has passed validation, so bad input never
      // opens one.
      context = getAuthenticatedContext(request, true);
    } catch (Exception e) {
      FCSRestUtil.logger.error(e.toString(), e);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
    }
    // try-with-resources closes the context on every exit from this block, including the 500 path.
    try (context) {
      context.start(false);
      // Results are read back from the same FileLocationData objects, so output entries follow
      // input order one for one.
      FileLocation.getFileData(context, inputs, fileurl, prefegeo);
      JsonArrayBuilder arrayBuilder = builderFactory.createArrayBuilder();
      for (FileLocationData fileLocationData : inputs) {
        JsonObjectBuilder fileobj = builderFactory.createObjectBuilder();
        // status is always present. Status 0 adds geo in location mode or fileurl in URL mode,
        // status 3 adds detail, and any other status is sent alone. Example: URL mode with
        // preferredgeo set gives status, checksum, geo and fileurl.
        fileobj.add("status", fileLocationData.status);
        if (fileLocationData.status == 0) {
          if (prefegeo != null && fileurl) {
            fileobj.add("checksum", fileLocationData.checksum);
            fileobj.add("geo", fileLocationData.geo);
          }
          if (!fileurl) {
            fileobj.add("geo", fileLocationData.geo);
          } else {
            fileobj.add("fileurl", fileLocationData.fileurl);
          }
        } else if (fileLocationData.status == 3) {
          fileobj.add("detail", fileLocationData.detail);

        }
        arrayBuilder.add(fileobj);
      }
      context.commit();
      return Response.ok(arrayBuilder.build().toString()).build();
    } catch (Exception e) {
      FCSRestUtil.logger.error(e.toString(), e);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
    }
  }

  // Creates or gets the CSRF token stored in the session

  public static String getCSRFToken(HttpServletRequest request) {
    // Creates the session if needed; the first call stores a random UUID, and later calls in the
    // same session return that same value.
    String token = null;
    HttpSession session = request.getSession(true);
    Object object = session.getAttribute(CSRF_SESSION);
    if (object == null) {
      token = UUID.randomUUID().toString();
      session.setAttribute(CSRF_SESSION, token);
    } else {
      token = object.toString();
    }
    return token;
  }

  /**
   * Builds a WebApplicationException whose response carries the given status and the JSON body
   * {"errormessage": message}; callers throw it so that JAX-RS sends that response.
   */
  private static WebApplicationException builderror(Response.Status status, String message) {
    JsonObjectBuilder builder;
    builder = Json.createBuilderFactory(null).createObjectBuilder();
    builder.add("errormessage", message);
    Response response = Response.status(status).entity(builder.build().toString()).build();
    WebApplicationException webApplicationException = new WebApplicationException(response);
    return webApplicationException;
  }

  /**
   * The X-DS-CSRFTOKEN header must equal the session token exactly. A session with no token
   * (getCSRFToken never called), a missing header or a different value throws a 401 with
   * errormessage "CSRF Error".
   */
  public static void checkCSRFToken(HttpServletRequest request) throws WebApplicationException {
    String headerToken = request.getHeader(CSRF_HEADER);
    HttpSession session = request.getSession(true);
    Object sessionToken_object = session.getAttribute(CSRF_SESSION);
    if (sessionToken_object == null) {
      FCSRestUtil.logger.debug("checkCSRFToken - no server token");
      throw builderror(Response.Status.UNAUTHORIZED, "CSRF Error");
    }
    String sessionToken = sessionToken_object.toString();
    if (headerToken == null || !sessionToken.equals(headerToken)) {
      FCSRestUtil.logger.error("checkCSRFToken - Input token does not match server token");
      throw builderror(Response.Status.UNAUTHORIZED, "CSRF Error");
    } else {
      FCSRestUtil.logger.debug("checkCSRFToken - Input token matches server token");
    }
  }

  /**
   * Ping latency
   * 
   * @return
   * @throws Exception
   */
  @GET
  @Path("ping")
  public Response ping() throws Exception {
    // Returns the server's current epoch milliseconds as plain text.
    return Response.ok(Long.toString(System.currentTimeMillis())).build();
  }

}
