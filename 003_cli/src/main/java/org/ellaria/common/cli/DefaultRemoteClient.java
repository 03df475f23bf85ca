package org.ellaria.common.cli;

/**
 * A remote client that the request helpers work for.
 */
public abstract class DefaultRemoteClient extends AbstractRemoteClient {

    public DefaultRemoteClient() {
    }

    /**
     * Hands the base to the superclass, which the subclass then builds on.
     */
    public DefaultRemoteClient(Base baseToInherit) {
        super(baseToInherit);
    }
}
