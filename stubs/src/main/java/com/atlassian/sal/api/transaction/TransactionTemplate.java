// Stand-in for the host's transaction runner; the stand-in host's stores commit each change on its own.
package com.atlassian.sal.api.transaction;

public class TransactionTemplate {

    public <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
