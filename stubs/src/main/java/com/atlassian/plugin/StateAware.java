// Stand-in for the host's interface of modules told when they are enabled and disabled.
package com.atlassian.plugin;

public interface StateAware {

    void enabled();

    void disabled();
}
