// Stand-in for the lookup of a service another bundle exports: the stand-in host's service or plug-in component of that type.
package com.atlassian.plugins.osgi.javaconfig;

import org.ellaria.stubs.StandIn;

public class OsgiServices {

    public static <T> T importOsgiService(Class<T> type) {
        return StandIn.service(type);
    }
}
