// Stand-in for the host's registry of listeners to a plug-in's licence changes; they go to the event publisher.
package com.atlassian.upm.api.license;

import com.atlassian.event.api.EventPublisher;

import org.ellaria.stubs.StandIn;

public class PluginLicenseEventRegistry {

    public void register(Object listener) {
        StandIn.service(EventPublisher.class).register(listener);
    }

    public void unregister(Object listener) {
        StandIn.service(EventPublisher.class).unregister(listener);
    }
}
