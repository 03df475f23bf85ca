package org.jalralin.storage.param;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParameterStorageTest {

	@Test
	void holdsParametersOfOneTypeInOrder() {
		List<Parameter<Integer>> held = new ArrayList<>();
		ParameterStorage<Integer> storage = new ParameterStorage<Integer>() {
			public void add( Parameter<Integer> parameter ) {
				held.add( parameter );
			}

			public int size() {
				return held.size();
			}

			public Object get( int index ) {
				return held.get( index );
			}
		};
		storage.add( new Parameter<>( "width", 10 ) );
		storage.add( new Parameter<>( "height", 20 ) );

		assertEquals( 2, storage.size() );
		assertEquals( "height", ( (Parameter<?>) storage.get( 1 ) ).getName() );
	}
}
