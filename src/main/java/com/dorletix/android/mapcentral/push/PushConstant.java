/*
 * Holds string keys shared by the push code. The receiver and SchemaStateManager put FROM_PUSH,
 * PUSH_SHOW_DIALOG and PUSH_APP_BACKGROUND on launch intents, and PUSH_SHOW_DIALOG also serves as
 * a saved preference key.
 */
package com.dorletix.android.mapcentral.push;

public class PushConstant {

    /**
     * 是否从push消息中启动的这个页面
     */
    public static final String FROM_PUSH = "from_push";
    /**
     * 是否是处于后台上推送
     */
    public static final String PUSH_APP_BACKGROUND = "app_background";
    /**
     * 是否需要显示dialog
     */
    public static final String PUSH_SHOW_DIALOG = "show_dialog";
    /**
     * dialog 的标题
     */
    public static final String PUSH_DIALOG_TITLE = "dialog_title";
    /**
     * dialog 的消息内容
     */
    public static final String PUSH_DIALOG_CONTENT = "dialog_content";
    /**
     * dialog 的确定按钮
     */
    public static final String PUSH_DIALOG_CONFIRM = "dialog_confirm";

    /**
     * Log tag the receiver uses when it logs incoming push data.
     */
    public static final String TAG_PUSH = "dorletix_push";

    public static final String PUSH_SCHEMA = "push_schema";

}
