package com.calnera.fcs.fcs;

import com.calnera.client.fcslargefile.client.FcsLFFileInfo;
import com.calnera.client.fcslargefile.common.FcsClientUniqueFile;
import com.calnera.client.fcslargefile.common.FcsFSTk;
import com.calnera.client.fcslargefile.common.FcsUnixFSTk;
import com.calnera.client.fcslargefile.common.FcsWinFSTk;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.InternalDispatche;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.JobTicketXLife;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import matrix.util.StringUtils;

// Supports check-in of large files.
//
// This class implements as Dispatche and an InternalDispatche. The advantage
// of being both is that it can be directly called by external clients or even
// from inside another command.


public class CheckinLargeFile implements Dispatche, InternalDispatche{

	@Override
	public JobReceipt doIt(FcsServlet servlet, String jobGroup,
							FcsContext fcsContext, HttpServletRequest request, HttpServletResponse response)
							throws FcsException {

		JobTicketXLife ticketXLife = null;
		JobReceipt jobReceipt = null;
		String ticketStr = null;
		String ciStep = null;
		ArrayList userParamList = null;

		// Lets grab all the params coming the check-in request and stash them into
        // the FcsContext object. FcsContext is a wrapper to lots of important stuff,
        // but the ones we are interested in are the list of additional params.
        // Note that we're just sticking everything local onto the FcsContext. We
        // could be very selective here and look for the appropriate string; since
        // this is a known command and its special. But lets gobble up everything;
        // if someone adds another arg in the future we won't have to change our
        // code.
        for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			String next = (String) e.nextElement();

			// avoid the already used variables
			if (next.startsWith("__fcs__"))
				continue;

			// obtain all the values (for a param, we support multiple
			// values)
			String[] values = request.getParameterValues(next);
			for (int i = 0; i < values.length; i++) {
				fcsContext.addUserParam(next, values[i]);
			}
        }

        // Ok, lets grab an iterator over the user parms and look for the
        // `ciStep' tag. This is a string that tells us what type of check-in
        // protocol the caller wants. This variable is sort of optional. In
        // some cases it doesn't make sense to have one (e.g. the simple use
        // case). If its empty, we just run the request through as though it
        // was a simple use case.

        userParamList = fcsContext.getExtraUserParams();
		if ( userParamList == null ) {
			throw new FcsException( "checkinLargeFile.doIt: empty userParamList." );
		}

		// check ticket variable
		ticketStr = FcsServlet.getParam( request , "jobTicket", null );
		if ( ticketStr == null || ticketStr.length() <= 0 ) {
			throw new FcsException( "checkinLargeFile.doIt: empty ticketStr." );
		}

		// look at the user parms we got for this request and extract just the
        // ciStep command. Remove EOLs.
        for (int i = 0; i < userParamList.size(); i++) {
			FcsContext.UserParam param = (FcsContext.UserParam) userParamList.get(i);
			if ("__lffcs__step".equals(param.getName())) {
				ciStep = StringUtils.replaceAll( param.getValue(),
												 "\r\n|\r|\n",
												 "" );
			}
        }

        if ( "checkin".equals( ciStep ) )
        {
           ticketXLife = new JobTicketXLife( ticketStr, fcsContext );
           jobReceipt = ticketXLife.doIt( this, servlet, jobGroup,
                                               fcsContext, request, response );
        }
        else
        {
           // Call our internalDoIt that is public to other FCS classes.
           // We call it directly without running it through JobTicketXLife.
           jobReceipt = internalDoIt( null, servlet, jobGroup, fcsContext, request, response );
        }

        return jobReceipt;
   }

   @Override
   public JobReceipt internalDoIt(JobTicket jobTicket, FcsServlet servlet, String jobGroup,
                                FcsContext fcsContext, HttpServletRequest request, HttpServletResponse response)
           						throws FcsException {

      // Call out to this classes primary static implementation of the spec.
      return checkinLF( jobTicket, fcsContext, request, response );
   }

   public static JobReceipt checkinLFInternal( FcsContext fcsContext,
                                               String ticketStr )
          							throws FcsException {

      JobTicketXLife ticketXLife = null;
      String ciStep = null;
      JobReceipt jobReceipt = null;
	  ArrayList userParamList = null;

      // Look for the ciStep command.
      userParamList = fcsContext.getExtraUserParams();

      for (int i = 0; i < userParamList.size(); i++) {
		 FcsContext.UserParam param = (FcsContext.UserParam) userParamList.get(i);
		 if ("__lffcs__step".equals(param.getName())) {
			ciStep = StringUtils.replaceAll( param.getValue(),
											 "\r\n|\r|\n",
											 "" );
		 }
	  }

      if ( "checkin".equals( ciStep ) )
      {
         ticketXLife = new JobTicketXLife( ticketStr, fcsContext );
         jobReceipt = checkinLF( ticketXLife, fcsContext, null, null );
      }
      else
      {
         // Run checkinLF directly, without a ticket.
         jobReceipt = checkinLF( null, fcsContext, null, null );
      }

	  return jobReceipt;
   }


   public static JobReceipt checkinLF( JobTicket jobTicket,
                                       FcsContext fcsContext,
                                       HttpServletRequest request, HttpServletResponse response)
          							throws FcsException
   {
      JobReceipt jobReceipt = null;

	  ArrayList userParamList = null;

      String tstFilePrefix = null;
      String stageBaseDir = null;
      String ciStep = null;
      String enoUser = null;
      String ciType = null;

      // We need to tell the caller our errors if they haven't already been
      // delivered. We'll use this flag as a convenience to let us know when
      // those have occurred.

      boolean errorDelivered = false;

      // Tracks whether all staged files can be read.
      boolean allFilesAreAccessible = true;

      // Collects the response text sent back to the caller.
      StringBuffer oK_KO = new StringBuffer( "" );

      Logger.log( fcsContext, "CheckinLargeFile::checkinLF: entering" );

      // This is the basic logic that will drive us through the various steps.
      // Lets get all the user parms required to drive us through the command
      // steps now so we're ready. The current step will always be a required
      // parm. In some cases extra arguments are also required for a step. We
      // would check those for them below.

      // This is the file system object we'll access the checkin file with.
      FcsFSTk fSTool = null;

      if( null == fSTool )
      {
         if( File.separator.equals( "/" ) )
         {
            fSTool = new FcsUnixFSTk();
         }
         else
         {
            fSTool = new FcsWinFSTk();
         }
      }

      // We need to access the chownScript if it is defined. This is the
      // script used to take control over the file.
      String chownScript = Resources.get( "ematrix.fcs.chown_script", null );
      if( ( null != chownScript )
         && ( 0 != chownScript.length() ) )
      {
         Logger.log( fcsContext,
                     "CheckinLargeFile::checkinLF: chown script: "
                     + chownScript );
      }
      else
      {
         Logger.log( fcsContext,
                     "CheckinLargeFile::checkinLF: chown script not set" );
      }


      // Lets make sure that we got a good context.
      if ( fcsContext == null )
      {
         throw new FcsException(
               "checkinLF: invalid arg fcsContext: " + fcsContext );
      }

      // We need to grab the userParams to determine the base directory on the
      // filesystem where we will look for the staged files.
      userParamList = fcsContext.getExtraUserParams();
      if ( userParamList == null )
      {
         throw new FcsException( "checkinLF: empty userParamList." );
      }

      int stageFileNumber = 0;
      Vector fileList = new Vector();

      // Look at the user parms we got for this request and extract the step
      // and the staging settings. Remove EOLs.
      for (int i = 0; i < userParamList.size(); i++)
      {
         FcsContext.UserParam param = (FcsContext.UserParam) userParamList.get(i);
         if ("__lffcs__step".equals(param.getName()))
         {
            ciStep = StringUtils.replaceAll( param.getValue(),
                                             "\r\n|\r|\n",
                                             "" );
         }
         else if ("__lffcs__stageBaseDir".equals(param.getName()))
         {
            stageBaseDir = StringUtils.replaceAll( param.getValue(),
                                                   "\r\n|\r|\n",
                                                   "" );
         }
         else if ("__lffcs__enoUser".equals(param.getName()))
         {
            enoUser = StringUtils.replaceAll( param.getValue(),
                                              "\r\n|\r|\n",
                                              "" );
         }
         else if ("__lffcs__ciType".equals(param.getName()))
         {
            ciType = StringUtils.replaceAll( param.getValue(),
                                             "\r\n|\r|\n",
                                             "" );
         }
         else if ("__lffcs__tstFileprefix".equals(param.getName()))
         {
            tstFilePrefix = StringUtils.replaceAll( param.getValue(),
                                                    "\r\n|\r|\n",
                                                    "" );
         }
         else if ("__lffcs__stageFileNumber".equals(param.getName()))
         {
            stageFileNumber = Integer.parseInt(
                  StringUtils.replaceAll( param.getValue(),
                                          "\r\n|\r|\n",
                                          "" ) );
         }
      }

      // get all the stage file
      for( int x = 0; x < stageFileNumber; x++ )
      {
         String stageDir = null;
         String stageFname = null;
         String oriFname = null;
         String fileFormat = null;
         String newFname = null;

         for (int i = 0; i < userParamList.size(); i++)
         {
            FcsContext.UserParam param = (FcsContext.UserParam) userParamList.get(i);
            if ( ("__lffcs__stageDir_" + x).equals(param.getName()))
            {
               stageDir = StringUtils.replaceAll( param.getValue(),
                                                  "\r\n|\r|\n",
                                                  "" );
            }
            else if ( ("__lffcs__stageFilename_" + x).equals(param.getName()))
            {
               stageFname = StringUtils.replaceAll( param.getValue(),
                                                    "\r\n|\r|\n",
                                                    "" );
            }
            else if ( ("__lffcs__stageOriginalFilename_" + x).equals(param.getName()))
            {
               oriFname = StringUtils.replaceAll( param.getValue(),
                                            "\r\n|\r|\n",
                                            "" );
            }
            else if ( ("__lffcs__stageFileFormat_" + x).equals(param.getName()))
            {
               fileFormat = StringUtils.replaceAll( param.getValue(),
                                                "\r\n|\r|\n",
                                                "" );
            }
            else if ( ("__lffcs__logicalFilename_" + x).equals(param.getName()))
            {
               newFname = StringUtils.replaceAll( param.getValue(),
                                                  "\r\n|\r|\n",
                                                  "" );
            }
            else if ( ("__lffcs__logicalFileFormat_" + x).equals(param.getName()))
            {
               // The logical file format is read but not used.
               StringUtils.replaceAll( param.getValue(),
                                       "\r\n|\r|\n",
                                       "" );
            }
         }

        if( false == (
                      (Resources.isNull( stageDir ))
                      || (Resources.isNull( stageFname )) ) )
         {
            FcsLFFileInfo lFFileInfo = new FcsLFFileInfo(
                                             oriFname, fileFormat, newFname);

            // Define the client file as a property of the LFFile.
            FcsClientUniqueFile cufile = new FcsClientUniqueFile( stageBaseDir );
            try
            {
               cufile.setAll( stageDir + File.separator + stageFname );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }

            // We need to define the client file that we will be checking-into
            // the file store.
            lFFileInfo.setUniqueFile( cufile );

            fileList.addElement( lFFileInfo );
         }
      }

      // The step is required.
      if ( ciStep == null
           || 0 == ciStep.length() )
      {
         throw new FcsException( "checkinLF: invalid user param ciStep: " + ciStep );
      }

      // The prefix names the test file that is checked during preCheckin.
      if ( tstFilePrefix == null
           || 0 == tstFilePrefix.length() )
      {
         throw new FcsException( "checkinLF: invalid user param tstFilePrefix: "
                                 + tstFilePrefix );
      }

      // Lets get some value for stageBaseDir, if not an error.
      if ( stageBaseDir == null
           || 0 == stageBaseDir.length() )
      {
         throw new FcsException( "checkinLF: invalid user param stageBaseDir: "
                                 + stageBaseDir );
      }

      // Lets make sure that the stageBaseDir is valid.
      File baseDirFile = new File( stageBaseDir );

      if ( false == baseDirFile.exists() )
      {
         throw new FcsException( "checkinLF: invalid user param stageBaseDir,"
                                 + " directory " + stageBaseDir
                                 + " doesn't exist." );
      }

      // Check for the enoUser.
      if ( enoUser == null
           || 0 == enoUser.length() )
      {
         throw new FcsException( "checkinLF: invalid user param enoUser: "
                                 + enoUser );
      }

      ////////////////////////////////////////////////////////////////////////
      //
      // Note:
      //       If we make it here, we've got all the basic stuff dealt with.
      //       Now lets do the dirty work of processing the command. The
      //       preCheckin step checks the test file of every stage file and
      //       reports whether the stage files themselves are readable.
      //
      ////////////////////////////////////////////////////////////////////////

      if ( "preCheckin".equals( ciStep ) )
      {
         // Now we'll iterate through the entire space checking the test
         // files and the readability of the associated files.

         try
         {
            for( int x = 0; x < stageFileNumber; x++ )
            {
               FcsLFFileInfo lFFileInfo = ( FcsLFFileInfo )
                                              fileList.elementAt( x );

               // Lets build the name of the test file.
               String rPath = lFFileInfo.getUniqueFile().getFullPath()
                              + File.separator
                              + tstFilePrefix
                              + lFFileInfo.getUniqueFile().getFileName();

               File filePtr = new File( rPath );

               // The test file must exist and be readable.
               if ( false == filePtr.exists() )
               {
                  throw new FcsException( "checkinLF: precheckin: fail to find test file: "
                                          + rPath );
               }
               if ( false == filePtr.canRead() )
               {
                  throw new FcsException( "checkinLF: precheckin: fail to read test file: "
                                          + rPath );
               }

               // Now lets check the full path of the LFile to see if it is
               // defined and readable.
               String fpath = lFFileInfo.getUniqueFile().getFullPathWithFile();
               filePtr = new File( fpath );

               if( false == filePtr.exists() )
               {
                  // The client file is not accessible.
                  allFilesAreAccessible = false;
               }
               else if ( false == filePtr.canRead() )
               {
                  // The client file is not accessible.
                  allFilesAreAccessible = false;
               }


               // Now lets validate that the file really exists. Its possible that the
               // file exists but is unaccessible. If so this will throw an
               // exception.
               FileInputStream testStream = null;

               try
               {
                  testStream = new FileInputStream( fpath );

                  // If we made it to here, the file could be opened and so
                  // exists and is readable like we said.
               }
               catch ( Throwable ex1 )
               {
                  // Any problem opening the stream means the client file is bad.
                  allFilesAreAccessible = false;
               }
               finally
               {
                  if ( null != testStream )
                  {
                     testStream.close();
                  }
               }
            }

            // If we can get here, every test file was found. So lets report
            // back whether the stage files are readable as well.

            if( allFilesAreAccessible )
            {
               oK_KO.append( "PCK_OK_LR" );
            }
            else
            {
               oK_KO.append( "PCK_OK_LNR" );
            }
         }
         catch ( Exception ex )
         {
            oK_KO.append( "PCK_KO" );
            errorDelivered = true;
         }
         finally
         {
            // Now lets define this final bit of status in the event that we
            // haven't been able to report it during some error processing.
            try
            {
               if ( null == jobReceipt )
               {
                  if( null != response )
                  {
                     response.getWriter().println( oK_KO.toString() );
                  }
                  fcsContext.addUserParam("__lffcs__SENDTICKET_RESPONSE", oK_KO.toString());
               }
            }
            catch ( Exception ex )
            {
               throw new FcsException(
                     "checkinLF: Exception when writting response: "
                     + ex.getMessage() );
            }
         }
      }

      ////////////////////////////////////////////////////////////////////////
      //
      // Run the actual checkin step.
      //
      ////////////////////////////////////////////////////////////////////////

      long checkinLength = 0;

      if ( "checkin".equals( ciStep ) )
      {
         Logger.log( fcsContext,
                     "CheckinLargeFile::checkinLF: entering checkin step" );

         // Collect the checkin requests from the ticket.
         List checkinElements = jobTicket.getRequests( CheckinData.class );

         // We setup a job receipt so we have a formal response to a successful
         // completion of a checkinLF operation.
         jobReceipt = new JobReceipt( jobTicket, fcsContext );

         HashMap fileMap = new HashMap();

         // Keep track of our current element in the enumeration. Valid across
         // all loops.
         int fileCount = 0;

         // Each checkin element is matched with the staged file in the same
         // position.

         for ( Iterator i = checkinElements.iterator(); i.hasNext(); fileCount++)
         {
            // The store the file is being checkedin to. This is the name of the
            // location.
            CheckinData data = (CheckinData) i.next();
            String fName = data.getFileName();
            String fFormat = data.getFormat();
            String locName = data.getLocationName();
            Location locPtr = new Location( fcsContext, locName, false );
            String location = locPtr.getPath();
            String comment = data.getComment();

            // Before we go manipulating everything, lets check that we haven't
            // got a filter setup for this location. We don't do that.
            if ( locPtr.getFilter() != null )
            {
               String errStr = "CheckinLargeFile::checkinLF: invalid usage: "
               				  +"filter in use on store/location: "
                               + locName;
               throw new FcsException( errStr );
            }

            // Ask the location's protocol for the physical file name.
            String physicalFName = Protocol.getProtocol(fcsContext, locPtr).create( fName );

            if ( File.separator.equals( "\\" ) )
            {
               physicalFName = StringUtils.replaceAll( physicalFName, "/", "\\\\" );
            }

            // The stage directory must not overlap the store location.
            if ( location.startsWith( stageBaseDir )
                 || stageBaseDir.startsWith( location ) )
            {
               String msg = "CheckinLargeFile::checkinLF: invalid user param stageBaseDir,"
                       + " directory " + stageBaseDir
                       + " is invalid";
               throw new FcsException( msg );
            }

            // So now client file to the store area. First step is to pull the
            // the client file names from the LFFileInfo in the same position
            // as we are in. The order should be same.
            FcsLFFileInfo lFFileInfo = ( FcsLFFileInfo )
                                      fileList.elementAt( fileCount );

            String fileFullPath =
                     lFFileInfo.getUniqueFile().getFullPathWithFile();

            // So now we will construct the full path to where the file goes
            // in the store.
            String oPath = location + File.separator + physicalFName;

            // Elements without a filename take the logical name of the staged
            // file; named elements are remembered for the completeness check.
            if ( Resources.isNull( fName ) )
            {
               fName = lFFileInfo.getLogicalFileName();
            }
            else
            {
               fileMap.put( fFormat + "::" + fName, data );
            }

            if ( Resources.isNull( fFormat ) )
            {
               fFormat = lFFileInfo.getFileFormat();
            }

            // Now lets actually release the file applying the operations
            // appropriate to the check-in mode that was selected. We simply
            // log and try to move on if there was a problem with any operation.

            try
            {
               Logger.log( fcsContext, "CheckinLargeFile::checkinLF: CHECKINTYPE: " + ciType );

               // The staged file must lie inside the stage base directory.
               String baseCanonPath = new File( stageBaseDir ).getCanonicalPath();
               String fileCanonPath = new File( fileFullPath ).getCanonicalPath();
               if ( ! fileCanonPath.startsWith( baseCanonPath + File.separator ) )
               {
                  throw new FcsException( "CheckinLargeFile::checkinLF: staged file "
                                          + fileFullPath + " is outside stageBaseDir "
                                          + stageBaseDir );
               }

               // Setup the appropriate permissions to the file. This can
               // be a very expensive thing for a site. But if you hope to
               // have the contents of files be protected in some way, then
               // consider this essential.

               try
               {
                  if ( ! "link".equals( ciType ) )
                  {
                     File fileInstance = new File( fileFullPath );
                     if ( ( fileInstance.exists() )
                          && ( ! fileInstance.canRead() ) )
                     {
                        // First step is to take control over it.
                        ((FcsFSTk)fSTool).takeOwnership(fileFullPath,
                                              chownScript);

                        Logger.log( fcsContext, "CheckinLargeFile::checkinLF: "
                                    + "takeOwnership done on file: "
                                    + fileFullPath );

                        // Next lets change the mode massively.
                        if( File.separator.equals("/") )
                        {
                           ((FcsFSTk)fSTool).changeMod(
                                 12,
                                 fileFullPath );

                           Logger.log( fcsContext,
                                       "CheckinLargeFile::checkinLF: "
                                       + "changeMod PERM_RWX_USER_R_ALL"
                                          + " done on file: "
                                       + fileFullPath );
                        }
                        else
                        {
                           ((FcsFSTk)fSTool).changeMod(
                                              2,
                                              fileFullPath );
                           ((FcsFSTk)fSTool).changeMod(
                                              14,
                                              fileFullPath );
                           ((FcsFSTk)fSTool).changeMod(
                                              2,
                                              fileFullPath );
                           Logger.log( fcsContext,
                                       "CheckinLargeFile::checkinLF: "
                                       + "changeMod PERM_GRANT_R_D_WA_ALL"
                                       + " done on file: " + fileFullPath );
                        }

                     }
                     else
                     {
                        Logger.log( fcsContext,
                                    "CheckinLargeFile::checkinLF: "
                                    + "canRead: " + fileFullPath );
                     }
                  }
               }
               catch ( Throwable t )
               {
                  Logger.log( fcsContext,
                              "CheckinLargeFile::checkinLF: Throwable: "
                              + t.getMessage() );
                  t.printStackTrace();
                  throw new FcsException( "CheckinLargeFile::checkinLF: "
                                          + t.getMessage() );
               }
               // Now lets see what operation is next appropriate at this
               // location and on this platform. We only need to know if
               // this is link mode.
               if ( "link".equals( ciType ) )
               {
                  // Link mode means we hard link the staged file into the
                  // locations area.

                  try
                  {
                     // First step is to take control over it.
                     ((FcsFSTk)fSTool).takeOwnership(fileFullPath,
                                           chownScript);

                     Logger.log( fcsContext, "CheckinLargeFile::checkinLF: takeOwnership done on file: " + fileFullPath );

                     // Next lets change the mode massively.
                     if( File.separator.equals("/") )
                     {
                        ((FcsFSTk)fSTool).changeMod( 12,
                                           fileFullPath );
                        Logger.log( fcsContext, "CheckinLargeFile::checkinLF: changeMod PERM_RWX_USER_R_ALL done on file: " + fileFullPath );
                     }
                     else
                     {
                        ((FcsFSTk)fSTool).changeMod(
                                           2,
                                           fileFullPath );
                        ((FcsFSTk)fSTool).changeMod(
                                           14,
                                           fileFullPath );
                        ((FcsFSTk)fSTool).changeMod(
                                           2,
                                           fileFullPath );

                        Logger.log( fcsContext,
                                    "CheckinLargeFile::checkinLF: "
                                    + "changeMod PERM_GRANT_R_D_WA_ALL done on file: "
                                    + fileFullPath );
                     }

                     // Look first to see if there is an existing file.
                     // If there is, then nuke it.
                     File rf = new File( oPath );
                     if ( rf.exists() )
                     {
                        rf.delete();
                     }

                     // Now lets create the hard link.
                     ((FcsFSTk)fSTool).createLink( fileFullPath,
                                         oPath );

                     Logger.log( fcsContext,
                                 "CheckinLargeFile::checkinLF: createLink done:"
                                 + " source: " + fileFullPath
                                 + " -- hardlink: " + oPath );
                  }
                  catch( Exception ex )
                  {
                     // Have to assume the link failed. So lets just
                     // copy the file. This is important for systems that
                     // have the feature that our two places are not on
                     // the same mount point.

                     Logger.log( fcsContext,
                                 "CheckinLargeFile::checkinLF: Exception: "
                                 + ex.getMessage() );

                     // Lets fall back gracefully in this case.

                     ((FcsFSTk)fSTool).copyFile( fileFullPath,
                                        oPath, false );

                     Logger.log( fcsContext,
                                 "CheckinLargeFile::checkinLF: copyFile done:"
                                 + " source: " + fileFullPath
                                 + " -- target: " + oPath );
                  }

               }
               else
               {
                  // copy or move should be processed identically here.

                  ((FcsFSTk)fSTool).copyFile( fileFullPath,
                                     oPath, false );

                  Logger.log( fcsContext,
                              "CheckinLargeFile::checkinLF: copyFile done: "
                              + "source: " + fileFullPath
                              + " -- target: " + oPath );
               }
            }
            catch( Exception ex )
            {
               // Lets not throw an exception it makes the whole
               // transaction go down. Lets just report how it went!

               Logger.log( fcsContext,
                           "CheckinLargeFile::checkinLF: Exception: "
                           + ex.getMessage() );
               ex.printStackTrace();

               if( false == errorDelivered )
               {
                  oK_KO.append( "CK_KO" );
               }

               errorDelivered = true;
            }

            if ( false == errorDelivered )
            {
               File file = new File( oPath );
               checkinLength = file.length();
               jobReceipt.addResponse(
                             new CheckinResponse( data, physicalFName, fName, checkinLength, comment, fFormat ) );

               Logger.log( fcsContext, "CheckedinLF: " + fName + ", " + fFormat );
            }
            else
            {
               // A failed file voids the receipt.
               jobReceipt = null;
            }
         }
         // end of the file loop

         // Report the failure status when no receipt could be produced.
         if ( null == jobReceipt )
         {
            try
            {
               if( null != response )
               {
                  response.getWriter().println( oK_KO.toString() );
               }
               fcsContext.addUserParam("__lffcs__SENDTICKET_RESPONSE", oK_KO.toString());
            }
            catch ( Exception ex )
            {
               throw new FcsException(
                     "checkinLF: Exception when writting response: "
                     + ex.getMessage() );
            }
         }

         // Either all or none of the checkin elements must carry a filename.
         if ( fileMap.size() != 0 )
         {
            if( fileMap.size() != checkinElements.size() )
            {
               throw new FcsException( "The "
                  + "ticket contains some CheckinElement with filename set, but the list is not complete" );
            }
         }
      }

      return jobReceipt;

   } // end checkinLF

   }
