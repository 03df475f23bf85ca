/*
 * Exports a space through the PDF export JSON-RPC service, passing the space argument
 * double-quoted to the inherited rpcRequestForString call and removing double-quote characters
 * from the returned string before handing it back.
 */
package org.ellaria.confluence.cli.helpers;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.confluence.cli.ConfluenceClient;

/**
 * Confluence specific RPC PDF helper businessobject
 * 
 */
public class RpcPdfRemoteHelper extends RpcRemoteHelper {

    public RpcPdfRemoteHelper(ConfluenceClient client) {
        super(client, DEFAULT_SERVICE);
    }

    public static final String DEFAULT_SERVICE = "/rpc/json-rpc/pdfexport";

    public String exportSpace(String space) 
    throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String result = null;
        String request = "/exportSpace";
        StringBuilder builder = new StringBuilder();
        // Quoting makes the space a JSON string value within the posted parameters.
        builder.append(CliUtils.doubleQuoteString(space));
        result = CliUtils.stripQuotes(rpcRequestForString(request, getPostData(builder)), '"');
        return result;

    }
}
