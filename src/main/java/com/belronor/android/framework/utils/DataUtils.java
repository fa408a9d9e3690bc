package com.belronor.android.framework.utils;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Classes for data manipulation
 */
public class DataUtils {

    public static class list {
        public static <E> boolean inRange(int index, List<E> items) {
            // False for a null list, a negative index or an index at or past the size.
            return items != null && index >= 0 && index < items.size();
        }
    }

    public static class array {
        public static <E> boolean inRange(int index, E[] items) {
            return items != null && index >= 0 && index < items.length;
        }
    }

    public static class map {
        /**
         * @return list according provided key, created if not exists
         * */
        public static <E> List<E> putList(@NonNull Map<String, List<E>> values,
                                          @NonNull String key, E value) {
            // Creates the list under the key on first use, so the caller adds values without
            // checking; duplicate values are kept.
            List<E> output = values.get(key);
            if (output == null) {
                values.put(key, output = new ArrayList<E>());
            }
            output.add(value);
            return output;
        }

        static public <E> E get(@NonNull Map<String, E> values,
                                String key, E defaultValue) {
            // Uses containsKey so a key mapped to null returns null, not the default.
            return values.containsKey(key) ? values.get(key) : defaultValue;
        }
    }

    /**
     * {@linkplain Pair} not allow ensure non-nulls
     * */
    public static class NNPair<F, S> {
        @NonNull
        public final F first;
        @NonNull
        public final S second;

        /**
         * Constructor for a Pair.
         *
         * @param first  the first object in the Pair
         * @param second the second object in the pair
         */
        public NNPair(@NonNull F first, @NonNull S second) {
            this.first = first;
            this.second = second;
        }

        /**
         * Checks the two objects for equality by delegating to their respective
         * {@link Object#equals(Object)} methods.
         *
         * @param o the {@link NNPair} to which this one is to be checked for equality
         * @return true if the underlying objects of the Pair are both considered
         *         equal
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NNPair)) {
                return false;
            }
            NNPair p = (NNPair) o;
            // Raw types are compared, so pairs with equal values but different type parameters are
            // equal.
            return objectsEqual(p.first, first) && objectsEqual(p.second, second);
        }

        private static boolean objectsEqual(Object a, Object b) {
            return (a == b) || (a != null && a.equals(b));
        }

        /**
         * Compute a hash code using the hash codes of the underlying objects
         *
         * @return a hashcode of the Pair
         */
        @Override
        public int hashCode() {
            // XOR makes a pair and its swap hash alike, and equal members, as in (x, x), hash to
            // 0.
            return first.hashCode() ^ second.hashCode();
        }

        /**
         * Convenience method for creating an appropriately typed pair.
         * @param a the first object in the Pair
         * @param b the second object in the pair
         * @return a Pair that is templatized with the types of a and b
         */
        @NonNull
        public static <A, B> NNPair <A, B> create(@NonNull A a, @NonNull B b) {
            return new NNPair<A, B>(a, b);
        }

        @Override
        public String toString() {
            return "NNPair{" +
                    "" + first +
                    " " + second +
                    '}';
        }
    }
}
