// Stand-in for the host's HTTP methods of web actions.
package com.atlassian.xwork;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
