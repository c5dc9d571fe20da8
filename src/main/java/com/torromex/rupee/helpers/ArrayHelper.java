package com.torromex.rupee.helpers;

import androidx.collection.SparseArrayCompat;

import java.util.ArrayList;
import java.util.List;

public final class ArrayHelper {
    private ArrayHelper() {
    }

    /**
     * A new list of the values, in ascending key order. Changing it leaves the array as it is.
     */
    public static <T> List<T> asList(SparseArrayCompat<T> array) {
        List<T> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            list.add(array.valueAt(i));
        }
        return list;
    }
}
