/*
 * Stand-in for the LeanCloud SDK's AVQuery: a query on a cloud class, evaluated by the stand-in
 * server (GET /1.1/classes/<className>?where=&include=&order=&limit=). where is plain JSON:
 * {"key": value} for equality (an array value matches when it holds the value),
 * {"key": {"$regex": pattern}}, {"key": {"$inQuery": {"className", "where"}}} for a pointer whose
 * object matches another query, and {"$or": [where, ...]}.
 */
package com.avos.avoscloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AVQuery<T extends AVObject> {
    /** The stand-in keeps no cache: every policy reads from the server. */
    public enum CachePolicy {
        IGNORE_CACHE, NETWORK_ONLY
    }

    private final String className;
    private final JsonObject where = new JsonObject();
    private final List<String> include = new ArrayList<>();
    private String order;
    private int limit = -1;

    public AVQuery(String className) {
        this.className = className;
    }

    public AVQuery<T> setCachePolicy(CachePolicy policy) {
        return this;
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        where.add(key, AVObject.encode(value));
        return this;
    }

    public AVQuery<T> whereMatches(String key, String regex) {
        JsonObject condition = new JsonObject();
        condition.addProperty("$regex", regex);
        where.add(key, condition);
        return this;
    }

    public AVQuery<T> whereMatchesQuery(String key, AVQuery<?> query) {
        JsonObject inQuery = new JsonObject();
        inQuery.addProperty("className", query.className);
        inQuery.add("where", query.where);
        JsonObject condition = new JsonObject();
        condition.add("$inQuery", inQuery);
        where.add(key, condition);
        return this;
    }

    /** Matches what any of the queries (all on one class) matches. */
    public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
        AVQuery<T> query = new AVQuery<>(queries.get(0).className);
        JsonArray any = new JsonArray();
        for (AVQuery<T> each : queries) {
            any.add(each.where);
        }
        query.where.add("$or", any);
        return query;
    }

    /** A pointer key, or a path of them such as "country.continent". */
    public AVQuery<T> include(String key) {
        include.add(key);
        return this;
    }

    public AVQuery<T> orderByAscending(String key) {
        order = key;
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        order = "-" + key;
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws AVException {
        StringBuilder path = new StringBuilder("/1.1/classes/").append(className)
                .append("?where=").append(encode(where.toString()));
        if (!include.isEmpty()) {
            path.append("&include=").append(encode(String.join(",", include)));
        }
        if (order != null) {
            path.append("&order=").append(encode(order));
        }
        if (limit >= 0) {
            path.append("&limit=").append(limit);
        }
        List<T> results = new ArrayList<>();
        for (JsonElement json : AVOSCloud.request("GET", path.toString(), null).getAsJsonArray("results")) {
            T object = (T) AVObject.create(className);
            object.read(json.getAsJsonObject());
            results.add(object);
        }
        return results;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
