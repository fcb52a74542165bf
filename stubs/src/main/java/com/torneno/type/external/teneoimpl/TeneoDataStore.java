// Host stand-in: the platform's data store (a Hibernate SessionFactory over one data source).
package com.torneno.type.external.teneoimpl;

import java.util.concurrent.Callable;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link #runInTransaction} opens a session and a transaction for the call; the session is this
 * thread's {@link #getSession()} meanwhile. The transaction commits when the call returns and rolls
 * back when it throws. A call inside another one on the same thread joins the outer transaction.
 */
public class TeneoDataStore {
  private static final Logger LOG = LoggerFactory.getLogger(TeneoDataStore.class);

  private final String dataSourceKey;
  private final SessionFactory sessionFactory;
  private final ThreadLocal<Session> currentSession = new ThreadLocal<>();

  TeneoDataStore(String dataSourceKey, SessionFactory sessionFactory) {
    this.dataSourceKey = dataSourceKey;
    this.sessionFactory = sessionFactory;
  }

  public <T> T runInTransaction(Callable<T> work) throws Exception {
    if (currentSession.get() != null) {
      return work.call();
    }
    try (Session session = sessionFactory.openSession()) {
      currentSession.set(session);
      Transaction transaction = session.beginTransaction();
      try {
        T result = work.call();
        transaction.commit();
        LOG.info("Committed the transaction on data source {}", dataSourceKey);
        return result;
      } catch (Exception | Error e) {
        if (transaction.isActive()) {
          transaction.rollback();
        }
        LOG.warn("Rolled back the transaction on data source {}: {}", dataSourceKey, e.toString());
        throw e;
      }
    } finally {
      currentSession.remove();
    }
  }

  /** The session of this thread's running transaction. */
  public Session getSession() {
    Session session = currentSession.get();
    if (session == null) {
      throw new IllegalStateException("No transaction is running on data source " + dataSourceKey + " in this thread");
    }
    return session;
  }

  public String getDataSourceKey() {
    return dataSourceKey;
  }
}
