/*
 * Receipt that only carries an already exported string: getExportStr returns it unchanged instead
 * of building and encrypting XML, and the object starts with no context and no responses.
 */
package com.calnera.fcs.common;

public class JobReceiptContainer<T extends RequestResponse> extends JobReceipt<T>
{

    private String receipt;

    public JobReceiptContainer(String receiptStr)
    {  
        receipt = receiptStr;
    }

    public String getExportStr() throws FcsException
    {
        return receipt;
    }

}
