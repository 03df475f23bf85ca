/*
 * Carries out user and group administration by forwarding each request to the SOAP service, with
 * the session token from getToken() as the first argument of every call. Most methods are one-line
 * delegations. addUserPicture is the exception: it settles the file's mime type and reads the file
 * before calling the service.
 */
package org.ellaria.confluence.cli;

import java.io.File;
import java.rmi.RemoteException;

import javax.activation.MimetypesFileTypeMap;

import org.ellaria.common.cli.AbstractUserHelper;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.soap.confluence.ConfluenceSoapService;
import org.ellaria.common.soap.confluence.RemoteUser;

public class ConfluenceUserHelper extends AbstractUserHelper {

    protected ConfluenceSoapService service;
    
    public ConfluenceUserHelper(ConfluenceClient client, boolean verbose, ConfluenceSoapService service) {
        super(client, verbose);
        this.service = service;
    }

    @Override
    public boolean hasUser(String user) throws RemoteException {
        return service.hasUser(getToken(), user);
    }
    
    @Override
    public boolean hasGroup(String group) throws RemoteException {
        // The group name is trimmed before the lookup; hasUser passes the user name unchanged.
        return service.hasGroup(getToken(), group.trim());
    }
    
    @Override
    public void addUserService(String userId, String userPassword, String userEmail, String userFullName, boolean notify) throws RemoteException, CliClient.ClientException {
        // The user record gets id, full name, email and an empty URL; the password is sent as a
        // separate argument.
        RemoteUser user = new RemoteUser();
        user.setName(userId);
        user.setFullname(userFullName);
        user.setEmail(userEmail);
        user.setUrl("");
        service.addUser(getToken(), user, userPassword);
    }
    
    @Override
    public void removeUserService(String userId) throws RemoteException, CliClient.ClientException {
        service.removeUser(getToken(), userId);
    }
    
    @Override
    public void addGroupService(String group) throws RemoteException, CliClient.ClientException {
        service.addGroup(getToken(), group);
    }

    @Override
    public void removeGroupService(String group, String otherGroup) throws RemoteException, CliClient.ClientException {
        service.removeGroup(getToken(), group, otherGroup);
    }
    
    @Override
    public void addUserToGroupService(String userId, String group) throws RemoteException, CliClient.ClientException {
        service.addUserToGroup(getToken(), userId, group);
    }
    
    @Override
    public boolean removeUserFromGroupService(String userId, String group) throws RemoteException, CliClient.ClientException {
        return service.removeUserFromGroup(getToken(), userId, group);
    }
    
    /**
     * An empty mime is guessed from the file name. A non-image type is accepted only for names
     * ending in .png, which are then sent as image/png. For example, application/octet-stream for
     * logo.png passes, while the same type for logo.jpg throws. Only the base file name is sent
     * with the bytes. A false reply becomes a RemoteException.
     */
    @Override
    public String addUserPicture(String userId, String fileName, String mime) throws CliClient.ClientException, RemoteException {
        File file = new File(fileName);
        if (mime.equals("")) {
            mime = new MimetypesFileTypeMap().getContentType(file);
        }
        if (!mime.matches("^image/.*")) {
            if (!fileName.endsWith(".png")) {
                throw new CliClient.ClientException("'" + mime + "' mime format is not valid, an image format is required.");
            }
            mime = "image/png";
        }
        byte[] data = client.getFileAsBytes(fileName);
        if (verbose) client.getOut().println("picture data length: " + data.length);
        boolean result = service.addProfilePicture(getToken(), userId, file.getName(), mime, data);
        if (!result) {
            throw new RemoteException("Confluence reports that the picture could not be added for " + userId + ". No further information is available.");
        }
        return "Picture added for " + userId;
    }
}
