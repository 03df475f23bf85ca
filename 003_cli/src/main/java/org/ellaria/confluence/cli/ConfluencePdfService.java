package org.ellaria.confluence.cli;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.soap.AbstractSoapClient;
import org.ellaria.common.soap.confluence.RemoteException;
import org.ellaria.common.soap.pdfexport.PdfExportRpc;
import org.ellaria.common.soap.pdfexport.PdfExportRpcServiceLocator;

/**
 * Confluence PDF SOAP based service.
 */
public class ConfluencePdfService extends AbstractSoapClient {

    /** The Confluence PDF export SOAP service. */
    protected PdfExportRpc service;
    
    /**
     * Held so that serviceLogin can send them later; doLogin sets both.
     */
    protected String user;
    protected String password;
    
    /**
     * Does a PDF service login.
     *
     * @param user the user
     * @param password the password
     * @param server the server name
     * @return the exit code
     * @throws ClientException the client exception
     */
    public CliClient.ExitCode doLogin(String user, String password, String server) throws CliClient.ClientException {
        // The credentials are stored before doWork, so that serviceLogin, which reads these
        // fields, sees the values for this login.
        this.user = user;
        this.password = password;
        // User and password are quoted so that values containing spaces stay single arguments.
        String work = "--user \"" + user + "\" --password \"" + password + "\" --server " + server + " --action login --quiet";
        return doWork(work);
    }

    @Override
    protected String getClientName() {
        return "confluence";
    }

    @Override
    protected String getDefaultServiceExtension() {
        return "/rpc/soap-axis/pdfexport";
    }

    @Override
    protected void serviceSetup(String address) throws CliClient.ClientException, RemoteException, AbstractRemoteClient.RemoteServiceException {
        try {
            registerWorkaround();
            PdfExportRpcServiceLocator serviceLocator = new PdfExportRpcServiceLocator();
            serviceLocator.setpdfexportEndpointAddress(address);
            service = serviceLocator.getpdfexport();
            
            // The timeout is applied only when the user gave connectionTimeout; otherwise the stub
            // keeps its default.
            if (jsapResult.userSpecified("connectionTimeout")) {
                ((Stub)service).setTimeout(getInteger("connectionTimeout"));
            }

        } catch (ServiceException exception) {
            // Only the message of the locator failure is carried over into the remote service
            // exception.
            throw new AbstractRemoteClient.RemoteServiceException(exception.getMessage());
        }
    }

    @Override
    protected void serviceLogin() throws CliClient.ClientException, java.rmi.RemoteException {
        if (verbose) out.println("Attempting login to: " + address + " by user: " + user);
        // The token returned here is what serviceLogout and exportSpace pass to the service, so a
        // login must come first.
        token = service.login(user, password);
        if (verbose) out.println("Successful login to: " + address + " by user: " + user);
    }

    @Override
    protected void serviceLogout() throws java.rmi.RemoteException {
        service.logout(token);
    }
    
    /**
     * Export space.
     *
     * @param spaceKey the space key
     * @return the handle
     * @throws ClientException the client exception
     * @throws org.ellaria.common.soap.pdfexport.RemoteException the PDF export remote exception
     * @throws java.rmi.RemoteException the java.rmi.remote exception
     */
    public String exportSpace(String spaceKey) throws CliClient.ClientException, org.ellaria.common.soap.pdfexport.RemoteException, java.rmi.RemoteException {
        // Needs a token from an earlier login; the handle is returned as the service gives it.
        String handle = service.exportSpace(token, spaceKey);
        return handle;
    }
    
}
