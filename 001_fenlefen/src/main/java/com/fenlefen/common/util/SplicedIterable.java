/*
 * Presents several iterables, or arrays, as one iterable that yields their elements in order: all
 * of the first source, then the second, and so on. Each iterator reads one element ahead so that
 * hasNext can answer without touching the sources. Empty sources are skipped.
 */
package com.fenlefen.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class SplicedIterable<T> implements Iterable<T> {
	Iterable<Iterable<? extends T>> iterables;
	
	@SafeVarargs
	public SplicedIterable(Iterable<? extends T>... args) {
		iterables = Arrays.asList(args);
	}
	
	@SafeVarargs
	public SplicedIterable(T[]... args) {
		List<Iterable<? extends T>> iterables = new ArrayList<Iterable<? extends T>>();
		for (T[] item : args) {
			iterables.add(Arrays.asList(item));
		}
		this.iterables = iterables;
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			Iterator<Iterable<? extends T>> outerIter = SplicedIterable.this.iterables.iterator();
			Iterator<? extends T> innerIter = null;
			
			boolean atEnd;
			T lookAhead;
			
			{
				lookAhead();
			}
		
			// Moves past exhausted or empty inner iterators and sets atEnd when the outer list
			// runs out, leaving lookAhead at its last value.
			private void lookAhead() {
				while (this.innerIter == null || !this.innerIter.hasNext()) {
					if (!this.outerIter.hasNext()) {
						this.atEnd = true;
						return;
					}
					this.innerIter = this.outerIter.next().iterator();
				}
				
				this.lookAhead = this.innerIter.next();
			}

			@Override
			public boolean hasNext() {
				return !this.atEnd;
			}
			
			@Override
			public T next() throws NoSuchElementException {
				if (this.atEnd) {
					throw new NoSuchElementException();
				}
				
				T toReturn = this.lookAhead;
				lookAhead();
				return toReturn;
			}

			@Override
			public void remove() {
				throw new NoSuchElementException();
			}
		};
		
	}
	
	/**
	 * With l1 and l3 empty, this prints only 2, because the empty lists are skipped.
	 */
	public static void main(String[] args) {
		List<Integer> l1 = Arrays.asList();
		List<Integer> l2 = Arrays.asList(2);
		List<Integer> l3 = Arrays.asList();
		for (Integer i : new SplicedIterable<Integer>(l1, l2, l3)) {
			System.out.println(i.toString());
		}
	}
}
