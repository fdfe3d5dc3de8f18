/*
 * Stand-in for the cloud behind the com.avos.avoscloud SDK, part of StandInServer: objects per
 * class in memory (seeded from stubs/data/cloud.json), with ids, createdAt and updatedAt.
 *   GET  /1.1/classes/<C>?where=&include=&order=&limit=  -> {"results": [...]}
 *   POST /1.1/classes/<C>        create ("_User": username unique; "_Installation": same
 *                                installationId updates that record)
 *   PUT  /1.1/classes/<C>/<id>   update; {"__op":"Increment","amount":n} adds n
 *   GET  /1.1/config             online config values
 * The where forms are those of the AVQuery stand-in. Errors answer {"code","error"}.
 * A CityMaps object whose stubs/data/maps/<pinyin>.map exists gets mapURL, mapChecksum (MD5 hex)
 * and mapSize from that file at start.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Keeps each class's objects in memory, keyed by objectId in insertion order, and answers the
 * cloud REST routes from them, with no persistence and no app-key or session headers checked,
 * unlike the real service. It answers only config, query, create and update. There is no DELETE or
 * login route, and queries take no skip, count or keys parameter. Seeded objects go through
 * create, so they get fresh createdAt and updatedAt values at each start.
 */
final class Cloud {
    private final Map<String, Map<String, JsonObject>> classes = new LinkedHashMap<>();
    private final JsonObject config;

    Cloud(JsonObject seed, String url) throws IOException {
        config = seed.getAsJsonObject("config");
        for (Map.Entry<String, JsonElement> seeded : seed.getAsJsonObject("classes").entrySet()) {
            for (JsonElement object : seeded.getValue().getAsJsonArray()) {
                create(seeded.getKey(), object.getAsJsonObject());
            }
        }
        for (JsonObject map : table("CityMaps").values()) {
            File file = new File(StandInServer.DATA, "maps/" + map.get("pinyin").getAsString() + ".map");
            if (file.isFile()) {
                map.addProperty("mapURL", url + "/files/maps/" + file.getName());
                map.addProperty("mapChecksum", md5(file));
                map.addProperty("mapSize", file.length());
            }
        }
    }

    void handle(StandInServer.Call call) throws IOException {
        String[] parts = call.path.split("/");
        if (call.path.equals("/1.1/config")) {
            call.reply(200, config);
        } else if (parts.length == 4 && parts[2].equals("classes") && call.method.equals("GET")) {
            find(call, parts[3]);
        } else if (parts.length == 4 && parts[2].equals("classes") && call.method.equals("POST")) {
            JsonObject body = new JsonParser().parse(call.body).getAsJsonObject();
            // Username uniqueness is the only check on a _User create: no password is required and
            // no sessionToken is returned, unlike the real signup.
            if (parts[3].equals("_User") && !select("_User", where("username", body.get("username"))).isEmpty()) {
                error(call, 400, 202, "Username has already been taken.");
                return;
            }
            List<JsonObject> same = parts[3].equals("_Installation")
                    ? select("_Installation", where("installationId", body.get("installationId"))) : Collections.emptyList();
            JsonObject object = same.isEmpty() ? create(parts[3], body) : update(same.get(0), body);
            call.reply(same.isEmpty() ? 201 : 200, render(parts[3], object, Collections.emptyList()));
        } else if (parts.length == 5 && parts[2].equals("classes") && call.method.equals("PUT")) {
            JsonObject object = table(parts[3]).get(parts[4]);
            if (object == null) {
                error(call, 404, 101, "Object not found.");
                return;
            }
            update(object, new JsonParser().parse(call.body).getAsJsonObject());
            call.reply(200, render(parts[3], object, Collections.emptyList()));
        } else {
            error(call, 404, 404, "No such path: " + call.method + " " + call.path);
        }
    }

    private void find(StandInServer.Call call, String className) throws IOException {
        JsonObject where = call.param("where") == null ? new JsonObject()
                : new JsonParser().parse(call.param("where")).getAsJsonObject();
        List<JsonObject> found;
        try {
            found = select(className, where);
        } catch (PatternSyntaxException e) {
            error(call, 400, 139, "Invalid regular expression: " + e.getDescription());
            return;
        }
        if (call.param("order") != null) {
            Comparator<JsonObject> order = null;
            for (String key : call.param("order").split(",")) {
                boolean descending = key.startsWith("-");
                String field = descending ? key.substring(1) : key;
                Comparator<JsonObject> byKey = (a, b) -> compare(a.get(field), b.get(field));
                byKey = descending ? byKey.reversed() : byKey;
                order = order == null ? byKey : order.thenComparing(byKey);
            }
            found.sort(order);
        }
        int limit = call.param("limit") == null ? 100 : Integer.parseInt(call.param("limit"));
        List<String> include = call.param("include") == null ? Collections.emptyList()
                : Arrays.asList(call.param("include").split(","));
        JsonArray results = new JsonArray();
        for (JsonObject object : found.subList(0, Math.min(limit, found.size()))) {
            results.add(render(className, object, include));
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        call.reply(200, answer);
    }

    private Map<String, JsonObject> table(String className) {
        return classes.computeIfAbsent(className, name -> new LinkedHashMap<>());
    }

    private List<JsonObject> select(String className, JsonObject where) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject object : table(className).values()) {
            if (matches(object, where)) {
                found.add(object);
            }
        }
        return found;
    }

    /**
     * Only $or, $regex and $inQuery are treated as operators here. Any other operator object, such
     * as $gt, $in or $exists, goes to equal as a literal value, so it matches only a field holding
     * that very object, unlike the real API, which evaluates them.
     */
    private boolean matches(JsonObject object, JsonObject where) {
        for (Map.Entry<String, JsonElement> condition : where.entrySet()) {
            JsonElement wanted = condition.getValue();
            JsonElement value = object.get(condition.getKey());
            if (condition.getKey().equals("$or")) {
                boolean any = false;
                for (JsonElement each : wanted.getAsJsonArray()) {
                    any = any || matches(object, each.getAsJsonObject());
                }
                if (!any) {
                    return false;
                }
            } else if (wanted.isJsonObject() && wanted.getAsJsonObject().has("$regex")) {
                Pattern pattern = Pattern.compile(wanted.getAsJsonObject().get("$regex").getAsString());
                if (value == null || !value.isJsonPrimitive() || !pattern.matcher(value.getAsString()).find()) {
                    return false;
                }
            } else if (wanted.isJsonObject() && wanted.getAsJsonObject().has("$inQuery")) {
                JsonObject inQuery = wanted.getAsJsonObject().getAsJsonObject("$inQuery");
                JsonObject target = value != null && value.isJsonObject() && value.getAsJsonObject().has("objectId")
                        ? table(inQuery.get("className").getAsString()).get(value.getAsJsonObject().get("objectId").getAsString())
                        : null;
                if (target == null || !matches(target, inQuery.getAsJsonObject("where"))) {
                    return false;
                }
            } else if (!equal(value, wanted)) {
                return false;
            }
        }
        return true;
    }

    /** Equality; null matches a missing key; an array matches when one of its items does. */
    private static boolean equal(JsonElement value, JsonElement wanted) {
        if (value == null || value.isJsonNull()) {
            return wanted.isJsonNull();
        } else if (value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                if (equal(item, wanted)) {
                    return true;
                }
            }
            return false;
        } else if (value.isJsonObject() && wanted.isJsonObject() && value.getAsJsonObject().has("objectId")) {
            return value.getAsJsonObject().get("objectId").equals(wanted.getAsJsonObject().get("objectId"));
        } else if (value.isJsonPrimitive() && wanted.isJsonPrimitive()
                && value.getAsJsonPrimitive().isNumber() && wanted.getAsJsonPrimitive().isNumber()) {
            return value.getAsDouble() == wanted.getAsDouble();
        }
        return value.equals(wanted);
    }

    /** Missing first; numbers by value; dates by time; others by their text. */
    private static int compare(JsonElement a, JsonElement b) {
        if (a == null || a.isJsonNull() || b == null || b.isJsonNull()) {
            return Boolean.compare(a != null && !a.isJsonNull(), b != null && !b.isJsonNull());
        } else if (a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()
                && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return text(a).compareTo(text(b));
    }

    private static String text(JsonElement value) {
        if (value.isJsonObject() && value.getAsJsonObject().has("iso")) {
            return value.getAsJsonObject().get("iso").getAsString();
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private JsonObject create(String className, JsonObject body) {
        JsonObject object = new JsonObject();
        String id = body.has("objectId") ? body.get("objectId").getAsString()
                : String.format("%016x", StandInServer.RANDOM.nextLong()).substring(0, 16)
                + String.format("%08x", table(className).size());
        object.addProperty("objectId", id);
        object.addProperty("createdAt", now());
        table(className).put(id, object);
        return update(object, body);
    }

    private JsonObject update(JsonObject object, JsonObject body) {
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            String key = field.getKey();
            JsonElement value = field.getValue();
            if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt") || key.equals("className")) {
                continue;
            }
            // Every __op is applied as Increment by its amount, unlike the real API, where Delete,
            // Add, AddUnique and Remove do other things. A missing amount throws, and the request
            // then answers 500.
            if (value.isJsonObject() && value.getAsJsonObject().has("__op")) {
                JsonElement old = object.get(key);
                double sum = (old != null && old.isJsonPrimitive() ? old.getAsDouble() : 0)
                        + value.getAsJsonObject().get("amount").getAsDouble();
                object.addProperty(key, sum == Math.rint(sum) ? (Number) (long) sum : (Number) sum);
            } else {
                object.add(key, value);
            }
        }
        object.addProperty("updatedAt", now());
        return object;
    }

    /** A copy to answer with: included pointers (paths like "a.b") carry their object's fields. */
    private JsonObject render(String className, JsonObject object, List<String> include) {
        JsonObject copy = new JsonObject();
        copy.addProperty("className", className);
        for (Map.Entry<String, JsonElement> field : object.entrySet()) {
            if (!(className.equals("_User") && field.getKey().equals("password"))) {
                copy.add(field.getKey(), field.getValue());
            }
        }
        for (String path : include) {
            String key = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
            JsonElement value = object.get(key);
            if (value == null || !value.isJsonObject() || !value.getAsJsonObject().has("className")) {
                continue;
            }
            String targetClass = value.getAsJsonObject().get("className").getAsString();
            JsonObject target = table(targetClass).get(value.getAsJsonObject().get("objectId").getAsString());
            if (target != null) {
                List<String> deeper = new ArrayList<>();
                for (String other : include) {
                    if (other.startsWith(key + ".")) {
                        deeper.add(other.substring(key.length() + 1));
                    }
                }
                JsonObject included = render(targetClass, target, deeper);
                included.addProperty("__type", "Object");
                copy.add(key, included);
            }
        }
        return copy;
    }

    private static JsonObject where(String key, JsonElement value) {
        JsonObject where = new JsonObject();
        where.add(key, value);
        return where;
    }

    private static void error(StandInServer.Call call, int status, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("error", message);
        call.reply(status, error);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
