package com.fenlefen.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A library of functions to transform lists and trees in a functional way.
 *
 */
public class Functional {

    /**
     * Defines a transformation from one type to another.
     *
     * @param <From> the input type for the transformation
     * @param <To> the output type for the transformation
     */
    public static interface Apply<From, To> {
        /**
         * Called once per element on each pass of a mapped iterable. Results are not cached.
         */
        public To apply(From f);
    }

    /**
     * Defines a transformation from one type to the same type.
     *
     * @param <T> the type for the transformation
     */
    public static class Identity<T> implements Apply<T, T> {
        @Override
        public T apply(T f) {
            return f;
        }
    }

    /**
     * Converts a list containing one type of object to a list containing another type. Both
     * the "to" and "from" classes must extend the specified classes.
     *
     * @param <From> the type for the input type of <code>apply</code>
     * @param <To> the type for the output type of <code>apply</code>
     * @param out the list of output items
     * @param from the items to apply the transformation on
     * @param apply the transformation to apply to each item
     * @return <code>out</code>
     */
    public static <From, To, Out extends Collection<To>> Out mapDrain(Out out, Iterable<? extends From> from, Apply<From, To> apply) {

        // iterates over the list and applies to each element
        for (To each : map(from, apply)) {
            // Items are appended in source order after anything out already holds.
            out.add(each);
        }

        // The same instance passed in is returned.
        return out;
    }

    /**
     * Converts a list containing one type of object to a list containing another type. Both
     * the "to" and "from" classes must extend the specified classes.
     *
     * @param <From> the type for the input type of <code>apply</code>
     * @param <To> the type for the output type of <code>apply</code>
     * @param from the items to apply the transformation on
     * @param toClass the class representing the output type
     * @param apply the transformation to apply to each item
     * @return a new collection holding the transformed items
     */
    public static <From, To> Collection<To> mapDrain(Iterable<? extends From> from, Class<To> toClass, Apply<From, To> apply) {
        // A new ArrayList is used each call, so the result is mutable and keeps source order.
        return mapDrain(new ArrayList<To>(), from, apply);
    }

    /**
     * Returns an iterable that lazily converts one item to another. This means the items are
     * not actually converted until someone requests them.
     *
     * @param <From> the type for the input type of <code>apply</code>
     * @param <To> the type for the output type of <code>apply</code>
     * @param from the items to apply the transformation on
     * @param apply the transformation to apply to each item
     * @return a new iterable that will transform the items on demand
     */
    public static <From, To> Iterable<To> map(final Iterable<? extends From> from, final Apply<From, To> apply) {
        // Each call to iterator() starts a fresh pass over from. The result can be iterated again
        // whenever from allows it.
        return new Iterable<To>() {
            @Override
            public Iterator<To> iterator() {
                final Iterator<? extends From> it = from.iterator();
                return new Iterator<To>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public To next() {
                        // apply runs here, on demand, so any exception from apply is thrown from
                        // next().
                        return apply.apply(it.next());
                    }

                    @Override
                    public void remove() {
                        // Removal is never supported, even if the source iterator supports it.
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     *
     * Implements an interface with a single method that returns true or false.
     *
     * @param <T> the type for the item to check
     */
    public static interface Filter<T> {
        /**
         *
         * @param other an item to check
         * @return true or false
         */
        boolean filter(T other);
    }

    /**
     * Filters an iterable to return the items that pass a filter
     *
     * @param <T> the type to use for the filter
     * @param from the items to apply the filter on
     * @param apply information about how to filter the iterable
     * @return a new iterable that will return only the items that pass apply.filter.
     */
    public static <T> Iterable<T> filter(final Iterable<? extends T> from, final Filter<T> apply) {
        // The iterator reads one matching element ahead. filter therefore runs on an element
        // before the previous one is returned by next().
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                // Iterator to iterate over the list
                final Iterator<? extends T> it = from.iterator();

                // iterator wrapper to return only the items that pass the filter
                return new Iterator<T>() {
                    // tracks the most recent valid item we've found
                    T cur;
                    // when we finish the list we are done
                    boolean done = false;

                    {
                        // find the first valid element in the list
                        getNextValid();
                    }

                    /** Tries to find the next valid item in the list */
                    boolean getNextValid() {
                        // loop over the list elements, stopping at the first that matches the filter
                        while (!done && it.hasNext()) {
                            // get the next item from underlying iterator
                            cur = it.next();
                            // test if this item is a match
                            if (apply.filter(cur)) {
                                // if it is, save it and stop looking
                                return true;
                            }
                        }
                        // when we get to the end of the list we are done
                        done = true;
                        return false;
                    }

                    @Override
                    public boolean hasNext() {
                        // True while the look-ahead holds an element that passed the filter.
                        return !done;
                    }

                    @Override
                    public T next() {
                        // return the item we have, then go find the next one
                        T rv = cur;
                        // The look-ahead advances before rv is returned, so filter side effects
                        // for the following element happen during this call.
                        getNextValid();
                        return rv;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }
}
