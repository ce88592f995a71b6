/*
 * Checks large files into a store from a client staging area. checkinLFInternal reads the
 * __lffcs__step user param and builds a JobTicketXLife from the ticket XML only when the step is
 * "checkin". checkinLF parses the other __lffcs__ params into one FcsLFFileInfo per staging file
 * and validates each one. On the checkin step it pairs the ticket's CheckinData requests with
 * those staging files in order, and hard-links or copies each file into its location under a
 * generated hash name. Success yields a JobReceipt of CheckinResponse entries; a failure during
 * transfer yields a CK_KO container and unpunches the ticket, and any other step returns null.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcslargefile.client.FcsLFFileInfo;
import com.calnera.client.fcslargefile.common.FcsFSTk;
import com.calnera.client.fcslargefile.common.FcsFileMgmtUtils;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckinLargeFile
{
	public static JobReceipt<RequestResponse> checkinLFInternal(FcsContext ctx, String XmlticketLocation) throws FcsException
	{
		String	ciStep	= null;
		List<FcsContext.UserParam>	uparams	= ctx.getExtraUserParams();
		// The loop does not stop at a match, so if the step param appears more than once, the last
		// value wins.
		for ( FcsContext.UserParam up : uparams)
		{
			String pname	= up.getName();
			if( "__lffcs__step".equals(pname) )
			{
				ciStep	= up.getValue().replaceAll("\r\n|\r|\n","");
			}
		}
		// Any other step value, including a missing one, passes a null ticket, so checkinLF only
		// parses and validates the staging params and returns null.
		if ( "checkin".equals(ciStep))
		{

			JobTicketXLife ticket	= new JobTicketXLife(XmlticketLocation, ctx);
			return checkinLF(ticket, ctx);
		}
		else
		{
			return checkinLF(null, ctx);
		}
	}

	public static JobReceipt<RequestResponse> checkinLF(JobTicketXLife ticket, FcsContext ctx) throws FcsException
	{
		JobReceipt<RequestResponse> response	= null;
		FcsFSTk fstk	= FcsFSTk.getFcsFSTk();
		List<FcsLFFileInfo>	flist	= new ArrayList<FcsLFFileInfo>();
		StringBuffer	sbResponse = new StringBuffer("");

		Logger.log(ctx, "CheckinLargeFile::checkinLF: entering");
		// The script path is passed to takeOwnership below; an unset or empty value is only logged
		// here, not rejected.
		String	chownscript	= FcsResources.get("ematrix.fcs.chown_script", null);
		if ( null == chownscript || chownscript.length() == 0)
		{
			Logger.log(ctx, "CheckinLargeFile::checkinLF: chown script not set");
		}
		else
		{
			Logger.log(ctx, "CheckinLargeFile::checkinLF: chown script: " + chownscript);
		}

		//
		//	gather user param values
		//
		String	ciStep	= null;
		String	ciType			= null;
		String	stageBaseDir	= null;
		// Stays 0 when __lffcs__stageFileNumber is absent, so no staging files are collected; a
		// non-numeric value makes parseInt throw NumberFormatException out of this method.
		int		totalStageFiles	= 0;
		List<FcsContext.UserParam>	uparams	= ctx.getExtraUserParams();
		// CR and LF characters are removed from each value before use, and a repeated param keeps
		// its last value.
		for ( FcsContext.UserParam up : uparams)
		{
			String pname	= up.getName();
			switch(pname)
			{
			case "__lffcs__step":
				ciStep	= up.getValue().replaceAll("\r\n|\r|\n","");
				break;
			case "__lffcs__ciType":
				ciType	= up.getValue().replaceAll("\r\n|\r|\n","");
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
			String	usePhFile	= null;
			String	uffmat		= null;
			String	useUniqueLogicalName	= null;
			for ( FcsContext.UserParam up : uparams)
			{
				String pname	= up.getName();
				// Only prefixed names that end in the current index are kept. For idx 1, a name
				// like __lffcs__stageDir_11 also passes this test, but stripping one digit leaves
				// stageDir_1, which matches no case and is ignored.
				if ( !pname.startsWith("__lffcs__") || !pname.endsWith(Integer.toString(idx)) )
				{
					continue;
				}
				// For __lffcs__stageDir_12 at idx 12, this removes the 9-character prefix and the
				// trailing "12", leaving stageDir_.
				String myName	= pname.substring("__lffcs__".length(), pname.length() - Integer.toString(idx).length());	// strip the counter value
				// param names look like __lffcs__<name>_<idx>
				switch(myName)
				{
				case "stageDir_":
					useDir	= up.getValue().replaceAll("\r\n|\r|\n","");
					break;
				case "stageFilename_":
					useFile	= up.getValue().replaceAll("\r\n|\r|\n","");
					break;
				case "stageOriginalFilename_":
					usePhFile	= up.getValue().replaceAll("\r\n|\r|\n","");
					break;
				case "stageFileFormat_":
					uffmat	= up.getValue().replaceAll("\r\n|\r|\n","");
					break;
				case "logicalFilename_":
					useUniqueLogicalName	= up.getValue().replaceAll("\r\n|\r|\n","");
					break;
				default:	// ignoring
				}
			}
			// Directory and file name are required for every index from 0 to totalStageFiles - 1;
			// the original name, format and logical name may stay null.
			if ( FcsResources.isNull(useDir))
			{
				throw new FcsException("__lffcs__stageDir_" + idx +" is empty");
			}
			if ( FcsResources.isNull(useFile))
			{
				throw new FcsException("__lffcs__stageFilename_" + idx +" is empty");
			}
			try
			{
			    // Any exception from the naming check is wrapped, so it ends the whole call before
			    // the ticket is processed.
			    FcsFileMgmtUtils.checkUniqueFileNamingRules(useDir, useFile);
			}
			catch(Exception e)
			{
			    throw new FcsException(e);
			}
			FcsLFFileInfo	info	= new FcsLFFileInfo(usePhFile, uffmat, useUniqueLogicalName, new File(useDir, useFile));
			flist.add(info);
		}

		if ( "checkin".equals(ciStep))
		{
			try
			{
				Logger.log(ctx, "CheckinLargeFile::checkinLF: entering checkin step");
				// Runs before anything is transferred; an exception here goes to the catch below
				// and produces CK_KO.
				userparamcheck(ciStep, stageBaseDir);
				//	link or copy files from client staging dir to targets, creating response as we go
				List<CheckinData>   lcdata	= ticket.getRequests(CheckinData.class);
				CheckinResponse     cres 	= null;
				response    = new JobReceipt<RequestResponse>(ticket, ctx);
				// Holds the requests that already carry a file name, keyed by format and name, so
				// the check after the loop can require naming to be all-or-nothing.
				Map<String, CheckinData>	hcdata	= new HashMap<String, CheckinData>();
				// The n-th CheckinData in ticket order uses the n-th staging file. If the ticket
				// has more requests than staging files, flist.get throws and the catch below
				// returns CK_KO.
				int					flno	= 0;
				for (CheckinData cdata : lcdata)
				{
					String                      fileName        = cdata.getFileName();
					String                      fileFormat      = cdata.getAdditionalValue("format");
					String                      locationName	= cdata.getLocationName();
					Location                    location        = ctx.getLocation(locationName);
					String                      locationDir     = location.getPath();
                            // A location with a filter is refused, and the exception ends the
                            // whole checkin with CK_KO.
                            if ( null != location.getFilter() )
                            {
                                throw new FcsException("CheckinLargeFile::checkinLF: filter in use on store/location: " + locationName);
                            }
					Protocol proto  = Protocol.getProtocol(ctx, location);
					String          destFile    = proto.generateHashName();
					if ( File.separator.equals("\\") )
					{
					    // replace all '/' with '\\' in case destFile is formatted like a unix path
					    destFile    = destFile.replaceAll("/", "\\\\");
					}
					// stageBaseDir starts (or starts with) locationDir --> manage user error without wreaking havoc
					if ( locationDir.startsWith(stageBaseDir) || stageBaseDir.startsWith(locationDir))
					{
						// The test is a plain string prefix in either direction: a location of
						// /data/store with stageBaseDir /data is rejected, and so is stageBaseDir
						// /data/store/tmp.
						throw new FcsException(
								"CheckinLargeFile::checkinLF: invalid user param "
									+"stageBaseDir"
									+", directory " + stageBaseDir + " is invalid");
					}
					FcsLFFileInfo             info    		= flist.get(flno++);
					// Rejects a staging file whose path does not resolve to a place under
					// stageBaseDir.
					checkStagingFile(info.getStagingFile(), stageBaseDir);
					File                destFileF       	= new File(locationDir, destFile);
					// Creates the intermediate directories of the hash name inside the location
					// before the link or copy.
					destFileF.getParentFile().mkdirs();
					// A request without a file name takes the logical name supplied for its
					// staging file; only named requests enter hcdata.
					if ( FcsResources.isNull(fileName) )
					{
						fileName	= info.getLogicalFileName();
					}
					else
					{
						hcdata.put(fileFormat + "::" + fileName, cdata);
					}
					// The format likewise falls back to the staging file's format; after this
					// point the value is used only in the log line below.
					if ( FcsResources.isNull(fileFormat))
					{
						fileFormat	= info.getFileFormat();
					}
	                File	srcFileF	= info.getStagingFile();
		            Logger.log(ctx, "CheckinLargeFile::checkinLF: CHECKINTYPE: " + ciType);
					if ("link".equals(ciType))
					{
					    try
					    {
					        // Ownership is taken before linking and an existing target is deleted
					        // first; any exception in these steps falls back to a plain copy from
					        // the staging file.
					        fstk.takeOwnership(srcFileF.getPath(), chownscript);
						    Logger.log(ctx, "CheckinLargeFile::checkinLF: takeOwnership and chmod done on file: " + srcFileF);
					    	if ( destFileF.exists())
					    	{
						    	destFileF.delete();
					    	}
					        fstk.createLink(srcFileF, destFileF);
						    Logger.log(ctx, "CheckinLargeFile::checkinLF: createLink done: source: " + srcFileF + " -- hardlink: " + destFileF);
					    }
					    catch(Exception e)	// fallback to copy
					    {
						    Logger.log(ctx, "CheckinLargeFile::checkinLF: Exception: " + e.getMessage());
			                fstk.copyFile(srcFileF, destFileF, false);
						    Logger.log(ctx, "CheckinLargeFile::checkinLF: copyFile done: source: " + srcFileF + " -- target: " + destFileF);
					    }
					}
					else	// default: copy
					{
						// In copy mode, ownership is taken only when the staging file exists but
						// cannot be read by this process.
						if ( srcFileF.exists() && !srcFileF.canRead() )
						{
					        fstk.takeOwnership(srcFileF.getPath(), chownscript);
						    Logger.log(ctx, "CheckinLargeFile::checkinLF: takeOwnership and chmod done on file: " + srcFileF);
						}
						else
						{
						    Logger.log(ctx, "CheckinLargeFile::checkinLF: canRead: " + srcFileF);
						}
		                fstk.copyFile(srcFileF, destFileF, false);
					    Logger.log(ctx, "CheckinLargeFile::checkinLF: copyFile done: source: " + srcFileF + " -- target: " + destFileF);
					}
		            // The response records the relative hash name, the chosen file name and the
		            // size of the file now in the store.
		            cres 	= new CheckinResponse(cdata, destFile, fileName, destFileF.length(), "", "", false);
					response.addResponse(cres);
					Logger.log(ctx, "CheckedinLF: " + fileName + ", " + fileFormat);
				}
				// This check runs after every file has been placed. Three requests of which two
				// carry names give a map size of 2 against 3, so the checkin fails with CK_KO. Two
				// named requests with the same format and name share one key and also fail this
				// test.
				if ( 0 != hcdata.size())
				{
					if (hcdata.size() != lcdata.size())
					{
						throw new FcsException("The ticket contains some CheckinElement with filename set, but the list is not complete");
					}
					hcdata	= null;
				}
			}
			catch( Exception e)
			{
				// prepare proper response reflecting checkin error
				Logger.log(e);
            // Any exception from staging, ticket or file work replaces the receipt with a bare
            // CK_KO container.
            sbResponse	= new StringBuffer("");
            sbResponse.append("CK_KO");
            response	= new JobReceiptContainer<RequestResponse>(sbResponse.toString());
				// unpunch the ticket
				ticket.unPunch();
			}
		}
		return response;
	}

    private static void checkStagingFile(File stagingFile, String stageBaseDir) throws IOException
    {
        // Both paths are made canonical, so . and .. segments are resolved before the comparison.
        // The trailing separator stops a base of /stage from accepting /stage2/file.
        String base = new File(stageBaseDir).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if ( !stagingFile.getCanonicalPath().startsWith(prefix) )
        {
            throw new FcsException("checkinLF: staging file " + stagingFile + " is not under stageBaseDir " + stageBaseDir);
        }
    }

    /**
     * Checks the step and the base directory before any transfer; each failure throws
     * FcsException, which the caller's catch turns into CK_KO.
     */
    private static void userparamcheck(String ciStep, String stageBaseDir) throws FcsException
    {
        if ( null == ciStep || 0 == ciStep.length())
        {
            throw new FcsException("checkinLF: invalid user param ciStep: " + ciStep);
        }
        if ( null == stageBaseDir || 0 == stageBaseDir.length())
        {
            throw new FcsException("checkinLF: invalid user param stageBaseDir: " + stageBaseDir);
        }
        File isDirectory = new File(stageBaseDir);
        if (!isDirectory.exists())
        {
        	throw new FcsException("checkinLF: invalid user param stageBaseDir, directory " + stageBaseDir + " doesn't exist.");
        }
    }
}
