// Stand-in for the application server's UserTransaction (the host, not this project). It keeps the
// transaction status only: a rollback does NOT undo the in-memory changes made since begin.
package host;

import jakarta.inject.Singleton;
import jakarta.transaction.NotSupportedException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.Status;
import jakarta.transaction.UserTransaction;

/**
 * This stub keeps one status for every caller, whereas JTA ties each transaction to the calling
 * thread.
 */
@Singleton
public class HostUserTransaction implements UserTransaction {

    private int status = Status.STATUS_NO_TRANSACTION;

    @Override
    public void begin() throws NotSupportedException {
        if (status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK) {
            throw new NotSupportedException("nested transactions are not supported");
        }
        status = Status.STATUS_ACTIVE;
    }

    @Override
    public void commit() throws RollbackException {
        if (status == Status.STATUS_MARKED_ROLLBACK) {
            status = Status.STATUS_ROLLEDBACK;
            throw new RollbackException("transaction marked for rollback");
        }
        requireActive();
        // Here the status stays set after commit or rollback, whereas in JTA the thread then has
        // no transaction and getStatus gives STATUS_NO_TRANSACTION.
        status = Status.STATUS_COMMITTED;
    }

    @Override
    public void rollback() {
        if (status != Status.STATUS_MARKED_ROLLBACK) {
            requireActive();
        }
        status = Status.STATUS_ROLLEDBACK;
    }

    @Override
    public void setRollbackOnly() {
        requireActive();
        status = Status.STATUS_MARKED_ROLLBACK;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setTransactionTimeout(int seconds) {
        // no timeout in the stand-in
    }

    private void requireActive() {
        if (status != Status.STATUS_ACTIVE) {
            throw new IllegalStateException("no active transaction");
        }
    }
}
