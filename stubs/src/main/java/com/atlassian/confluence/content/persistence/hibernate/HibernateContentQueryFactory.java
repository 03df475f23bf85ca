// Stand-in for the host's factory of a named content query, which a plug-in registers in its descriptor.
package com.atlassian.confluence.content.persistence.hibernate;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

public interface HibernateContentQueryFactory {

    Query getQuery(EntityManager entityManager, Object... parameters) throws PersistenceException;
}
