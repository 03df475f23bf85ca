// Stand-in for the host's registry of current macros (the stand-in host's runner keeps them).
package com.atlassian.confluence.macro.xhtml;

public class MacroManager {
}
