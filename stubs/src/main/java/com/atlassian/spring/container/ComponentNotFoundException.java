// Stand-in for the host's error of a missing container bean.
package com.atlassian.spring.container;

public class ComponentNotFoundException extends RuntimeException {

    public ComponentNotFoundException(String message) {
        super(message);
    }
}
