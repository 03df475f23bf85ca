/*
 * Counts all XHTML page templates with no originalVersionPageTemplate. This is the
 * HtmlPageTemplateCountFactory filter without the macro patterns, so on the same data its result
 * is at least that factory's count. Parameters are ignored.
 */
package org.ellaria.confluence.html.migrator;

import com.atlassian.confluence.content.persistence.hibernate.HibernateContentQueryFactory;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

public class HtmlTotalPageTemplateQueryFactory implements HibernateContentQueryFactory {

    @Override
    public Query getQuery(EntityManager session, Object... parameters) throws PersistenceException
    {
       return session.createQuery(
            "SELECT count(1) FROM PageTemplate pt WHERE pt.bodyType = com.atlassian.confluence.core.BodyType.XHTML "
            + "AND pt.originalVersionPageTemplate is null");
          
    }
}
