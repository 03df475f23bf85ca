// Stand-in for the host's context in which web items and sections are shown.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

public class WebInterfaceContext {

    public ConfluenceUser getCurrentUser() {
        return AuthenticatedUserThreadLocal.get();
    }
}
