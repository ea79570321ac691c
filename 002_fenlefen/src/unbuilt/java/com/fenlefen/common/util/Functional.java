/*
 * Lazily maps an Iterable through an Apply function: each iterator() call starts a fresh pass over
 * the source and calls apply once per next().
 */
package com.fenlefen.common.util;

import java.util.Iterator;

public class Functional {
	public interface Apply<From,To> {
		public To apply(From from);
	}

	public static <From,To>
	Iterable<To> map(final Iterable<? extends From> from, final Class<To> toClass, final Apply<From,To> apply) {
		return new Iterable<To>() {
			public Iterator<To> iterator() {
				final Iterator<? extends From> it = from.iterator();
				return new Iterator<To>() {
					public boolean hasNext() {
						return it.hasNext();
					}
	
					public To next() {
						return apply.apply(it.next());
					}

					// Removal is rejected because mapped elements have no backing storage.
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}
}
