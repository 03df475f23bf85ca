// Stand-in for the host's record of which user may download which temporary file.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class GateKeeper {

    private final Map<String, Predicate<User>> keys = new ConcurrentHashMap<>();

    public void addKey(String path, User user, Predicate<User> permitted) {
        keys.put(path, permitted);
    }

    public boolean isAccessPermitted(String path, User user) {
        Predicate<User> permitted = keys.get(path);
        return permitted != null && permitted.test(user);
    }
}
