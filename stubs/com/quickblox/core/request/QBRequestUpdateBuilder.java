// Stand-in for QuickBlox's QBRequestUpdateBuilder: values to append to array fields on update.
package com.quickblox.core.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QBRequestUpdateBuilder {
    public final Map<String, List<Object>> pushes = new LinkedHashMap<>();

    public QBRequestUpdateBuilder push(String field, Object... values) {
        if (!pushes.containsKey(field)) pushes.put(field, new ArrayList<>());
        pushes.get(field).addAll(Arrays.asList(values));
        return this;
    }
}
