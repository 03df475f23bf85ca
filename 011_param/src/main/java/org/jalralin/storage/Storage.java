package org.jalralin.storage;

/**
 * A store of values.
 */
public interface Storage {

	/**
	 * @return the number of values held.
	 */
	int size();
}
