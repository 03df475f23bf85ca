/*
 * Counts every XHTML body joined to its content entity where originalVersion is null, with no
 * macro filter. It uses HtmlContentCountFactory's filter without the patterns, so its result is
 * never smaller than that count, for example 200 against 40.
 */
package org.ellaria.confluence.html.migrator;

import com.atlassian.confluence.content.persistence.hibernate.HibernateContentQueryFactory;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

public class HtmlTotalContentQueryFactory implements HibernateContentQueryFactory {

    @Override
    public Query getQuery(EntityManager session, Object... parameters) throws PersistenceException
    {
       return session.createQuery(
            "SELECT count(1) FROM ContentEntityObject ceo, BodyContent bc WHERE bc.bodyType = com.atlassian.confluence.core.BodyType.XHTML "
            + "AND ceo.originalVersion is null "
       		  + "AND ceo = bc.content");
          
    }     
}
