package org.jalralin.storage.param;

/**
 * A named value of a given data type.
 * 
 * @param <V> The type of the value.
 */
public class Parameter<V> {

	private final String name;

	private final V value;

	/**
	 * Both parts are fixed at creation. Nothing here checks them, so either may be null.
	 */
	public Parameter( String name, V value ) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public V getValue() {
		return value;
	}

}
