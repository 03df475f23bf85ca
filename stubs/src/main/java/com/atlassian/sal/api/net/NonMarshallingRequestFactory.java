// Stand-in for the host's factory of outgoing HTTP requests.
package com.atlassian.sal.api.net;

public class NonMarshallingRequestFactory<T extends Request<?, ?>> {
}
