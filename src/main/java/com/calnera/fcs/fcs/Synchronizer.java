/*
 * Single-method callback for a copy run: doSync receives the copy request, the context, the
 * destination MCS info, the check-in receipt and a copy monitor, and may throw any exception.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.FileCopyData;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.MCSInfo;

public interface Synchronizer {
	void doSync(FileCopyData data, FcsContext context, MCSInfo destMCS, JobReceipt<CheckinResponse> jout, MCopyService.CopyMonitor monitor) throws Exception;
}
