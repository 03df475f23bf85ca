// Stand-in for the host's migrator of storage format that reports a failure instead of throwing it.
package com.atlassian.confluence.content.render.xhtml.migration;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

public interface ExceptionTolerantMigrator {

    MigrationResult migrate(String content, ConversionContext conversionContext);

    /** The content after the migration, and whether it was migrated. */
    class MigrationResult {

        private final String content;
        private final boolean migrationPerformed;

        public MigrationResult(String content, boolean migrationPerformed) {
            this.content = content;
            this.migrationPerformed = migrationPerformed;
        }

        public String getContent() {
            return content;
        }

        public boolean isMigrationPerformed() {
            return migrationPerformed;
        }
    }
}
