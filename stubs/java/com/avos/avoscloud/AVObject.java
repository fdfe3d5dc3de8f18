/*
 * Stand-in for the LeanCloud SDK's AVObject: an object of a cloud class, kept by the stand-in
 * server under /1.1/classes/<className>. Plain JSON on the wire: a pointer is
 * {"__type":"Pointer","className","objectId"} (with the target's fields when included), a date is
 * {"__type":"Date","iso"}, an increment is {"__op":"Increment","amount"}. save() sends only the
 * changed keys (a create when there is no objectId yet, else an update) and takes the answer back.
 */
package com.avos.avoscloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AVObject {
    /** One daemon thread, so background saves run in the order they were asked for. */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "avoscloud-background");
        thread.setDaemon(true);
        return thread;
    });

    String className;
    private String objectId;
    private final Map<String, Object> data = new HashMap<>();
    /** Keys changed since the last save: the new value, or the pending increment. */
    private final Map<String, Object> changes = new LinkedHashMap<>();

    public AVObject() {
    }

    public AVObject(String className) {
        this.className = className;
    }

    public static AVObject createWithoutData(String className, String objectId) {
        AVObject object = create(className);
        object.objectId = objectId;
        return object;
    }

    static AVObject create(String className) {
        if ("_User".equals(className)) {
            return new AVUser();
        }
        return "_Installation".equals(className) ? new AVInstallation() : new AVObject(className);
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public synchronized void put(String key, Object value) {
        data.put(key, value);
        changes.put(key, value);
    }

    synchronized Object get(String key) {
        return data.get(key);
    }

    /** Adds one here and, at save time, on the server, so concurrent increments add up. */
    public synchronized void increment(String key) {
        long amount = 1;
        Object pending = changes.get(key);
        if (pending instanceof JsonObject && ((JsonObject) pending).has("__op")) {
            amount += ((JsonObject) pending).get("amount").getAsLong();
        }
        JsonObject op = new JsonObject();
        op.addProperty("__op", "Increment");
        op.addProperty("amount", amount);
        data.put(key, getLong(key) + 1);
        changes.put(key, op);
    }

    public String getString(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    public long getLong(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public Date getDate(String key) {
        Object value = get(key);
        return value instanceof Date ? (Date) value : null;
    }

    /** A pointer's object: just its id unless the query included it. */
    public AVObject getAVObject(String key) {
        Object value = get(key);
        return value instanceof AVObject ? (AVObject) value : null;
    }

    public void save() throws AVException {
        JsonObject body = new JsonObject();
        String method;
        String path;
        synchronized (this) {
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                body.add(change.getKey(), encode(change.getValue()));
            }
            method = objectId == null ? "POST" : "PUT";
            path = "/1.1/classes/" + className + (objectId == null ? "" : "/" + objectId);
        }
        JsonObject answer = AVOSCloud.request(method, path, body);
        synchronized (this) {
            for (Map.Entry<String, JsonElement> sent : body.entrySet()) {
                changes.remove(sent.getKey());
            }
            read(answer);
        }
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        BACKGROUND.execute(() -> {
            AVException error = null;
            try {
                save();
            } catch (AVException e) {
                error = e;
            }
            // In this stub the callback runs on the background save thread, unlike the LeanCloud
            // Android SDK, which passes the result to SaveCallback on the main thread.
            if (callback != null) {
                callback.done(error);
            } else if (error != null) {
                System.err.println("avoscloud: background save of " + className + " failed: " + error);
            }
        });
    }

    /** Takes the fields of the object's JSON form, leaving unsaved changes as they are. */
    synchronized void read(JsonObject json) {
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            String key = field.getKey();
            if (key.equals("objectId")) {
                objectId = field.getValue().getAsString();
            } else if (key.equals("className")) {
                className = field.getValue().getAsString();
            } else if (!key.equals("__type") && !changes.containsKey(key)) {
                data.put(key, decode(field.getValue()));
            }
        }
    }

    static JsonElement encode(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof String) {
            return new JsonPrimitive((String) value);
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        JsonObject json = new JsonObject();
        if (value instanceof Date) {
            json.addProperty("__type", "Date");
            json.addProperty("iso", isoFormat().format((Date) value));
        } else if (value instanceof AVObject) {
            json.addProperty("__type", "Pointer");
            json.addProperty("className", ((AVObject) value).className);
            json.addProperty("objectId", ((AVObject) value).objectId);
        } else if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object item : (Collection<?>) value) {
                array.add(encode(item));
            }
            return array;
        } else {
            return new JsonPrimitive(String.valueOf(value));
        }
        return json;
    }

    static Object decode(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        } else if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : json.getAsJsonArray()) {
                list.add(decode(item));
            }
            return list;
        } else if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            return primitive.isBoolean() ? primitive.getAsBoolean()
                    : primitive.isNumber() ? primitive.getAsNumber() : primitive.getAsString();
        }
        JsonObject object = json.getAsJsonObject();
        JsonElement type = object.get("__type");
        if (type != null && type.getAsString().equals("Date")) {
            try {
                return isoFormat().parse(object.get("iso").getAsString());
            } catch (ParseException e) {
                return null;
            }
        } else if (type != null && (type.getAsString().equals("Pointer") || type.getAsString().equals("Object"))) {
            AVObject pointed = create(object.has("className") ? object.get("className").getAsString() : null);
            pointed.read(object);
            return pointed;
        }
        return object;
    }

    static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
