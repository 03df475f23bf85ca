package org.jalralin.storage.param;

import org.jalralin.storage.IndexedStorage;

/**
 * This is a type of {@link org.jalralin.storage.Storage} for holding {@link Parameter} instances for a given data
 * type.
 * 
 * @param <V> The type of value held by the {@link Parameter} instances.
 */
public interface ParameterStorage<V> extends IndexedStorage {

	/**
	 * Adds a parameter to this storage.
	 * 
	 * @param parameter
	 *            The parameter to add.
	 */
	void add( Parameter<V> parameter );
}
