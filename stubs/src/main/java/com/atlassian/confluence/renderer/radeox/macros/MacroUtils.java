// Stand-in for the host's starting context of a macro's view: the current user and the translations.
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils {

    public static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("remoteUser", AuthenticatedUserThreadLocal.get());
        context.put("i18n", new I18NBean());
        return context;
    }
}
