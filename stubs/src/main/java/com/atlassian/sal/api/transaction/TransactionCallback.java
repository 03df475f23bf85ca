// Stand-in for the host's unit of work run in a transaction.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {

    T doInTransaction();
}
