// Stand-in for the host's outgoing HTTP request.
package com.atlassian.sal.api.net;

public interface Request<T extends Request<?, ?>, RESP extends Response> {
}
