/*
 * Receipt job holding a list of typed responses. When built from a ticket, it copies the ticket's
 * MCS info, signature and FCS URL, takes its key names from the context, and compute writes each
 * added response into the export root. When built from a string, it loads the receipt and builds
 * one response per response-data child via the supplier. It then punches the receipt with the FCS
 * agent. validateImmutable checks the responses' immutables against the carried signature.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.fcs.FcsContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.w3c.dom.Element;

public class JobReceipt<T extends RequestResponse> extends JobBase
{
    private List<T> responses;

    public JobReceipt() // unmarshal Receipt
    {
        // With no context, load decrypts without one and skips the context updates.
        super((FcsContext)null);
        responses = new ArrayList<>();
    }

    public JobReceipt(String receiptStr, Supplier<T> supplier) throws FcsException
    {
        this();   
        Element root = super.load(receiptStr);
        List<Element> ticketls = FcsXMLUtils.getChildren(root, "response-data");
        for (Element rc : ticketls)
        {
            // The supplier must return a new instance on each call, or the list would hold one
            // object several times.
            RequestResponse resp = supplier.get();
            resp.load(rc);
            responses.add((T)resp);
        }  
        // Shifts the stamp by (7200 minus max age) seconds in milliseconds; with a max age of 3600
        // this adds 3600000.
        _timeStamp += ((7200-FcsResources.getMaxTicketAge())*1000);

        // agent must be set before punchIt, which calls into it.
        agent = Agent.getFcsAgent(getFcsURL());
        punchIt();  
    }

    public JobReceipt(JobTicket jobTicket, FcsContext context)
    {    
        super(jobTicket.getMCSInfo(),context);
        this.setImmutableSignature(jobTicket.getImmutableSignature());
        
        // Key names come from the context, so getExportStr skips their lookup; context must not be
        // null here.
        this.setTargetKey(context.getMCSKeyName());
        this.setSourceKey(context.getFCSKeyName());

        this.setFcsURL(jobTicket.getFcsURL());
        
        agent = Agent.getMcsAgent(context);
        
        responses = new ArrayList<>();
    }

    public void addResponse(T resp)
    {
        responses.add(resp);
    }

    public void compute(Element root)
    {
        for (RequestResponse r : responses) {
            r.addResponse(root);
        }
    }

    protected String getRootName()
    {
        return "receipt";
    }

    public int getItemsCount()
    {
        return responses.size();
    }

    /**
     * Each call appends every response's immutable to the buffer, checks the result against the
     * signature, then restores the buffer to its previous length.
     */
    public void validateImmutable() throws FcsException{
        // The buffer is restored to this length on success and on failure alike, so repeated calls
        // compare the same text.
        int mark = this.immutable.length();
        try{
            for(RequestResponse response : responses){
                registerResponse(response);
            }
            if(!FcsSecurity.validateSignature(this.getImmutableSignature(), this.immutable.toString())){
                throw new FcsException("Cannot Validate Immutables");
            }
        }catch(Exception ex){
            throw new FcsException(ex);
        }finally{
            this.immutable.setLength(mark);
        }
    }

    protected void registerResponse(RequestResponse response){
        String singleImmutable = response.getImmutable();

        // Values that FcsResources.isNull flags add nothing to the signed text.
        if(!FcsResources.isNull(singleImmutable))
            this.immutable.append(singleImmutable);
    }

    public List<T> getResponses() throws FcsException
    {
        return responses;
    }
}
