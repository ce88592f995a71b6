/*
 * Hard-links or copies large files from a store out to client staging files. checkoutLFInternal
 * reads the __lffcs__step param and builds a JobTicketXLife only when the step is "checkout".
 * checkoutLF parses the __lffcs__ params into one staging FcsLFFileInfo per index, then on the
 * checkout step pairs each CheckoutData request, in ticket order, with the staging file of the
 * same index. It returns a JobReceiptContainer wrapping CRLF-separated key="value" text with
 * totals and per-file names and sizes, and also stores that text as a user param. A failure
 * returns CO_KO and unpunches the ticket, and any other step returns null.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcslargefile.client.FcsLFFileInfo;
import com.calnera.client.fcslargefile.common.FcsFSTk;
import com.calnera.client.fcslargefile.common.FcsFileMgmtUtils;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobReceiptContainer;
import com.calnera.fcs.common.JobTicketXLife;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.RequestResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CheckoutLargeFile
{
	public static JobReceipt<RequestResponse> checkoutLFInternal(FcsContext ctx, String XmlticketLocation) throws FcsException
	{
		JobReceipt<RequestResponse> response	= null;
		String	coStep	= null;
		List<FcsContext.UserParam>	uparams	= ctx.getExtraUserParams();
		for ( FcsContext.UserParam up : uparams)
		{
			String pname	= up.getName();
			if( "__lffcs__step".equals(pname) )
			{
	    		coStep	= up.getValue().replaceAll("\r\n|\r|\n","");
	    		// Unlike the later parsing loop, here the first step param found wins.
	    		break;	// done
			}
		}
		if ( "checkout".equals(coStep))
		{
			JobTicketXLife ticket	= new JobTicketXLife(XmlticketLocation, ctx);
			response	= checkoutLF(ticket, ctx);
		}
		else
		{
			// Without the checkout step, only the staging params are parsed and validated, and
			// null is returned.
			response	= checkoutLF(null, ctx);
		}
		return response;
	}

	public static JobReceipt<RequestResponse> checkoutLF(JobTicketXLife ticket, FcsContext ctx) throws FcsException
	{
		JobReceipt<RequestResponse> response	= null;
		List<FcsLFFileInfo>	flist	= new ArrayList<FcsLFFileInfo>();
		FcsFSTk fstk	= FcsFSTk.getFcsFSTk();
		StringBuffer	sbResponse	= new StringBuffer("");

		Logger.log(ctx, "CheckoutLargeFile::checkoutLF: entering");

		//
		//	gather user param values
		//
		String	coStep	= null;
		String	coType			= null;
		String	stageBaseDir	= null;
		// Zero when __lffcs__stageFileNumber is missing; a non-numeric value throws
		// NumberFormatException from parseInt.
		int		totalStageFiles	= 0;
		List<FcsContext.UserParam>	uparams	= ctx.getExtraUserParams();
		for ( FcsContext.UserParam up : uparams)
		{
			String pname	= up.getName();
			switch(pname)
			{
			case "__lffcs__step":
				coStep	= up.getValue().replaceAll("\r\n|\r|\n","");
				break;
			case "__lffcs__coType":
				coType	= up.getValue().replaceAll("\r\n|\r|\n","");
				break;
			case "__lffcs__stageBaseDir":
				stageBaseDir	= up.getValue().replaceAll("\r\n|\r|\n","");
				break;
			case "__lffcs__stageFileNumber":
				totalStageFiles	= Integer.parseInt(up.getValue().replaceAll("\r\n|\r|\n",""));
				break;
			default:	// ignore
			}
		}

	    //
		//	retrieve client staging dir and staging files names from user params
		//
		for ( int idx = 0; idx < totalStageFiles; idx++ )
		{
			String	useDir		= null;
			String	useFile		= null;
			for ( FcsContext.UserParam up : uparams)
			{
				String pname	= up.getName();
				// Names must match exactly, for example __lffcs__stageDir_3 for idx 3; a repeated
				// param keeps its last value.
				if ( ("__lffcs__stageDir_" +idx).equals(pname))	// "stageDir_nnn"
				{
					useDir	= up.getValue().replaceAll("\r\n|\r|\n","");
					continue;
				}
				if ( ("__lffcs__stageFilename_" +idx).equals(pname))	// "stageFilename_nnn"
				{
					useFile	= up.getValue().replaceAll("\r\n|\r|\n","");
					continue;
				}
			}
			if ( FcsResources.isNull(useDir))
			{
				throw new FcsException("__lffcs__stageDir_" +idx +" is empty");
			}
			if ( FcsResources.isNull(useFile))
			{
				throw new FcsException("__lffcs__stageFilename_" +idx +" is empty");
			}
			try
			{
			    // A naming-rule failure is wrapped in FcsException and ends the call before any
			    // ticket work.
			    FcsFileMgmtUtils.checkUniqueFileNamingRules(useDir, useFile);
			}
			catch(Exception e)
			{
			    throw new FcsException(e);
			}
			// Checkout uses only the staging file: the file name serves as the physical name, and
			// format and logical name are null.
			FcsLFFileInfo	info	= new FcsLFFileInfo(useFile, null, null, new File(useDir, useFile));
			flist.add(info);
		}

		if ( "checkout".equals(coStep))
		{
			try
			{
			    Logger.log(ctx, "CheckoutLargeFile::checkoutLF: entering checkout step");
				List<CheckoutData>  	lcdata	= ticket.getRequests(CheckoutData.class);
				int					flno	= 0;	// client staging file number

				// The two header lines come from the ticket totals and are written before any file
				// is processed.
				sbResponse.append("totalfilecount" +  "=\"" + ticket.getFileCount() + "\"" + "\r\n");
				sbResponse.append("totaltransferbytes" + "=\"" + ticket.getTotalTransferBytes() + "\"" + "\r\n");
				for (CheckoutData cdata : lcdata)
				{
					String					fileName		= cdata.getFileName();
					long				fileSize		= cdata.getFileSize();
					String                  locationName	= cdata.getLocationName();
					Location                location		= ctx.getLocation(locationName);
					String                  locationDir     = location.getPath();
					String					fcsFilename		= cdata.getHashName();
	                if ( null != location.getFilter() )
	                {
	                    throw new FcsException("CheckoutLargeFile::checkoutLF: filter in use on store/location: " + locationName);
	                }
					// stageBaseDir starts (or starts with) locationDir --> manage user error without wreaking havoc
					if ( locationDir.startsWith(stageBaseDir) || stageBaseDir.startsWith(locationDir))
					{
						// This is the same string-prefix test as in checkin: the store path and
						// stageBaseDir may not be prefixes of one another.
						throw new FcsException(
								"CheckoutLargeFile::checkoutLF: invalid user param "
									+"stageBaseDir"
									+", directory " + stageBaseDir + " is invalid");
					}
					// flno is incremented only at the end of the loop, so request n uses staging
					// file n and also labels filename_n and filesize_n.
					FcsLFFileInfo         info    	= flist.get(flno);
					checkStagingFile(info.getStagingFile(), stageBaseDir);
					File                  destFileF	= info.getStagingFile();
					File                srcFileF   	= new File(locationDir, fcsFilename);	// synthetize from location base dir and fcsFilename
					boolean	copy			= true;
		            Logger.log(ctx, "CheckoutLargeFile::checkoutLF: CHECKOUTTYPE: " + coType);
					if ("link".equals(coType))
					{
						// copy becomes false only when deleting the old staging file, linking and
						// granting read access on the store file all succeed; any exception leaves
						// it true, so the copy below runs.
						try
						{
							if ( destFileF.exists())
							{
								destFileF.delete();
							}
							fstk.createLink(srcFileF, destFileF);
							Logger.log(ctx, "CheckoutLargeFile::checkoutLF: createLink done: source: " + srcFileF + " -- hardlink: " + destFileF);
							fstk.allowRead(srcFileF.getPath());
							Logger.log(ctx, "CheckoutLargeFile::checkoutLF: allowRead done: " + srcFileF);
							copy	= false;	// OK hardlink works, no hardcopy
						}
						catch(Exception e)	// fallback to copy
						{
							Logger.log("CheckoutLargeFile::checkoutLF: Fail to hardlink : "+ e.toString() + ", Fallback to copy");
						}
					}
					if ( copy )			// default: copy
					{
						fstk.copyFile(srcFileF, destFileF, false);
						Logger.log(ctx, "CheckoutLargeFile::checkoutLF: copyFile done: source: " + srcFileF + " -- target: " + destFileF);
						// The staging file is made writable only after a copy; a successful hard
						// link skips this step.
						fstk.setWritable(destFileF.getPath());
						Logger.log(ctx, "CheckoutLargeFile::checkoutLF: changeMod setWritable done: " + destFileF);
					}
					// For example, a first request with name a.txt and size 10 adds
					// filename_0="a.txt" and filesize_0="10", each ended by CRLF.
					sbResponse.append("filename_" +flno +"=\"" + fileName + "\"" + "\r\n");
					sbResponse.append("filesize_" +flno +"=\"" + fileSize + "\"" + "\r\n");
					Logger.log(ctx, "CheckedoutLF: " + cdata.getFileName() + ", " + cdata.getHashName());
					flno++;
				}
        		response	= new JobReceiptContainer<RequestResponse>(sbResponse.toString());
            // The same text is also kept on the context under the __lffcs__SENDTICKET_RESPONSE
            // user param.
            ctx.addUserParam("__lffcs__SENDTICKET_RESPONSE", sbResponse.toString());
			}
			catch( Exception e)
			{
				// prepare proper response reflecting checkout error
				Logger.log(ctx, "CheckoutLargeFile::checkoutLF: ", e);
	            // Everything written so far is discarded and replaced by the single CO_KO marker.
	            sbResponse	= new StringBuffer("");
	            sbResponse.append("CO_KO");
				response	= new JobReceiptContainer<RequestResponse>(sbResponse.toString());
				// unpunch the ticket
				ticket.unPunch();
			}
		}
		Logger.log(ctx, "CheckoutLargeFile::checkoutLF: exiting checkout step");
		Logger.log(ctx, "CheckoutLargeFile::checkoutLF: exiting");
		return response;
	}

	private static void checkStagingFile(File stagingFile, String stageBaseDir) throws IOException
	{
		String base = new File(stageBaseDir).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if ( !stagingFile.getCanonicalPath().startsWith(prefix) )
		{
			throw new FcsException("checkoutLF: staging file " + stagingFile + " is not under stageBaseDir " + stageBaseDir);
		}
	}
}
