// Stand-in for the host's kinds of permission.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, EDIT, EXPORT, REMOVE, SET_PERMISSIONS, ADMINISTER
}
