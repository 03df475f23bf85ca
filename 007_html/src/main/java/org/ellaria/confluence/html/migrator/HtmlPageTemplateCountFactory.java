/*
 * Counts page templates in XHTML body format with no originalVersionPageTemplate whose content
 * matches the same three html-macro LIKE patterns as the content queries. Because each pattern is
 * a substring test, a template that uses the macro twice is still counted once. Parameters are
 * ignored.
 */
package org.ellaria.confluence.html.migrator;

import com.atlassian.confluence.content.persistence.hibernate.HibernateContentQueryFactory;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

public class HtmlPageTemplateCountFactory implements HibernateContentQueryFactory {

    @Override
    public Query getQuery(EntityManager session, Object... parameters) throws PersistenceException
    {
       return session.createQuery(
            "SELECT count(1) FROM PageTemplate pt WHERE pt.bodyType = com.atlassian.confluence.core.BodyType.XHTML "
            + "AND pt.originalVersionPageTemplate is null "
            + "AND (pt.content LIKE '%ac:name=\"html\"%' OR pt.content LIKE '%ac:name=%{html}%{html}%' OR pt.content  LIKE '%ac:name=%{html:%}%')");
          
    }
}
