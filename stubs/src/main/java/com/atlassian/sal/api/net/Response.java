// Stand-in for the host's response of an outgoing HTTP request.
package com.atlassian.sal.api.net;

public interface Response {
}
