package org.ellaria.confluence.html.migrator;

import com.atlassian.confluence.content.persistence.hibernate.HibernateContentQueryFactory;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

/**
 * This is the HibernateContentQueryFactory which would
 * return the query
 */
public class HtmlContentQueryFactory implements HibernateContentQueryFactory
{
	/*
	 * This method would get the query that should be executed
	 */
    @Override
    public Query getQuery(EntityManager session, Object... parameters) throws PersistenceException
    {
       // Returns current-version content entities whose XHTML body matches an html macro pattern;
       // keep these conditions in step with HtmlContentCountFactory so counts match the results.
       return session.createQuery(
            "SELECT ceo FROM ContentEntityObject ceo, BodyContent bc WHERE bc.bodyType = com.atlassian.confluence.core.BodyType.XHTML "
            + "AND ceo.originalVersion is null "
            + "AND (bc.body LIKE '%ac:name=\"html\"%' OR bc.body LIKE '%ac:name=%{html}%{html}%' OR bc.body LIKE '%ac:name=%{html:%}%') "
          		  + "AND ceo = bc.content");
          
    }
}
