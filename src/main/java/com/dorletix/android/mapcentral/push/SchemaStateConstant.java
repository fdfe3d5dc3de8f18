/*
 * Action names, URL parts, parameter keys and numeric ids for the app's own schema URLs. The
 * action is the path segment after the host, and the PARAM_KEY values are query parameter names as
 * they would appear in the parsed parameter map.
 */
package com.dorletix.android.mapcentral.push;

public class SchemaStateConstant {
    /**
     * 活动链接, open h5 page
     */
    public static final String ACTION_OPEN_H5 = "h5";
    public static final String ACTION_SHOW_ARTICLE = "show_article";
    /**
     * open message center  page
     */
    public static final String ACTION_MSG_CENTER = "msgcenter";
    /**
     * open app main page
     */
    public static final String ACTION_MSG_MAIN = "main";

    public static final String APP_HOST = "sjbofflinemap";
    public static final String APP_SCHEMA = APP_HOST + "://";

    public static final String PARAM_KEY_MSGTYPE = "msgType";
    public static final String PARAM_KEY_NEED_LOGIN = "needLogin";
    public static final String PARAM_KEY_OTHER_UID = "otherUid";
    public static final String PARAM_KEY_VOCHER_URL = "vouchUrl";
    public static final String PARAM_KEY_FLOW_ID = "flowId";
    public static final String PARAM_KEY_TARGET_URL = "targetUrl";
    public static final String PARAM_KEY_TRIP_ID = "tripId";


    /**
     * action string mapping code
     */
    public static final int ID_OPEN_H5 = 257;
    public static final int ID_MSG_MAIN = 258;
    public static final int ID_MESSAGE = 259;

}
