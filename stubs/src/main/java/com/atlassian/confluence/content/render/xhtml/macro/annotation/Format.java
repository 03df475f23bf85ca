// Stand-in for the host's formats of a macro's body.
package com.atlassian.confluence.content.render.xhtml.macro.annotation;

public enum Format {
    Storage, View
}
