/*
 * Stand-in for the app's own API server (the paths of request/Api.java), part of StandInServer.
 * Every answer is the envelope {"code", "msg", "data"}; code 0 is success, any other code a
 * refusal with its message. Users, tokens, codes and messages live in memory, seeded (with the ad
 * answers) from stubs/data/app.json.
 * Tokens: GET /oauth/token/ with grant_type client_credentials (header "basic " + Base64 of
 * "clientId::secret", clientId also as client_id) or refresh_token; every other path needs
 * "Authorization: <type> <access token>" of a live token, else HTTP 401 with code 6005.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AppApi {
    private static final long TOKEN_SECONDS = 7200;

    private final JsonObject seed;
    private final StandInServer server;
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, String> vcodes = new HashMap<>();
    private int nextUid = 10001;
    private int nextGuest = 1;

    private static final class Token {
        String access;
        String refresh;
        String openId;
        long expires;
    }

    AppApi(JsonObject seed, StandInServer server) {
        this.seed = seed;
        this.server = server;
        for (JsonElement user : seed.getAsJsonArray("users")) {
            addUser(user.getAsJsonObject());
        }
    }

    String vcode(String mobile) {
        return vcodes.get(mobile);
    }

    void handle(StandInServer.Call call) throws IOException {
        if (call.path.equals("/oauth/token/")) {
            token(call);
            return;
        }
        Token token = live(bearer(call.header("Authorization")));
        if (token == null) {
            call.reply(401, envelope(6005, "access token invalid or expired", null));
            return;
        }
        String openId = call.param("open_id");
        JsonObject user;
        JsonObject data = new JsonObject();
        switch (call.path) {
            case "/oauth/me/":
                Token asked = live(call.param("access_token") != null ? call.param("access_token") : token.access);
                if (asked == null) {
                    call.reply(401, envelope(6005, "access token invalid or expired", null));
                    return;
                }
                data.addProperty("open_id", asked.openId);
                ok(call, data);
                return;
            case "/oauth/client_login/v2/":
                user = userBy("nick", call.param("username"));
                user = user != null ? user : userBy("mobile", call.param("username"));
                if (user == null) {
                    fail(call, 1221, "用户不存在");
                } else if (!same(user.get("password"), call.param("password"))) {
                    fail(call, 1222, "用户名或密码错误");
                } else {
                    ok(call, issue(user.get("open_id").getAsString()));
                }
                return;
            case "/oauth/client_login/":
                weiboLogin(call);
                return;
            case "/oauth/logout/":
                tokens.remove(token.access);
                refreshTokens.remove(token.refresh);
                data.addProperty("open_id", openId);
                ok(call, data);
                return;
            case "/register/vcode/send/":
                String mobile = call.param("mobile");
                if (empty(mobile)) {
                    fail(call, 1100, "请输入手机号");
                    return;
                }
                String code = String.format("%04d", StandInServer.RANDOM.nextInt(10000));
                vcodes.put(mobile, code);
                System.out.println("stand-in server: verification code for " + mobile + " is " + code);
                data.addProperty("resend_second", 60);
                ok(call, data);
                return;
            case "/register/vcode/validate/":
                if (same(call.param("code"), vcodes.get(call.param("mobile")))) {
                    ok(call, null);
                } else {
                    fail(call, 1104, "验证码错误");
                }
                return;
            case "/register/mobile/check/":
            case "/register/nick/check/":
            case "/register/email/check/":
                String field = call.path.split("/")[2];
                if (userBy(field, call.param(field)) != null) {
                    taken(call, field);
                } else {
                    ok(call, null);
                }
                return;
            case "/register/create/":
                register(call);
                return;
            case "/user/info/v2/":
                user = userBy("open_id", call.param("user_open_id"));
                if (user == null) {
                    fail(call, 1301, "用户不存在");
                } else {
                    ok(call, userInfo(user));
                }
                return;
            case "/setting/password/":
                changePassword(call);
                return;
            case "/message/list/":
                messages(call, userBy("open_id", openId));
                return;
            case "/message/unreadsize/":
                int unread = 0;
                for (JsonElement message : messagesOf(userBy("open_id", openId))) {
                    unread += message.getAsJsonObject().get("hasRead").getAsInt() == 0 ? 1 : 0;
                }
                data.addProperty("system", unread);
                ok(call, data);
                return;
            case "/message/readall/":
                for (JsonElement message : messagesOf(userBy("open_id", openId))) {
                    message.getAsJsonObject().addProperty("hasRead", 1);
                }
                ok(call, null);
                return;
            case "/prop/splash/":
                ok(call, seed.get("splash"));
                return;
            case "/activity/float_win/":
                ok(call, seed.get("float_win"));
                return;
            case "/prom/proto/":
                ok(call, seed.get("prom"));
                return;
            case "/prop/interstitial/":
                ok(call, seed.get("interstitial"));
                return;
            default:
                call.reply(404, envelope(404, "no such path: " + call.path, null));
        }
    }

    private void token(StandInServer.Call call) throws IOException {
        if ("client_credentials".equals(call.param("grant_type"))) {
            String[] client = {};
            String authorization = call.header("Authorization");
            if (authorization != null && authorization.toLowerCase().startsWith("basic ")) {
                try {
                    client = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                            StandardCharsets.UTF_8).split("::", 2);
                } catch (IllegalArgumentException e) {
                    client = new String[0];
                }
            }
            if (client.length != 2 || client[0].isEmpty() || client[1].isEmpty() || !client[0].equals(call.param("client_id"))) {
                call.reply(401, envelope(6001, "client authentication failed", null));
            } else {
                ok(call, issue("guest_" + nextGuest++));
            }
        } else if ("refresh_token".equals(call.param("grant_type")) && refreshTokens.containsKey(call.param("refresh_token"))) {
            Token old = refreshTokens.remove(call.param("refresh_token"));
            tokens.remove(old.access);
            ok(call, issue(old.openId));
        } else {
            call.reply(401, envelope(6006, "refresh token invalid", null));
        }
    }

    private JsonObject issue(String openId) {
        Token token = new Token();
        token.access = Long.toHexString(StandInServer.RANDOM.nextLong()) + Long.toHexString(StandInServer.RANDOM.nextLong());
        token.refresh = "r" + Long.toHexString(StandInServer.RANDOM.nextLong());
        token.openId = openId;
        token.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
        tokens.put(token.access, token);
        refreshTokens.put(token.refresh, token);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token.access);
        json.addProperty("refresh_token", token.refresh);
        json.addProperty("expires_in", TOKEN_SECONDS);
        json.addProperty("token_type", "bearer");
        return json;
    }

    private Token live(String access) {
        Token token = access == null ? null : tokens.get(access);
        return token != null && token.expires > System.currentTimeMillis() ? token : null;
    }

    private static String bearer(String authorization) {
        return authorization == null ? null : authorization.substring(authorization.lastIndexOf(' ') + 1);
    }

    /** Third-party login: a token the Weibo stand-in issued for that uid finds or makes its user. */
    private void weiboLogin(StandInServer.Call call) throws IOException {
        String uid = call.param("oauth_openId");
        if (!"weibo".equalsIgnoreCase(call.param("site_type")) || !server.weiboTokenOf(call.param("oauth_token"), uid)) {
            fail(call, 1223, "第三方授权失败");
            return;
        }
        JsonObject user = userBy("weibo_uid", uid);
        if (user == null) {
            String nick = call.param("oauth_nick");
            user = new JsonObject();
            user.addProperty("nick", userBy("nick", nick) == null ? nick : nick + "_" + uid);
            user.addProperty("weibo_uid", uid);
            JsonObject weiboUser = server.weiboUser(uid);
            if (weiboUser != null) {
                user.add("pic", weiboUser.get("profile_image_url"));
            }
            addUser(user);
        }
        ok(call, issue(user.get("open_id").getAsString()));
    }

    private void register(StandInServer.Call call) throws IOException {
        String mobile = call.param("mobile");
        String nick = call.param("nick");
        String email = call.param("email");
        if (empty(mobile) || empty(nick) || empty(call.param("password"))) {
            fail(call, 1100, "请填写手机号、昵称和密码");
        } else if (userBy("mobile", mobile) != null) {
            taken(call, "mobile");
        } else if (userBy("nick", nick) != null) {
            taken(call, "nick");
        } else if (!empty(email) && userBy("email", email) != null) {
            taken(call, "email");
        } else if (!same(call.param("vcode"), vcodes.get(mobile))) {
            fail(call, 1104, "验证码错误");
        } else {
            vcodes.remove(mobile);
            JsonObject user = new JsonObject();
            user.addProperty("nick", nick);
            user.addProperty("mobile", mobile);
            user.addProperty("password", call.param("password"));
            if (!empty(email)) {
                user.addProperty("email", email);
            }
            addUser(user);
            JsonObject data = new JsonObject();
            data.add("uid", user.get("uid"));
            data.add("nick", user.get("nick"));
            data.add("open_id", user.get("open_id"));
            ok(call, data);
        }
    }

    /** With the old password ("op") for the open_id's user, else with mobile and its code. */
    private void changePassword(StandInServer.Call call) throws IOException {
        String newPassword = call.param("np");
        JsonObject user = empty(call.param("op")) ? userBy("mobile", call.param("mobile"))
                : userBy("open_id", call.param("open_id"));
        if (empty(newPassword)) {
            fail(call, 1100, "请输入新密码");
        } else if (user == null) {
            fail(call, 1301, "用户不存在");
        } else if (!empty(call.param("op")) && !same(user.get("password"), call.param("op"))) {
            fail(call, 1201, "原密码错误");
        } else if (empty(call.param("op")) && !same(call.param("vcode"), vcodes.get(call.param("mobile")))) {
            fail(call, 1104, "验证码错误");
        } else {
            vcodes.remove(call.param("mobile"));
            user.addProperty("password", newPassword);
            ok(call, null);
        }
    }

    /** Newest first, a page of pageSize from pageNo (1 up); size counts all of the user's messages. */
    private void messages(StandInServer.Call call, JsonObject user) throws IOException {
        List<JsonElement> all = new ArrayList<>();
        for (JsonElement message : messagesOf(user)) {
            all.add(message);
        }
        all.sort((a, b) -> b.getAsJsonObject().get("createTime").getAsString()
                .compareTo(a.getAsJsonObject().get("createTime").getAsString()));
        int size = call.param("pageSize") == null ? 20 : Integer.parseInt(call.param("pageSize"));
        int from = (call.param("pageNo") == null ? 0 : Integer.parseInt(call.param("pageNo")) - 1) * size;
        JsonArray page = new JsonArray();
        for (JsonElement message : all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))) {
            page.add(message);
        }
        JsonObject data = new JsonObject();
        data.addProperty("size", all.size());
        data.add("messages", page);
        ok(call, data);
    }

    private static JsonArray messagesOf(JsonObject user) {
        return user == null ? new JsonArray() : user.getAsJsonArray("messages");
    }

    private void addUser(JsonObject user) {
        if (!user.has("uid")) {
            user.addProperty("uid", String.valueOf(nextUid));
        }
        nextUid = Math.max(nextUid, Integer.parseInt(user.get("uid").getAsString()) + 1);
        user.addProperty("open_id", "open_" + user.get("uid").getAsString());
        if (!user.has("messages")) {
            user.add("messages", new JsonArray());
        }
        users.add(user);
    }

    private JsonObject userBy(String field, String value) {
        for (JsonObject user : users) {
            if (value != null && user.has(field) && user.get(field).getAsString().equals(value)) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject userInfo(JsonObject user) {
        JsonObject info = new JsonObject();
        for (String field : new String[]{"uid", "nick", "pic", "email", "mobile"}) {
            info.add(field, user.get(field));
        }
        info.addProperty("gender", 0);
        info.add("type", new JsonArray());
        info.addProperty("sign", 0);
        info.addProperty("question_num", 0);
        info.addProperty("favorite_super_num", 0);
        return info;
    }

    private static void taken(StandInServer.Call call, String field) throws IOException {
        if (field.equals("mobile")) {
            fail(call, 1101, "该手机号已注册");
        } else if (field.equals("nick")) {
            fail(call, 1102, "该昵称已被使用");
        } else {
            fail(call, 1103, "该邮箱已注册");
        }
    }

    private static boolean same(Object a, String b) {
        String text = a instanceof JsonElement ? ((JsonElement) a).getAsString() : (String) a;
        return text != null && text.equals(b);
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    private static JsonObject envelope(int code, String msg, JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("msg", msg);
        envelope.add("data", data);
        return envelope;
    }

    private static void ok(StandInServer.Call call, JsonElement data) throws IOException {
        call.reply(200, envelope(0, "ok", data));
    }

    private static void fail(StandInServer.Call call, int code, String msg) throws IOException {
        call.reply(200, envelope(code, msg, null));
    }
}
