/*
 * Stand-in for the LeanCloud SDK's AVUser: a cloud user, class "_User" on the stand-in server
 * (its username unique there, its password never sent back).
 */
package com.avos.avoscloud;

public class AVUser extends AVObject {
    public AVUser() {
        super("_User");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public void setMobilePhoneNumber(String phone) {
        put("mobilePhoneNumber", phone);
    }

    public static AVQuery<AVUser> getQuery() {
        return new AVQuery<>("_User");
    }

    /** The app never signs a user in through the SDK, so the stand-in has no session to end. */
    public static void logOut() {
    }
}
