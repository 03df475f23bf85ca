// Stand-in for the host's space manager: the spaces of org.ellaria.stubs.HostStore.
package com.atlassian.confluence.spaces;

import org.ellaria.stubs.HostStore;

import java.util.List;

public class SpaceManager {

    public Space getSpace(String spaceKey) {
        return HostStore.space(spaceKey);
    }

    public List<Space> getAllSpaces() {
        return HostStore.spaces();
    }
}
