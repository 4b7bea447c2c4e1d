/*
 * Finds the parameter metadata of a DAO method's query through Hibernate, acting as a visitor
 * whose callback is chosen by query kind: inline or named, HQL or SQL. HQL strings are parsed into
 * plans by the session factory's query plan cache, and SQL strings get their parameter metadata
 * from the same cache. Missing named queries and unparsable inline HQL raise
 * SpecificationViolationException tied to the method.
 */
package net.sf.valnenix.impl.hibernate

import java.lang.reflect.Method

import net.sf.valnenix.impl.SpecificationViolationException
import net.sf.valnenix.impl.Utils

import org.hibernate.SessionFactory
import org.jetbrains.annotations.NotNull

final class ParameterMetadataExtractor implements Utils.QueryVisitor {

  private final SessionFactory sessionFactory
  /**
   * Held only so that thrown exceptions name the DAO method whose query failed.
   */
  private final Method method

  ParameterMetadataExtractor(@NotNull SessionFactory sessionFactory, @NotNull Method method) {
    this.sessionFactory = sessionFactory
    this.method = method
  }

  @Override
  def visitNamedQuery(@NotNull String queryName) {
    // the metadata comes from the query plan built for the named query's string
    def query = sessionFactory.getNamedQuery(queryName)

    if (query == null) {
      throw new SpecificationViolationException(
        "No named query '${queryName}' found.", method)
    }
    // Asks for a non-shallow plan with no enabled filters, and the cache may hand back a plan
    // built earlier for the same string.
    return sessionFactory.getQueryPlanCache().getHQLQueryPlan(
      query.getQuery(), false, Collections.emptyMap())
      .getParameterMetadata()
  }

  @Override
  def visitQuery(@NotNull String query) {
    // Parsing errors in inline HQL surface here and are rethrown with the query text and the cause
    // attached.
    try {
      return sessionFactory.getQueryPlanCache().getHQLQueryPlan(
        query, false, Collections.emptyMap()).getParameterMetadata()
    }
    catch (Exception e) {
      throw new SpecificationViolationException(
        "Invalid query: ${query}", method, e)
    }
  }

  @Override
  def visitSQLNamedQuery(@NotNull String queryName) {
    // the metadata comes from the named SQL query's string
    def query = sessionFactory.getNamedSQLQuery(queryName)

    if (query == null) {
      throw new SpecificationViolationException(
        "No named SQL query '${queryName}' found.", method)
    }
    return sessionFactory.getQueryPlanCache().getSQLParameterMetadata(
      query.getQuery())
  }

  @Override
  def visitSQLQuery(@NotNull String query) {
    return sessionFactory.getQueryPlanCache().getSQLParameterMetadata(query)
  }
}
