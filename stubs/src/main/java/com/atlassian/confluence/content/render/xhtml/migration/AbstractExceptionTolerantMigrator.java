// Stand-in for the host's base class of exception-tolerant migrators.
package com.atlassian.confluence.content.render.xhtml.migration;

public abstract class AbstractExceptionTolerantMigrator implements ExceptionTolerantMigrator {
}
