/*
 * Moves tenant directories from a source pod's storage tree to a destination pod's tree, for each
 * MoveTenantData request in a job ticket. For each request and each prefix subdirectory of its
 * location, the source path is the location path with the destination pod id replaced by the
 * source one. The tenant uid is appended on both sides, missing parent directories are created,
 * and the directory is moved with Files.move.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.EmptyResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.MoveTenantData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MoveDir {

    public static JobReceipt<EmptyResponse> move(FcsContext fcsContext, String verb) throws FcsException, IOException {
        JobTicket job = new JobTicket(verb, fcsContext);
        JobReceipt<EmptyResponse> jobReceipt = new JobReceipt<>(job, fcsContext);

        for (MoveTenantData data : job.getRequests(MoveTenantData.class)) {
            String srcPodId = data.getSrcPodId();
            String dstPodId = data.getDstPodId();

            String srcTenantUid = data.getSrcTenantUid();
            String dstTenantUid = data.getDstTenantUid();

            Location loc = fcsContext.getLocation(data);
            String locPath = loc.getPath();

            // Source path is the location path with the destination pod id replaced by the source one
            String srcPathPrefix = locPath.replace(dstPodId, srcPodId);

            for (String subDir : loc.getPrefix()) {
                Path src = Paths.get(srcPathPrefix, subDir, srcTenantUid);
                Path dst = Paths.get(locPath, subDir, dstTenantUid);

                // A missing source is logged and skipped, so the job goes on with the other
                // subdirectories.
                if (!src.toFile().exists()) {
                    Logger.log(fcsContext, "MoveDir : " + src + "does not exists");
                    continue;
                }

                if (!dst.toFile().getParentFile().exists()) {
                    Files.createDirectories(dst.toFile().getParentFile().toPath());
                }

                Logger.log(fcsContext, "MoveDir from " + src + " to " + dst);
                // With no copy options, Files.move throws if dst already exists; the IOException
                // leaves move, and directories already moved stay where they are.
                Files.move(src, dst);
            }

        }

        return jobReceipt;
    }
}
