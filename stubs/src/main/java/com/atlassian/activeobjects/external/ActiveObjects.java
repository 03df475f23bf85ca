/*
 * Stand-in for the host's Active Objects service. It hands on to net.java.ao.EntityManager
 * (activeobjects-core) over an H2 database in the stand-in home (ao/PLUGIN-KEY), with the host's
 * naming of tables (AO_..._NAME) and columns (UPPER_CASE), and creates each entity's table on first use.
 */
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.PluginHost;
import org.h2.jdbcx.JdbcDataSource;

public class ActiveObjects {

    private EntityManager manager;
    private final Set<Class<?>> migrated = new HashSet<>();

    private synchronized EntityManager manager(Class<?>... types) throws SQLException {
        if (manager == null) {
            String pluginKey = PluginHost.current() == null ? "default" : PluginHost.current().getPluginKey();
            JdbcDataSource h2 = new JdbcDataSource();
            h2.setURL("jdbc:h2:file:" + HostStore.home().toAbsolutePath().resolve("ao").resolve(pluginKey).resolve("ao") + ";DB_CLOSE_DELAY=-1");
            DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {DisposableDataSource.class},
                    (proxy, method, args) -> "dispose".equals(method.getName()) ? null : method.invoke(h2, args));
            // The prefix keeps the low 24 bits of the key's String.hashCode as six upper-case hex
            // digits. The host derives its prefix from a different hash of the key, so table names
            // here need not match a host database.
            String prefix = "AO_" + String.format("%06X", pluginKey.hashCode() & 0xFFFFFF) + "_";
            NameConverters names = new NameConverters() {
                private final TableNameConverter tables = new AtlassianTableNameConverter(name -> prefix + name);
                private final FieldNameConverter fields = new AtlassianFieldNameConverter();

                public TableNameConverter getTableNameConverter() {
                    return tables;
                }

                public FieldNameConverter getFieldNameConverter() {
                    return fields;
                }

                public SequenceNameConverter getSequenceNameConverter() {
                    return new AtlassianSequenceNameConverter();
                }

                public TriggerNameConverter getTriggerNameConverter() {
                    return new AtlassianTriggerNameConverter();
                }

                public IndexNameConverter getIndexNameConverter() {
                    return new AtlassianIndexNameConverter();
                }

                public UniqueNameConverter getUniqueNameConverter() {
                    return new AtlassianUniqueNameConverter();
                }
            };
            manager = new EntityManager(new H2DatabaseProvider(dataSource), new EntityManagerConfiguration() {
                public boolean useWeakCache() {
                    return false;
                }

                public NameConverters getNameConverters() {
                    return names;
                }

                public SchemaConfiguration getSchemaConfiguration() {
                    return new DefaultSchemaConfiguration();
                }

                public EntityInfoResolverFactory getEntityInfoResolverFactory() {
                    return new SimpleEntityInfoResolverFactory();
                }
            });
        }
        for (Class<?> type : types) {
            if (migrated.add(type)) {
                migrate(type);
            }
        }
        return manager;
    }

    @SuppressWarnings("unchecked")
    public void migrate(Class<?>... types) throws SQLException {
        // Declares SQLException, unlike the host's migrate, which declares no checked exception.
        manager().migrate((Class<? extends RawEntity<?>>[]) types);
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return manager(type).create(type, params);
        } catch (SQLException e) {
            // Wraps SQL errors in IllegalStateException, as every call below does. The host's
            // service reports them as its own runtime ActiveObjectsException instead.
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        try {
            return manager(type).create(type, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        try {
            return manager(type).get(type, key);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return manager(type).find(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return manager(type).find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        try {
            return manager(type).find(type, criteria, parameters);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        try {
            manager(type).stream(type, query, callback);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback) {
        try {
            manager(type).stream(type, callback);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <K> int count(Class<? extends RawEntity<K>> type) {
        try {
            return manager(type).count(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        try {
            return manager(type).count(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(RawEntity<?>... entities) {
        try {
            manager().delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the callback; each call of the stand-in commits on its own. */
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }

    public void flushAll() {
        if (manager != null) {
            manager.flushAll();
        }
    }
}
