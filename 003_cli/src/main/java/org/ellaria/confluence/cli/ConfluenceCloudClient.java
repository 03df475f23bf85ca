/*
 * Confluence client variant for cloud sites that shares the state passed from the base it
 * inherits, reports a fixed client name, answers true to the cloud check without contacting the
 * server, and registers user and token options as its credentials.
 */
package org.ellaria.confluence.cli;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliClient;

/**
 * Client for Confluence Cloud.
 * <p/>
 */
public class ConfluenceCloudClient extends ConfluenceClient {

    public ConfluenceCloudClient(Base baseToInherit) {
        super(baseToInherit);
    }

    @Override
    public String getClientName() {
        return "confluencecloud";
    }

    @Override
    public boolean isCloud() throws CliClient.ClientException, CliClient.RemoteRestException {
        return true;
    }

    @Override
    protected void addParametersForCredentials() {
        // The user option is not required and falls back to "automation" when omitted.
        parameterList.add(new FlaggedOption("user", JSAP.STRING_PARSER, "automation", false, 'u',
                "user", getUserParameterDescriptionAtlassianCloud()));
        // The '\0' short flag means the token can only be given in long form, and it has no
        // default.
        parameterList.add(new FlaggedOption("token", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, '\0',
                "token", getTokenParameterDescriptionAtlassianCloud()));
    }

}
