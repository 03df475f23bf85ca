/*
 * Stand-in for the host's content manager: saves content to the stand-in store, and runs the named
 * content queries that the loaded plug-in registers in its descriptor
 * (<content-query key="NAME" class="a HibernateContentQueryFactory"/>). The factory's JPQL is run
 * over the store, not a database, for the part of the language that such queries use:
 * "SELECT alias | count(..) FROM ContentEntityObject | PageTemplate ... WHERE ...". The store keeps
 * the current version of each page and template, in storage format, so the conditions on versions
 * and body types hold for all of them; the LIKE conditions on the body are alternatives (OR).
 */
package com.atlassian.confluence.content;

import com.atlassian.confluence.content.persistence.hibernate.HibernateContentQueryFactory;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.spaces.Space;
import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.PluginHost;
import org.ellaria.stubs.StandIn;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.w3c.dom.Element;

public class CustomContentManager {

    private static final Pattern SELECT = Pattern.compile("(?is)SELECT\\s+(count\\s*\\()?.*?\\bFROM\\s+(\\w+)");
    private static final Pattern LIKE = Pattern.compile("(?i)\\bLIKE\\s+'((?:[^']|'')*)'");

    @SuppressWarnings("unchecked")
    public <T> Iterator<T> findByQuery(ContentQuery<T> query, int offset, int maxResults) throws InvalidSearchException {
        Element registration = PluginHost.current() == null ? null : PluginHost.current().element("content-query", "key", query.getName());
        if (registration == null) {
            throw new InvalidSearchException("No content query named " + query.getName());
        }
        Object[] jpql = new Object[1];
        // Only createQuery works on this entity manager, and only getResultList on the query it
        // returns. Any other call throws UnsupportedOperationException, including setParameter,
        // setFirstResult and setMaxResults, which JPA would apply to the query.
        EntityManager entityManager = (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EntityManager.class},
                (proxy, method, args) -> {
                    if (!"createQuery".equals(method.getName())) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    jpql[0] = args[0];
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Query.class}, (query1, method1, args1) -> {
                        if (!"getResultList".equals(method1.getName())) {
                            throw new UnsupportedOperationException(method1.getName());
                        }
                        return run((String) jpql[0]);
                    });
                });
        List<Object> results;
        try {
            HibernateContentQueryFactory factory = (HibernateContentQueryFactory) PluginHost.current()
                    .create(Class.forName(registration.getAttribute("class")));
            results = factory.getQuery(entityManager, query.getParameters()).getResultList();
        } catch (InvalidSearchException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Content query " + query.getName() + " failed: " + e.getMessage(), e);
        }
        return (Iterator<T>) results.subList(Math.min(offset, results.size()), (int) Math.min((long) offset + maxResults, results.size())).iterator();
    }

    private static List<Object> run(String jpql) throws InvalidSearchException {
        Matcher select = SELECT.matcher(jpql);
        if (!select.find()) {
            throw new InvalidSearchException("Not a query the stand-in runs: " + jpql);
        }
        // Only the quoted literals after LIKE filter the results. Any other WHERE condition, and
        // any parameter the factory was given, is ignored, so a query run by JPA on a database
        // could return fewer rows than this.
        List<Pattern> likes = new ArrayList<>();
        for (Matcher like = LIKE.matcher(jpql); like.find();) {
            likes.add(likePattern(like.group(1).replace("''", "'")));
        }
        List<Object> matches = new ArrayList<>();
        if ("ContentEntityObject".equals(select.group(2))) {
            for (Space space : HostStore.spaces()) {
                for (ContentEntityObject page : HostStore.pages(space.getKey())) {
                    if (matches(page.getBodyAsString(), likes)) {
                        matches.add(page);
                    }
                }
            }
        } else if ("PageTemplate".equals(select.group(2))) {
            for (PageTemplate template : StandIn.service(PageTemplateManager.class).getPageTemplates()) {
                if (matches(template.getContent(), likes)) {
                    matches.add(template);
                }
            }
        } else {
            throw new InvalidSearchException("No content of type " + select.group(2));
        }
        return select.group(1) != null ? List.of((Object) (long) matches.size()) : matches;
    }

    private static boolean matches(String body, List<Pattern> likes) {
        return likes.isEmpty() || likes.stream().anyMatch(like -> like.matcher(body == null ? "" : body).matches());
    }

    /** A LIKE pattern as a regular expression: % any text, _ any character. */
    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    public void saveContentEntity(ContentEntityObject content, SaveContext saveContext) {
        ContentEntityObject saved = HostStore.storePage(content.getSpaceKey(), content.getTitle(), content.getBodyAsString());
        Properties properties = HostStore.properties(saved);
        if (content.getVersionComment() != null) {
            properties.setProperty("versionComment", content.getVersionComment());
        }
        if (content.getLastModifier() != null) {
            properties.setProperty("modifier", content.getLastModifier().getName());
        }
        HostStore.saveProperties(saved, properties);
    }

    /** Saves a new version of the content; the store keeps the current version only. */
    public void saveContentEntity(ContentEntityObject content, ContentEntityObject previous, SaveContext saveContext) {
        saveContentEntity(content, saveContext);
    }
}
