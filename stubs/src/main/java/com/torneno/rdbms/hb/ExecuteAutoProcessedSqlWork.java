// Host stand-in: the platform's Hibernate work that runs a SQL script statement by statement.
package com.torneno.rdbms.hb;

import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.type.external.teneoimpl.TeneoDataStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each statement of the script on the session's connection, in order, inside the caller's
 * transaction; the first failing statement stops the work with its SQLException.
 */
public class ExecuteAutoProcessedSqlWork implements Work {
  private static final Logger LOG = LoggerFactory.getLogger(ExecuteAutoProcessedSqlWork.class);

  private final TeneoDataStore dataStore;
  private final DataSourceHelperService dataSourceHelper;
  private final String sql;

  public ExecuteAutoProcessedSqlWork(TeneoDataStore dataStore, DataSourceHelperService dataSourceHelper, String sql) {
    this.dataStore = dataStore;
    this.dataSourceHelper = dataSourceHelper;
    this.sql = sql;
  }

  @Override
  public void execute(Connection connection) throws SQLException {
    List<String> statements = dataSourceHelper.splitScript(sql);
    int done = 0;
    try (Statement statement = connection.createStatement()) {
      for (String sqlStatement : statements) {
        try {
          statement.execute(sqlStatement);
          done++;
        } catch (SQLException e) {
          LOG.warn("Statement {} of {} failed on data source {}: {}", done + 1, statements.size(),
              dataStore.getDataSourceKey(), e.getMessage());
          throw e;
        }
      }
    }
    LOG.info("Ran {} statements on data source {}", done, dataStore.getDataSourceKey());
  }
}
