// Stand-in for the host's options of saving content.
package com.atlassian.confluence.core;

public interface SaveContext {
}
