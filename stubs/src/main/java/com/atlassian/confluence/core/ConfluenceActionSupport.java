// Stand-in for the host's base class of web actions (xwork): results, messages and texts.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.ellaria.stubs.Messages;

public class ConfluenceActionSupport implements Serializable {

    public static final String SUCCESS = "success";
    public static final String INPUT = "input";
    public static final String ERROR = "error";
    public static final String NONE = "none";
    public static final String LOGIN = "login";

    protected transient PermissionManager permissionManager;
    private final List<String> actionErrors = new ArrayList<>();
    private final List<String> actionMessages = new ArrayList<>();

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public String execute() throws Exception {
        return SUCCESS;
    }

    public String input() throws Exception {
        return INPUT;
    }

    public String doDefault() throws Exception {
        return INPUT;
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    /** Whether the current user may run the action; the host refuses it otherwise. */
    public boolean isPermitted() {
        // Always true here, so no user is ever refused; the host's action checks the current
        // user's permission.
        return true;
    }

    /** The title of the action's screen; the host's default is the class name it is given. */
    public String getActionName(String fullClassName) {
        return fullClassName;
    }

    public boolean isReadOnly() {
        return false;
    }

    public I18NBean getI18n() {
        return new I18NBean();
    }

    public String getText(String key) {
        return Messages.getText(key);
    }

    public String getText(String key, String argument) {
        return Messages.getText(key, argument);
    }

    public String getText(String key, Object[] arguments) {
        return Messages.getText(key, arguments);
    }

    public String getText(String key, List<?> arguments) {
        return Messages.getText(key, arguments.toArray());
    }

    public void addActionError(String error) {
        actionErrors.add(error);
    }

    public void addActionMessage(String message) {
        actionMessages.add(message);
    }

    public Collection<String> getActionErrors() {
        return actionErrors;
    }

    public Collection<String> getActionMessages() {
        return actionMessages;
    }

    public boolean hasActionErrors() {
        return !actionErrors.isEmpty();
    }
}
