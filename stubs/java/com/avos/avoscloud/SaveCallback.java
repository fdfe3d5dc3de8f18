/*
 * Stand-in for the LeanCloud SDK's SaveCallback: told the outcome of AVObject.saveInBackground,
 * on the background thread that saved (e is null on success).
 */
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
