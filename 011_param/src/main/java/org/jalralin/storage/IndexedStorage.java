package org.jalralin.storage;

/**
 * A {@link Storage} whose values are reached by their position.
 */
public interface IndexedStorage extends Storage {

	/**
	 * @param index
	 *            the position of the value, from 0.
	 * @return the value at that position.
	 */
	Object get( int index );
}
