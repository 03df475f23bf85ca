// Stand-in for the host's static lookup of components by type: the services of org.ellaria.stubs.StandIn.
package com.atlassian.sal.api.component;

import org.ellaria.stubs.StandIn;

public class ComponentLocator {

    public static <T> T getComponent(Class<T> type) {
        return StandIn.service(type);
    }
}
