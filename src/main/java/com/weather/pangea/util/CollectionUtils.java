package com.weather.pangea.util;

import android.support.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * A null element throws NullPointerException when unboxed.
     */
    public static int[] toIntArray(List<Integer> values) {
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    /**
     * Takes the first element of each list in turn, then the second of each, and so on; a list that
     * runs out is skipped. [[a1, a2, a3], [b1]] gives [a1, b1, a2, a3].
     */
    public static <T> List<T> interleave(Collection<List<T>> lists) {
        List<T> result = new ArrayList<>();
        // The longest list sets the number of rounds. An empty collection, or only empty lists,
        // gives an empty list.
        int longest = 0;
        for (List<T> list : lists) {
            longest = Math.max(longest, list.size());
        }
        for (int i = 0; i < longest; i++) {
            for (List<T> list : lists) {
                if (i < list.size()) {
                    result.add(list.get(i));
                }
            }
        }
        return result;
    }
}
