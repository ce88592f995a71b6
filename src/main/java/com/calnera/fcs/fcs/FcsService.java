/*
 * Serves file-transfer tickets. Each public entry point builds an FcsContext, parses the ticket
 * string into a JobTicket and runs the matching checkout, checkin, merge or service handler. It
 * then disposes the context in a finally block, passing a flag that tells whether the work
 * completed. sendTicketInternal maps a service name to its handler and starts a keep-alive thread
 * for the long-running group. Checkin paths create Items with Item.newItem, register them on the
 * context, stream data into them and collect CheckinResponse entries in a JobReceipt, whose export
 * string goes back to the caller. Checkout paths resolve Items with Item.getItem and stream their
 * input to a local file, a sink or a zip.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClientUtils;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.InputStreamSource;
import com.calnera.client.fcs.InputStreamSourceAdapter;
import com.calnera.client.fcs.InputStreamSource_2;
import com.calnera.client.fcs.InputStreamSource_3;
import com.calnera.client.fcs.LocalFileSource;
import com.calnera.client.fcs.Mime64;
import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.ExecData;
import com.calnera.fcs.common.ExecResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.FcsSecurity;
import com.calnera.fcs.common.FcsTransportUtil;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.RequestResponse;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.copy.Security;
import com.calnera.fcs.fcs.probe.CheckinProbe;
import com.calnera.fcs.fcs.probe.CheckoutProbe;
import com.calnera.fcs.tools.FcsIndexGenTicket;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Has only static methods and no instance state; the state of each call lives in the FcsContext
 * that the method creates or receives.
 */
public class FcsService
{
    /**
     * Service names that sendTicketInternal hands to the Status class; both services write their
     * own output and return a null receipt.
     */
    public static final String SETSTATUS = "setstatus";
    public static final String GETSTATUS = "getstatus";

    /**
     * Copies the files of the ticket's checkout requests into the local
     * directory tree below the given base path.
     * 
     * @param ticket
     * @param localFileSource
     * @param baseLocalPath
     * @throws FcsException
     */
    public static void localCheckout(JobTicket ticket,
            LocalFileSource localFileSource, String baseLocalPath)
            throws FcsException
    {
        // The context comes from the ticket, so the caller owns its lifetime; this overload never
        // disposes it.
        FcsContext ctx = ticket.getContext();
        Iterator i = ticket.getRequests(CheckoutData.class).iterator();
        // The probe is sized once, with the ticket's total transfer bytes, before any file is
        // read.
        ctx.getProbe().setSize(ticket.getTotalTransferBytes());

        // Kept outside the loop so the catch block can put the fields of the request being
        // processed into the error map.
        CheckoutData checkoutData = null;
        while (i.hasNext())
        {
            // Reset to null for each request, so the catch block deletes a file only when a target
            // path was built for this request.
            StringBuffer filenamePath = null;
            try
            {
                checkoutData = (CheckoutData) i.next();
                String outputFileName = checkoutData.getFileName();
                Item item = Item.getItem(checkoutData, ctx);

                // Marks the item as the context's current one before its input stream is opened.
                ctx.setCurrent(item);

                // The target path is the base path, the request path, then the hash name without
                // its last extension plus the output file name's extension. For example, base
                // /data, path a/b, hash name h123.tmp and file name report.pdf give
                // /data/a/b/h123.pdf with the platform separator. A hash name with no dot is used
                // whole, and an output name with no dot adds no extension.
                filenamePath = new StringBuffer();
                filenamePath.append(baseLocalPath);
                filenamePath.append(File.separator);
                filenamePath.append(checkoutData.getPath());
                filenamePath.append(File.separator);
                String filenameWithoutExt = checkoutData.getHashName();
                int dotIndex = filenameWithoutExt.lastIndexOf('.');

                if (dotIndex != -1)
                    filenameWithoutExt = filenameWithoutExt.substring(0,
                            dotIndex);
                filenamePath.append(filenameWithoutExt);
                if ((dotIndex = outputFileName.lastIndexOf('.')) != -1)
                    filenamePath.append(outputFileName.substring(dotIndex));

                // The listener learns the target path and item size before directories are created
                // or any byte is written.
                localFileSource.fileStart(filenamePath.toString(),
                        item.getSize());
                // Creates any missing parent directories and leaves existing ones as they are.
                Files.createDirectories(new File(filenamePath.toString())
                        .getParentFile().toPath());
                // try-with-resources closes the buffered stream first, which flushes it, and then
                // the file stream, so fileAvailable below is called only after the copy has been
                // fully written.
                try (FileOutputStream fos = new FileOutputStream(
                        filenamePath.toString());
                        BufferedOutputStream bos = new BufferedOutputStream(
                                fos))
                {
                    FcsTransportUtil.transport(item.getInputStream(), bos);
                }
                localFileSource.fileAvailable(filenamePath.toString(),
                        checkoutData.getCorelationID());
            }
            catch (Exception e)
            {
                // FcsException instances are not logged here; every other exception is logged
                // before it goes to the listener.
                if (!(e instanceof FcsException))
                {
                    Logger.log(e);
                }

                // IMP: Delete the file if an exception occurred

                if (filenamePath != null)
                {
                    // Removes the partial or empty file left by the failed copy; the boolean
                    // result of delete is ignored.
                    File file = new File(filenamePath.toString());

                    file.delete();
                }

                // Carries the failing request's path, file name, hash name and correlation id; it
                // stays empty when no request has been read yet.
                Map BAD_PARAMS = new HashMap(4);

                if (checkoutData != null)
                {
                    BAD_PARAMS.put("path", checkoutData.getPath());
                    BAD_PARAMS.put("filename", checkoutData.getFileName());
                    BAD_PARAMS.put("hashname", checkoutData.getHashName());

                    BAD_PARAMS.put("corelationid",
                            checkoutData.getCorelationID());
                }

                // Errors are reported per file and the loop goes on with the next request, so one
                // failing file does not stop the rest.
                localFileSource.fileError(BAD_PARAMS, e);
            }
        }
    }

    /**
     * Builds a job ticket from the ticket string and copies its files into
     * the local directory tree below the given base path.
     * 
     * @param ticketStr
     * @param localFileSource
     * @param domainName
     * @throws FcsException
     */
    public static void localCheckout(String ticketStr,
            LocalFileSource localFileSource, String domainName)
            throws FcsException
    {
        // This context is owned here and marked local. It is disposed with status true only when
        // the inner overload returns without an exception.
        FcsContext ctx = new FcsContext();
        ctx.setLocalContext(true);
        boolean status = false;

        try
        {
            ctx.getProbe().setVerb("localCheckout");
            // The verb is set on the plain probe, which is then wrapped in a CheckoutProbe and
            // installed on the context.
            ctx.setProbe(new CheckoutProbe(ctx.getProbe()));
            // The domainName argument is passed on as the base local path of the other overload.
            localCheckout(new JobTicket(ticketStr, ctx), localFileSource,
                    domainName);

            status = true;
        }
        finally
        {
            ctx.dispose(status);
        }
    }

    public static void checkout(String ticketStr, OutputStreamSource sink)
            throws FcsException
    {
        // This context is not marked local, and the data goes to the caller's sink through
        // Checkout.checkoutInternal instead of to files.
        FcsContext ctx = new FcsContext();
        boolean status = false;
        try
        {
            ctx.getProbe().setVerb("localCheckout");
            Iterator i = new JobTicket(ticketStr, ctx)
                    .getRequests(CheckoutData.class).iterator();
            Checkout.checkoutInternal(i, ctx, sink);
            // Set only after checkoutInternal returns, so a thrown exception disposes the context
            // with false.
            status = true;
        }
        finally
        {
            ctx.dispose(status);
        }
    }
    
    /**
     * 
     * @param ticketStr
     * @param inputStreamSource
     * @return
     * @throws FcsException
     */
    public static String localCheckin(String ticketStr,
            InputStreamSource_2 inputStreamSource) throws FcsException
    {
        // The context is created, marked local and disposed here; disposal receives false when
        // checkinInternal throws.
        FcsContext ctx = new FcsContext();
        ctx.setLocalContext(true);
        boolean success = false;
        try
        {
            ctx.getProbe().setVerb("localCheckin");
            // The same CheckinProbe is installed on the context and passed to checkinInternal,
            // which adds each file's size to it.
            CheckinProbe probe = new CheckinProbe(ctx.getProbe());
            ctx.setProbe(probe);

            // Returns the receipt as its export string, with one response for each stream
            // received.
            String ret = checkinInternal(ctx, ticketStr, inputStreamSource,
                    probe).getExportStr();
            success= true;
            return ret;
        }
        finally
        {
            ctx.dispose(success);
        }
    }

    @Deprecated
    public static String checkin(String ticketStr, InputStreamSource sisource) throws FcsException
    {
        // Adapts the older source interface to InputStreamSource_2 and delegates to localCheckin.
        return localCheckin(ticketStr, new InputStreamSourceAdapter(sisource));
    }
    
    public static String checkin(String ticketStr,InputStreamSource_2 inputStreamSource) throws FcsException
    {
        // Behaves exactly like localCheckin, including the local context.
        return localCheckin(ticketStr, inputStreamSource);
    }

    /**
     * This method handles the checkoutAndCheckin request: it reads the files
     * of the checkout ticket and writes them, zipped when requested or when
     * there are several, as the single file of the checkin ticket
     * 
     * @param outercontext
     * @return
     * @throws FcsException
     */
    private static JobReceipt<CheckinResponse> checkoutAndCheckin(
            FcsContext outercontext) throws FcsException
    {
        // The inner context reads the checkout side and is disposed here. The outer context
        // belongs to the caller and receives the checkin item and the receipt.
        FcsContext innercontext = new FcsContext();
        // Both tickets and the optional zipStream flag are read from request parameters; a missing
        // parameter gives null.
        String checkoutTicket = FcsServlet.getParam(
                outercontext.getRequestObject(), "checkoutTicket", null);
        String checkinTicket = FcsServlet.getParam(
                outercontext.getRequestObject(), "checkinTicket", null);
        String zipStream = FcsServlet.getParam(outercontext.getRequestObject(),
                "zipStream", null);

        boolean status = false;
        OutputStream os = null;
        OutputStream zos = null;
        try
        {
            innercontext.getProbe().setVerb("checkoutAndCheckinSrc");
            innercontext.setProbe(new CheckoutProbe(innercontext.getProbe()));
            JobTicket jbchktckt = new JobTicket(checkoutTicket, innercontext);
            JobTicket jbchkintckt = new JobTicket(checkinTicket, outercontext);
            JobReceipt<CheckinResponse> JR = new JobReceipt(jbchkintckt,
                    outercontext);
            List lchkin = jbchkintckt.getRequests(CheckinData.class);
            // Exactly one checkin target is accepted; zero or several targets give an FcsException
            // with code 400.
            if (lchkin.size() != 1)
                throw new FcsException("Only one checkin target is supported",
                        400);
            CheckinData chkin = (CheckinData) lchkin.get(0);
            Item item = Item.newItem(chkin, outercontext);
            // Registers the new item on the outer context before any data is written to it.
            outercontext.addNewItem(item);
            os = item.getOutputStream(null);
            zos = null;
            // Wraps the raw output so the zip branch can read the number of bytes written through
            // it once the zip is closed.
            FcsOutputStream fos = new FcsOutputStream(os);
            List checkoutItems = jbchktckt.getRequests(CheckoutData.class);
            // Zipping defaults to on when there is more than one checkout request. A zipStream
            // parameter overrides this either way: true in any case means zip, and any other value
            // means no zip.
            boolean isZipStream = (checkoutItems.size() > 1);
            if (zipStream != null)
                isZipStream = Boolean.parseBoolean(zipStream);

            String filename = jbchktckt.getOutputFileName();
            if (isZipStream)
            {
                // In zip mode the name comes from ZipOutputStreamSourceHandler.getZipFileName,
                // based on the checkout ticket and its output file name.
                filename = ZipOutputStreamSourceHandler
                        .getZipFileName(jbchktckt, filename, true);
                zos = new ZipOutputStream(fos);
            }

            // A null or empty name stops the job before any data is copied; the wrapped stream is
            // closed first.
            if (filename == null || filename.equals(""))
            {
                fos.close();
                throw new FcsException(
                        "Must set outFileName in the checkout ticket");
            }
            Iterator i = checkoutItems.iterator();
            long nbytes = 0;

            while (i.hasNext())
            {
                CheckoutData checkoutData = (CheckoutData) i.next();
                String path = checkoutData.getPath();
                if (null != path && !path.equals(""))
                    FcsResources.encode(path);

                String outputFileName = checkoutData.getFileName();
                // Each checkout item is resolved against the inner context and made current before
                // its stream is read.
                Item item1 = Item.getItem(checkoutData, innercontext);

                innercontext.setCurrent(item1);
                InputStream is = item1.getInputStream();
                if (isZipStream)
                {
                    // Entry names include the item's path when one is set, so path dir and file
                    // a.txt become the zip entry dir/a.txt.
                    String iteampath = item1.getPath();
                    if (iteampath != null && !iteampath.equals(""))
                        outputFileName = iteampath + "/" + outputFileName;
                    ZipEntry zipEntry = new ZipEntry(outputFileName);
                    // The entry is declared as DEFLATED, with the item's size as its uncompressed
                    // size.
                    zipEntry.setSize(item1.getSize());
                    zipEntry.setMethod(ZipEntry.DEFLATED);
                    ((ZipOutputStream) zos).putNextEntry(zipEntry);
                    FcsTransportUtil.transport(is, zos);
                    ((ZipOutputStream) zos).closeEntry();

                }
                else
                {
                    // Without zipping, every input is appended back to back to the single output,
                    // and nbytes sums the bytes copied.
                    nbytes += FcsTransportUtil.transport(is, os);
                }

                // Each input is closed and the output flushed after every item, whatever the mode.
                is.close();
                os.flush();
            }
            // Closing the zip stream writes the zip's closing records and closes the streams below
            // it. nbytes then becomes the count reported by FcsOutputStream, which is the zipped
            // size rather than the sum of the inputs.
            if (isZipStream)
            {
                ((ZipOutputStream) zos).close();
                nbytes = fos.getNumBytes();
            }
            else
            {
                os.close();
            }
            // Waits until the checkin item has finished before its hash name and checksum are read
            // for the response.
            item.waitCheckinEnd();

            // The response reports the computed file name and byte count, together with the
            // checkin request's correlation id.
            JR.addResponse(new CheckinResponse(chkin, item.getHashName(),
                    filename, nbytes, chkin.getCorelationID(), item
                            .getDBCheckSumFromOutputStream(), false));
            status = true;
            return JR;
        }
        catch (FcsException e)
        {
            // An FcsException passes through unchanged, keeping its code; any other exception is
            // wrapped below.
            throw e;
        }
        catch (Exception e)
        {
            throw new FcsException(e);
        }
        finally
        {
            // On failure the streams are closed here with errors ignored; on success they were
            // already closed above.
            if (!status && zos != null)
            {
                try
                {
                    zos.close();
                }
                catch (IOException eToIgnore)
                {
                    // nothing to do
                }
            }
            if (!status && os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException eToIgnore)
                {
                    // nothing to do
                }
            }
            // The inner context is disposed on every path, with the success flag; the outer
            // context is left to the caller.
            if (innercontext != null)
                innercontext.dispose(status);
        }
    }

    /**
     * 
     * @param context
     * @param ticketString
     * @param inputstreamSource
     * @param probe
     * @return
     * @throws FcsException
     */
    private static JobReceipt<CheckinResponse> checkinInternal(
            FcsContext context, String ticketString,
            InputStreamSource_2 inputstreamSource, CheckinProbe probe)
            throws FcsException
    {
        // Each stream from the source is paired, in order, with the next CheckinData of the
        // ticket.
        JobTicket jobTicket = new JobTicket(ticketString, context);
        JobReceipt<CheckinResponse> jr = new JobReceipt<CheckinResponse>(
                jobTicket, context);

        List listOfCheckinData = jobTicket.getRequests(CheckinData.class);
        Iterator iterator = listOfCheckinData.iterator();
        OutputStream os = null;
        try
        {
            while (inputstreamSource.hasNext())
            {
                // More streams than ticket requests fail with code 400. Fewer streams end the loop
                // early and return a receipt that answers only the requests that were matched.
                if (!iterator.hasNext())
                {
                    throw new FcsException("Your ticket only allows to upload "
                            + listOfCheckinData.size() + " files",
                            400);
                }

                CheckinData checkinData = (CheckinData) iterator.next();
                String filename = inputstreamSource.getFileName();

                // Strip any directory part from the supplied file name
                filename = filename.substring(Math.max(
                        filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);

                if (FcsResources.isNull(filename))
                {
                    throw new FcsException("Empty Filename");
                }

                Item item = Item.newItem(checkinData, context);

                // The format of the stream has to match the format of the request
                String reqFormat = checkinData
                        .getAdditionalValue("format");
                String isFormat = inputstreamSource.getFormat();
                if (!FcsResources.isNull(reqFormat)
                        && !reqFormat.equals(isFormat))
                    throw new FcsException(
                            "The format specified in input stream source doesn't match the format specified in the request");

                checkinData.setAdditionalValue("format",
                        FcsResources.isNull(reqFormat) ? isFormat : reqFormat);
                // Only sources that implement InputStreamSource_3 supply a correlation id for the
                // item.
                if (inputstreamSource instanceof InputStreamSource_3)
                    item.setCorelationID(((InputStreamSource_3) inputstreamSource).getCorelationID());

                // The item is registered before writing so the cleanup in the catch block can find
                // it among the context's checkin items.
                context.addNewItem(item);
                InputStream is = inputstreamSource.getInputStream();
                os = item.getOutputStream(filename);
                // The size stored on the item is the byte count returned by the transport.
                long size = FcsTransportUtil.transport(is, os);
                item.setSize(size);
                os.close();
                // Cleared after closing so the catch block does not close the same stream a second
                // time.
                os = null;
                // Waits for the item's checkin to end; a null file name afterwards means no stream
                // data reached the item.
                item.waitCheckinEnd();
                if (item.getFileName() == null)
                {
                    throw new FcsException(
                            "The request does not contain the stream for this request");
                }

                // Update the probe object with the file size
                probe.addFile(size);
                jr.addResponse(new CheckinResponse(checkinData, item
                        .getHashName(), item.getFileName(), item.getSize(),
                        item.getCorelationID(), item
                                .getDBCheckSumFromOutputStream(), false));
                // Advances the source only after the response has been recorded.
                inputstreamSource.next();
            }// end of while
            return jr;
        }
        catch (Exception e)
        {
            // Any failure closes the open output and then removes every item the context lists as
            // checked in, unless deletion is turned off. Cleanup errors are ignored, and the
            // original exception is wrapped and thrown.
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException eToIgnore)
                {
                    // nothing to do
                }
            }
            // We got an error. Try and delete all the checked in files.
            try
            {
                List checkedInFiles = context.getCheckinItems();
                Iterator ichecked = checkedInFiles.iterator();
                while (ichecked.hasNext())
                {
                    Item toDelete = (Item) ichecked.next();
                    try
                    {
                        // Deletion can be turned off with ematrix.fcs.delete.file
                        if (FcsResources.get("ematrix.fcs.delete.file", true))
                        {
                            toDelete.remove(true,false,null);
                        }
                    }
                    catch (Exception e2)
                    {
                        // let it go
                    }
                }
            }
            catch (Exception eToIgnore)
            {
                // Let it go
            }
            throw new FcsException(e);
        }
    }

    /**
     * Instantiates the class named in the exec request and invokes the
     * requested method on it through reflection.
     * 
     * @param context
     * @param ticketString
     * @return
     * @throws FcsException
     */
    private static JobReceipt<ExecResponse> execInternal(FcsContext context,
            String ticketString) throws FcsException
    {
        // Parsing the ticket and reading the first request happen outside the try block, so their
        // exceptions are not wrapped below.
        JobTicket jobTicket = new JobTicket(ticketString, context);
        List listOfExecData = jobTicket.getRequests(ExecData.class);
        JobReceipt<ExecResponse> jbrResponse = new JobReceipt<ExecResponse>(
                jobTicket, context);
        // Only the first ExecData request is run; any further requests in the ticket are not read.
        ExecData execData = (ExecData) listOfExecData.get(0);
        try
        {
            ExecParams params = execData.getInvocationParamsFromXML();
            // Builds one log line from the class, constructor arguments, method name and method
            // arguments. Each constructor argument is followed by a comma and space, while method
            // arguments are only separated by commas.
            String log = "execInternal: class: "+params.getClassName() + ", prog: "+params.getClassName() + ", constructor args: ";
            String[] temp = params.getConstructArgs();
            if( null!= temp)
            {
                for( int j =0; j< temp.length; j++)
                {
                    log= log + temp[j] + ", ";
                }
            }
            else
                log=log + ", ";
            
            log= log + "method: " + params.getMethodName() + ", method args: ";
            temp = params.getMethodArgs();
            if( null !=  temp)
            {
                for( int j =0; j< temp.length; j++)
                {
                    if( j< temp.length - 1)
                        log= log + temp[j] + ", ";
                    else
                        log= log + temp[j];
                }
            }
            Logger.log(context,log);
            
            
            // matrix.db.Context is loaded by name, so it must be on the class path at run time or
            // Class.forName throws.
            Class contextClass = Class.forName("matrix.db.Context");
            Class mainClass = Class.forName(params.getClassName());

            Class[] paramTypes = { contextClass, String[].class };
            String[] constructArgs = params.getConstructArgs();
            Class[] constructorParamTypes = { contextClass, String[].class };
            Constructor constructor = null;
            Object execObject = null;
            // A public constructor taking (Context, String[]) is tried first, with a null context
            // and the constructor arguments. When the class has no such constructor, its declared
            // no-argument constructor is used instead.
            try
            {
                constructor = mainClass.getConstructor(constructorParamTypes);
                Object[] initargs = { null, constructArgs };
                execObject = constructor.newInstance(initargs);
            }
            catch (NoSuchMethodException e)
            {
                constructor =  mainClass.getDeclaredConstructor();
                execObject = constructor.newInstance();
            }

            // Reads the static NULL_CONTEXT field of the context class and passes it as the first
            // argument of the method call.
            Field fd = contextClass.getDeclaredField("NULL_CONTEXT");
            Object contextObj = fd.get(null);

            Object[] args =  new Object[2];
            args[0] = contextObj;
            args[1] = params.getMethodArgs();
            try
            {
                // The method must be public and take (Context, String[]); its return value becomes
                // the only ExecResponse.
                Method method = mainClass.getMethod(params.getMethodName(), paramTypes);
                Object retObj = method.invoke(execObject, args);
                jbrResponse.addResponse(new ExecResponse(retObj));
            }
            catch (Throwable t)
            {
                // Failures of the lookup or call are not thrown. Nested InvocationTargetExceptions
                // are unwrapped to the innermost cause, whose text goes back inside an
                // ExecResponse in the receipt.
                Throwable v = t;
                while (v instanceof InvocationTargetException)
                {
                    InvocationTargetException v1 = (InvocationTargetException) v;
                    v = v1.getTargetException();
                }

                FcsException fcsException = new FcsException(v.toString());
                jbrResponse.addResponse(new ExecResponse(fcsException));
            }

            return jbrResponse;
        }
        catch (Exception e)
        {
            // Failures before the invocation, such as a class that cannot be found or
            // instantiated, are wrapped in FcsException.
            throw new FcsException(e);
        }
    }

    /**
     * Dispatches the requested service; long running services are served
     * while a keep-alive thread writes to the response.
     * 
     * @param service
     * @param context
     * @param ticketString
     * @return
     * @throws FcsException
     */
    static JobReceipt<? extends RequestResponse> sendTicketInternal(
            String service, FcsContext context, String ticketString)
            throws FcsException
    {
        // Services are matched by exact, case-sensitive name; unknown names end in an FcsException
        // with code 404.
        if ("about".equals(service))
        {
            return new About().doIt(context);
        }
        else if ("ping".equals(service))
        {
            return ping(context);
        }
        else if ("fcsInit".equals(service))
        {
            return fcsInit(context, ticketString);
        }
        else if ("keyreload".equals(service))
        {
            return keyReload(context);
        }
        else if ("printkey".equals(service))
        {
            return printKey(context);
        }
        else if ("delete".equals(service))
        {
            return Delete.deleteInternal(context, ticketString);
        }
        else if ("exec".equals(service) || "checkoutAndCheckin".equals(service)
                || "mergerange".equals(service)
                || "rechecksum".equals(service)
                || "liststorage".equals(service)|| "fileindex".equals(service)
                || "fileping".equals(service)
                || "atimeCheck".equals(service)
                || "refFile".equals(service)
                || "multiCopy".equals(service)
                || "copytenantfile".equals(service)
                || "deletetenantfile".equals(service)
                || "validateFS".equals(service)
                || "validateTransfer".equals(service)
                || "validateTransferTarget".equals(service)
                || "compareFile".equals(service)
                || "link_dir".equals(service)
                || "move_tenant".equals(service)
                || "getDiskSpaceStatus".equals(service)
                || "checkinLF".equals(service)
                || "checkoutLF".equals(service))
        {
            long keepAlive = FcsResources.getKeepAlivePeriod();
            KeepAliveThread keepAliveThread = null;
            try
            {

                // The keep-alive thread runs only with a positive period and a response object; it
                // writes through the response's writer while the handler works.
                if (keepAlive > 0
                        && (null != context.getResponseObject()))
                {
                    keepAliveThread = new KeepAliveThread(keepAlive);
                    keepAliveThread.setPrintWriter(context.getResponseObject()
                            .getWriter());
                    keepAliveThread.start();
                }

                if ("exec".equals(service))
                {
                    return execInternal(context, ticketString);
                }

                if ("checkoutAndCheckin".equals(service))
                {
                    return checkoutAndCheckin(context);
                }

                if ("mergerange".equals(service))
                {
                    return mergeRange(context, ticketString);
                }

                if ("rechecksum".equals(service))
                {
                    return Rechecksum.rechecksumInternal(context,
                            ticketString);
                }
                if ("liststorage".equals(service))
                {
                    return ListStorage.listStorageInternal(context,
                            ticketString);
                }
                if ("fileindex".equals(service))
                {
                    return FcsIndexGenTicket.processGenIndexFile(context,
                            ticketString);
                }
                if ("fileping".equals(service))
                {
                    return FilePing.filePingInternal(context,
                            ticketString);
                }
                if ("atimeCheck".equals(service))
                {
                    return AtimeCheck.AtimeCheckDataInternal(context,
                            ticketString);
                }
                if ("refFile".equals(service))
                {
                    return ReferenceFile.ReferenceFileInternal(
                            context, ticketString);
                }
                if ("multiCopy".equals(service))
                {
                    // multiCopy also receives the keep-alive thread, which is null when none was
                    // started.
                    return MCopyService.processMCopy(context,
                            ticketString, keepAliveThread);
                }
                if ("copytenantfile".equals(service))
                    return CopyTenantFiles.CopyTenantFilesInternal(context, ticketString);
                
                if ("deletetenantfile".equals(service))
                    return DeleteTenantFiles.DeleteTenantFilesInternal(context, ticketString);
                
                if ("validateFS".equals(service))
                    return Validate.ValidateFsInternal(
                            context, ticketString);
                if ("validateTransfer".equals(service))
                    return Validate.ValidateTransferInternal(
                            context, ticketString);
                if ("validateTransferTarget".equals(service))
                    return Validate.ValidateTransferTargetInternal(
                            context, ticketString);

                if ("compareFile".equals(service))
                    return CompareFile.CompareFileInternal(context, ticketString);
                
                if ("link_dir".equals(service))
                    return LinkDir.link(context, ticketString);
                 if( "move_tenant".equals(service))
                     return MoveDir.move(context, ticketString);
                 
                if ("getDiskSpaceStatus".equals(service))
                    return DiskSpaceStatus.get(context, ticketString);

                if("checkinLF".equals(service))
                     return CheckinLargeFile.checkinLFInternal(context, ticketString);
                
                if("checkoutLF".equals(service))
                     return CheckoutLargeFile.checkoutLFInternal(context, ticketString);
                
                throw new FcsException("Unsupported service requested "
                        + service, 404);
            }
            catch (IOException e)
            {
                throw new FcsException(e);
            }
            finally
            {
                // The thread is stopped whether the handler returns or throws.
                if (keepAliveThread != null)
                    keepAliveThread.stopThread();

            }
        }
        else if ("getpublickey".equals(service))
        {
            return GetPublicKey.GetPublicKeyInternal(context, ticketString);
        }
        else if (FcsService.SETSTATUS.equals(service))
        {
            // Status handlers write their own output, so no receipt is returned and sendTicket
            // falls back to extra user parameters.
            Status.setStatus(context);
            return null;
        }
        else if (FcsService.GETSTATUS.equals(service))
        {
            Status.getStatus(context);
            return null;
        }
        else
        {
            throw new FcsException("Unsupported service requested " + service,
                    404);
        }
    }

    /**
     * Checks out the ranges of the ticket and writes them, in order, into
     * the single checkin target; the checked out files are removed afterwards.
     * 
     * @param context
     * @param ticketString
     * @return
     * @throws FcsException
     */
    private static JobReceipt<CheckinResponse> mergeRange(FcsContext context,
            String ticketString) throws FcsException
    {

        JobReceipt<CheckinResponse> jrResp = null;

        OutputStream os = null;
        // The source context reads the ranges, using the caller's cookies and ticket. The caller's
        // context holds the single merged checkin item.
        FcsContext srcContext = new FcsContext();
        boolean status = false;
        try
        {
            srcContext.getProbe().setVerb("mergeRangeSrc");
            JobTicket jt = new JobTicket(ticketString, context);
            jrResp = new JobReceipt<CheckinResponse>(jt, context);
            srcContext.setCookiesString(context.getCookiesString());
            srcContext.setTicket(jt);
            List dtArray = jt.getRequests(CheckinData.class);
            // Exactly one CheckinData is required; the checkout requests are the ranges to merge,
            // in ticket order.
            if (dtArray.size() != 1)
                throw new FcsException("mergeRange receive " + dtArray.size()
                        + " request instead of one");
            List ckoutlist = jt.getRequests(CheckoutData.class);

            CheckinData cd = (CheckinData) dtArray.get(0);

            // we have a single checkinData
            srcContext.addLocation(context.getLocation(cd));
            Item item = Item.newItem(cd, context);
            os = item.getOutputStream(cd.getFileName());
            // The item's stream is wrapped twice so Checkout.checkoutInternal can write every
            // range into it as its sink, one after another.
            HttpOutputStream hps = new HttpOutputStream(os);
            CopyOutputStreamSource cs = new CopyOutputStreamSource(hps);

            context.addNewItem(item);
            // size is the total byte count that checkoutInternal returns for all ranges.
            long size = Checkout.checkoutInternal(ckoutlist.iterator(),
                    srcContext, cs);
            os.close();
            // Waits for the merged item's checkin to end before its checksum and names are read.
            item.waitCheckinEnd();
            String dbChecksum = item.getDBCheckSumFromOutputStream();

            jrResp.addResponse(new CheckinResponse(cd, item.getHashName(),
                    item.getFileName(), size, item.getCorelationID(),
                    dbChecksum, false));

            // checkout is complete, deleting the previous files
            Iterator it = ckoutlist.iterator();
            // Source files are removed only after the merged file is checked in and recorded. A
            // failed removal goes to the catch block and fails the whole call, even though the
            // merged file exists.
            while (it.hasNext())
            {
                CheckoutData col = (CheckoutData) it.next();
                Item itemToDelete = Item.getItem(col, srcContext);
                itemToDelete.remove(true,false,null);
            }
            status = true;
        }
        catch (Exception e)
        {
            // Closes the merged output on failure with errors ignored, then wraps the cause.
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException eToIgnore)
                {
                    // nothing to do
                }
            }
            throw new FcsException(e);
        }
        finally
        {
            // The source context is disposed with status true only when every step, including the
            // deletions, completed.
            srcContext.dispose(status);
        }
        return jrResp;
    }

    private static JobReceipt<RequestResponse> fcsInit(FcsContext context,
            String ticketString) throws FcsException
    {
        DocumentBuilder db;
        try
        {
            db = FcsXMLUtils.newDocumentBuilder();
            Document document = db.newDocument();
            Element root = document.createElement("fcsInit");
            document.appendChild(root);

            // The version comes from the fcsversion request header. Clients strictly older than
            // R215 get getOldCurrTime, and all others get getCurrTime.
            long time = -1;
            FcsVersion fcsversion = FcsVersion
                    .getFcsVersionFromString(context.getRequestObject().getHeader(
                            "fcsversion"));

            if (fcsversion.IsStrictlyOlderVersionThan(FcsVersion.R215))
            {
                time = FcsResources.getOldCurrTime();
            }
            else
            {
                time = FcsResources.getCurrTime();
            }

            // The only value sent is the server time, as the mcsServerTime element under the
            // fcsInit root.
            FcsXMLUtils.setElementValue(root, "mcsServerTime", time);

            //preparing the xmlstr
            String xmlstr = FcsXMLUtils.toString(root, false);
            //deflating and encrypting it
            byte[] encrypted = Security.encrypt(FcsXMLUtils.deflate(xmlstr));

            /*
             * Send the encoded fcsInit attributes (the server time) to the
             * client
             */
            context.getResponseObject().getWriter().println(
                    Mime64.encode(encrypted));
            // Returns null because the response body has already been written.
            return null;
        }
        catch (Exception e)
        {
            throw new FcsException(e);
        }
    }

    /**
     * 
     * @param service
     * @param ticketString
     * @return
     */
    public static String sendTicket(final String service,
            final String ticketString) throws FcsException
    {
        // Same as the three-argument form with no user parameters.
        return sendTicket(service, ticketString, null);
    }

    /**
     * 
     * @param service
     * @param ticketString
     * @param userParams
     * @return
     */
    public static String sendTicket(final String service,
            final String ticketString,
            final HashMap<String, String> userParams) throws FcsException
    {

        // This context is owned here and always disposed in finally, with status true only after a
        // normal return.
        FcsContext context = new FcsContext();
        String ret = "";
        boolean status = false;
        try
        {
            // Entries with a null name are skipped; null values are passed on as they are.
            if (null != userParams)
            {
                for (Iterator it = userParams.entrySet().iterator(); it
                        .hasNext();)
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    String name = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    if (null != name)
                    {
                        context.addUserParam(name, value);
                    }
                }
            }

            context.getProbe().setVerb(service);
            JobReceipt<? extends RequestResponse> jr = sendTicketInternal(
                    service, context, ticketString);
            // With a receipt, the result is its export string. Without one, it is the value of an
            // extra user parameter named __lffcs__SENDTICKET_RESPONSE, with the last match
            // winning, or the empty string when there is none.
            if (jr != null)
            {
                ret = jr.getExportStr();
                Logger.log(context,"sendTicket return receipt: \r\n"+jr.toString());
            }
            else
            {
                ArrayList<FcsContext.UserParam> listExtraParams = context.getExtraUserParams();
                for( int i=0; i < listExtraParams.size(); i++)
                {
                    FcsContext.UserParam userParam = listExtraParams.get(i);
                    if ("__lffcs__SENDTICKET_RESPONSE".equals(userParam.getName()))
                    {
                        String retString = userParam.getValue();
                        // All line breaks are removed rather than replaced, so "ab\r\ncd" becomes
                        // "abcd".
                        retString = retString.replaceAll("\r\n|\r|\n", "");
                        ret = retString;
                        Logger.log(context,"sendTicket return: \r\n"+ret);
                    }
                }
                    
            }
            // The protocol is disposed only on the success path; the context itself is disposed in
            // finally on both paths.
            context.disposeProtocol();
            status = true;
            return ret;
        }
        catch (Exception e)
        {
            // On failure the ticket, when one is attached, is logged before the exception is
            // rethrown unchanged.
            JobTicket jt = context.getTicket();
            if (jt != null)
                Logger.log(jt.toString(), 4);
            throw e;
        }
        finally
        {
            context.dispose(status);
        }

    }

    /**
     * 
     * @param context
     * @return
     * @throws FcsException
     */
    static JobReceipt<RequestResponse> ping(FcsContext context)
            throws FcsException
    {
        try
        {
            // Writes the current server time as plain text.
            context.getResponseObject().getWriter().println(
                    "System Current Time: " + FcsResources.getCurrTime());
            
            // Advertises zstd in an Accept-Encoding header only when
            // FcsClientUtils.getZstdinctor() returns a non-null value.
            if (FcsClientUtils.getZstdinctor() != null)
            {
                context.getResponseObject().addHeader("Accept-Encoding", "zstd");
            }
            return null;
        }
        catch (IOException e)
        {
            throw new FcsException(e);
        }
    }

    /**
     * 
     * @param context
     * @return
     * @throws FcsException
     */
    static JobReceipt<RequestResponse> keyReload(FcsContext context)
            throws FcsException
    {
        try
        {
            // Forces a reload of the key cache before confirming in the response.
            FcsSecurity.loadKeyCache(true);
            context.getResponseObject().getWriter().println("Key Reloaded.");
            return null;
        }
        catch (IOException e)
        {
            throw new FcsException(e);
        }
    }

    /**
     * 
     * @param context
     * @return
     * @throws FcsException
     */
    static JobReceipt<RequestResponse> printKey(FcsContext context)
            throws FcsException
    {
        try
        {
            // The variable defaults to false; in that case HIDDEN is written instead of the cache,
            // and the request is logged.
            String printKeyValue = "";
            // The key cache is only printed when ematrix.fcs.allow_fcs_printkey is set
            if (FcsResources.getFCSVar("ematrix.fcs.allow_fcs_printkey", false))
                printKeyValue = FcsSecurity.printKeyCache();
            else
            {
                printKeyValue = "HIDDEN";
                Logger.log(context,"printkey requested, key cache hidden");

            }
            context.getResponseObject().getWriter().println(printKeyValue);
            return null;
        }
        catch (IOException e)
        {
            throw new FcsException(e);
        }
    }
}
