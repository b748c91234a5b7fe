// Stand-in for QuickBlox's QBRequestGetBuilder: equality filters, fields to return and page size
// of a custom object query (read by com.quickblox.QBServer.query).
package com.quickblox.core.request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QBRequestGetBuilder {
    public final Map<String, Object> filters = new LinkedHashMap<>();
    public List<String> include;
    public int limit = 100;

    public QBRequestGetBuilder eq(String field, Object value) {
        filters.put(field, value);
        return this;
    }

    public QBRequestGetBuilder outputInclude(List<String> fields) {
        include = new ArrayList<>(fields);
        return this;
    }

    public QBRequestGetBuilder setPagesLimit(int pagesLimit) {
        limit = pagesLimit;
        return this;
    }
}
