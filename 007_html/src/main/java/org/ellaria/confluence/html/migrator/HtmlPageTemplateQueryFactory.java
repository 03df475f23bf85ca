/*
 * Returns the page template entities themselves rather than a count, using the same filter as
 * HtmlPageTemplateCountFactory: XHTML format, no originalVersionPageTemplate, and content matching
 * one of the three html-macro patterns. On the same data, its result size equals that factory's
 * count. Parameters are ignored.
 */
package org.ellaria.confluence.html.migrator;

import com.atlassian.confluence.content.persistence.hibernate.HibernateContentQueryFactory;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

public class HtmlPageTemplateQueryFactory implements HibernateContentQueryFactory
{
    @Override
    public Query getQuery(EntityManager session, Object... parameters) throws PersistenceException
    {
       return session.createQuery(
            "SELECT pt FROM PageTemplate pt WHERE pt.bodyType = com.atlassian.confluence.core.BodyType.XHTML "
            + "AND pt.originalVersionPageTemplate is null "
            + "AND (pt.content LIKE '%ac:name=\"html\"%' OR pt.content LIKE '%ac:name=%{html}%{html}%' OR pt.content  LIKE '%ac:name=%{html:%}%')");
          
    }
}
