// Stand-in for the host's record of which user may download which temporary file.
package com.atlassian.confluence.security;

public class GateKeeper {
}
