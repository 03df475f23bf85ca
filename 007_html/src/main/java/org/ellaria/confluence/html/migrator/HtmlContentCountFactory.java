/*
 * Builds an HQL count of XHTML body rows, each joined to its content entity with originalVersion
 * null, whose text matches one of three LIKE patterns: an ac:name="html" attribute, or ac:name=
 * followed later by {html}...{html} or by {html:...}. The parameters argument is ignored.
 */
package org.ellaria.confluence.html.migrator;

import com.atlassian.confluence.content.persistence.hibernate.HibernateContentQueryFactory;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

public class HtmlContentCountFactory implements HibernateContentQueryFactory {

    @Override
    public Query getQuery(EntityManager entityManager, Object... parameters) throws PersistenceException {
       return entityManager.createQuery(
            "SELECT count(1) FROM ContentEntityObject ceo, BodyContent bc WHERE "
            + "bc.bodyType = com.atlassian.confluence.core.BodyType.XHTML AND "
            + "ceo.originalVersion is null "
            + " AND (bc.body LIKE '%ac:name=\"html\"%' OR bc.body LIKE '%ac:name=%{html}%{html}%' OR bc.body LIKE '%ac:name=%{html:%}%') "
      		+ "AND ceo = bc.content");
          
    }     
    
}
