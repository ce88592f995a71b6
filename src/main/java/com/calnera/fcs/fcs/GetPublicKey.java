/*
 * Runs a key exchange, but only when the "ematrix.fcs.allow_fcs_keyexchange" setting is on. It
 * parses the caller's alias and public key from the job ticket and registers them with
 * FcsSecurity. It then writes this server's key alias, public key, AES alias and AES key to the
 * response writer. doIt only supplies the ticket from the "jobTicket" parameter.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.FcsSecurity;
import com.calnera.fcs.common.GetPublicKeyData;
import com.calnera.fcs.common.GetPublicKeyResponse;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.RequestResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class GetPublicKey implements Dispatche{

	public static JobReceipt<RequestResponse> GetPublicKeyInternal(FcsContext ctx,String jobTicket) throws FcsException {
		try{
			if(! FcsResources.getFCSVar("ematrix.fcs.allow_fcs_keyexchange",false)){
				throw new FcsException("Key exchange not allowed");
			}
			GetPublicKeyData req=new GetPublicKeyData(GetPublicKeyData.GetDataElement(jobTicket,ctx));
			// The caller's key is registered before the local key pair is checked, so it stays
			// registered even when the exchange then fails.
			FcsSecurity.addPublicKey(req.getAlias(),req.getPublicKey());
			String alias=FcsSecurity.getPrivateKeyAlias();
			String publicKey=FcsSecurity.getPublicKeyString();
			String aesAlias=FcsSecurity.getAESKeyAlias();
			String aesKey=FcsSecurity.getAESKey();
			// Only the asymmetric pair is checked here; the AES alias and key are sent as they
			// are.
			if(alias.length() == 0 || publicKey.length()==0){
				throw new FcsException("Asymmetric Key not enabled");
			}
			GetPublicKeyResponse resp=new GetPublicKeyResponse(alias,publicKey,aesAlias,aesKey);
			ctx.getResponseObject().getWriter().println(resp.getExportStr());
			// The reply has already been written to the response, so no receipt is returned.
			return null;
		}catch(Exception e){
			// Every failure, including a disabled exchange, reaches the caller wrapped in a new
			// FcsException.
			throw new FcsException(e);
		}
	}

	@Override
	public JobReceipt<RequestResponse> doIt(FcsServlet fcsServlet, String type, FcsContext ctx, HttpServletRequest req,
			HttpServletResponse resp) throws FcsException {
		return GetPublicKeyInternal(ctx,FcsServlet.getParam(req, "jobTicket", null));
	}

}
