// Stand-in for QuickBlox's StringifyArrayList: a list written as its items joined by commas.
package com.quickblox.core.helper;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class StringifyArrayList<T> extends ArrayList<T> {
    @Override
    public String toString() {
        return stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
