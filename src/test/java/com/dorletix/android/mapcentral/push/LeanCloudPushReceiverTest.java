/*
 * Tests push handling end to end under Robolectric. The push helpers build the JSON the receiver
 * reads and send it as a broadcast. They then drain the main looper and fetch the notification
 * posted under the id that AppNotificationManager gives the first link's kind. The foreground test
 * covers three cases: an empty body, an alwaysAlert push that both notifies and starts
 * MsgDialogActivity, and a plain push that only notifies. The background test shows that with no
 * screen in front an alwaysAlert push starts nothing, and its notification later opens
 * MainActivity, which starts the dialog. Both tests read the started-activity queue in order, so
 * each read must follow the action that caused it.
 */
package com.dorletix.android.mapcentral.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.ui.activity.BaseActivity;
import com.dorletix.android.mapcentral.ui.activity.CommonWebActivity;
import com.dorletix.android.mapcentral.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LeanCloudPushReceiverTest {
    /**
     * PAGE is the target of the default and first link, and OFFER is the target of the second
     * link. The tests compare both against the CommonWebActivity.TAG_URL extra of the activity a
     * click or tap starts.
     */
    private static final String PAGE = "http://127.0.0.1/files/h5/page2.html";
    private static final String OFFER = "http://127.0.0.1/files/h5/index.html";

    /** The cloud's push broadcast; returns the notification it posted, or null. */
    private static Notification push(int alwaysAlert, String body) {
        // The default link has kind "h5", so the notification is looked up under the "h5" id.
        return push(alwaysAlert, body, "h5?targetUrl=" + PAGE);
    }

    private static Notification push(int alwaysAlert, String body, String schema) {
        // Every push built this way shares one fixed title and one fixed link label; only the body
        // and schema vary.
        return push(alwaysAlert, "新城市", body, link("去看看", schema));
    }

    private static String link(String title, String schema) {
        return "{\"title\":\"" + title + "\",\"schema_url\":\"sjbofflinemap://sjbofflinemap/" + schema + "\"}";
    }

    /** links: the schema_array entries; the notification is read under the first one's kind. */
    private static Notification push(int alwaysAlert, String title, String body, String links) {
        Application app = RuntimeEnvironment.getApplication();
        // Title, body and links are pasted into the JSON unescaped, so the test strings must not
        // contain quotes or backslashes.
        app.sendBroadcast(new Intent(BaseActivity.PUSH_ACTION).putExtra("com.avos.avoscloud.Data",
                "{\"action\":\"" + BaseActivity.PUSH_ACTION + "\",\"aps\":{\"alert\":{\"title\":\"" + title + "\",\"body\":\""
                        + body + "\"}},\"extra\":{\"alwaysAlert\":" + alwaysAlert + ",\"msgId\":\"m1\",\"schema_array\":["
                        + links + "]}}"));
        String schema = links.split("sjbofflinemap/")[1];
        // The broadcast is only delivered when the main looper runs, so idling it lets the
        // receiver post before the notification is read.
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification gives null when nothing was posted under that id, which is how an empty
        // body or a missing notification shows up in the asserts.
        return shadowOf(manager).getNotification(AppNotificationManager.getInstance().getNotificationId(schema.split("\\?")[0]));
    }

    /** The dialog's buttons each show at their full width, their labels on one line. */
    private static void assertWhole(MsgDialogActivity dialog, int... buttons) {
        // The failure message carries the label and the measured width. A button passes only if it
        // is shown, is at least its minimum width, and its text takes exactly one line.
        for (int id : buttons) {
            TextView button = (TextView) dialog.findViewById(id);
            assertTrue(button.getText() + " " + button.getWidth(), button.isShown()
                    && button.getWidth() >= button.getMinWidth() && button.getLineCount() == 1);
        }
    }

    /** Taps the notification; returns the activity it started. */
    private static Intent tap(Notification notification) throws Exception {
        // Sends the notification's PendingIntent and runs the looper so the launch is recorded.
        // The result is null when the tap started no activity.
        notification.contentIntent.send();
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** 前台：alwaysAlert 的推送弹出消息对话框并发通知；点通知打开 schema 的网页；正文为空不发通知 */
    @Test
    public void foregroundPushShowsDialogAndNotificationOpensItsPage() throws Exception {
        // MainActivity is set up first so the app has a screen in front. Clearing afterwards drops
        // whatever its setup launched, so later reads see only what pushes start.
        TestApp.server();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // An alwaysAlert push with an empty body posts no notification, and the next line shows it
        // also opens no dialog.
        assertNull(push(1, ""));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Notification notification = push(1, "东京上线了");
        assertEquals("新城市", shadowOf(notification).getContentTitle());
        assertEquals("东京上线了", shadowOf(notification).getContentText());
        assertNotNull(notification.getSmallIcon());
        // With a screen in front, the alwaysAlert push queued a MsgDialogActivity intent. Building
        // the activity from that intent shows what the user would see.
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MsgDialogActivity shown = Robolectric.buildActivity(MsgDialogActivity.class, dialog).setup().get();
        assertEquals("东京上线了", ((TextView) shown.findViewById(R.id.dialog_content)).getText().toString());
        assertTrue(shown.getWindow().isFloating());
        assertWhole(shown, R.id.schema_cancel, R.id.schema_confirm);
        // With one link the dialog has cancel and confirm buttons. Confirm opens the link's
        // targetUrl in CommonWebActivity.
        shown.findViewById(R.id.schema_confirm).performClick();
        assertEquals(PAGE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getStringExtra(CommonWebActivity.TAG_URL));

        // two links: cancel and both links show whole, on the default and on a 360dp phone screen
        push(1, "大屿山徒步", "新路线", link("看路线", "h5?targetUrl=" + PAGE) + "," + link("看优惠", "h5?targetUrl=" + OFFER));
        // The two-link push uses the layout with all_cancel, first_schema and second_schema. Its
        // dialog intent is read from the queue just like the one-link case.
        dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertWhole(Robolectric.buildActivity(MsgDialogActivity.class, dialog).setup().get(),
                R.id.all_cancel, R.id.first_schema, R.id.second_schema);
        // setQualifiers only affects activities built after it, so the same dialog intent is built
        // again to be measured on the narrower screen.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        shown = Robolectric.buildActivity(MsgDialogActivity.class, dialog).setup().get();
        assertWhole(shown, R.id.all_cancel, R.id.first_schema, R.id.second_schema);
        // The second link's button opens its own targetUrl, OFFER, not the first link's PAGE.
        shown.findViewById(R.id.second_schema).performClick();
        assertEquals(OFFER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getStringExtra(CommonWebActivity.TAG_URL));

        // With alwaysAlert 0 only the notification is posted. Tapping it opens the h5 page
        // directly in CommonWebActivity.
        Intent opened = tap(push(0, "巴黎上线了"));
        assertEquals(CommonWebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(PAGE, opened.getStringExtra(CommonWebActivity.TAG_URL));
        // a kind that has no schema state opens nothing
        assertNull(tap(push(0, "消息", "msgcenter?msgType=1")));
    }

    /** 后台：点 alwaysAlert 推送的通知打开应用，主页面弹出推送对话框 */
    @Test
    public void backgroundNotificationOpensTheAppWithTheDialog() throws Exception {
        // No activity is set up here, so nothing is in front when the alwaysAlert push arrives and
        // no dialog is queued.
        TestApp.server();
        Notification notification = push(1, "纽约上线了");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // the pushed page opened from the background and closed: no screen shows, so no dialog
        Robolectric.buildActivity(CommonWebActivity.class, tap(push(0, "巴黎上线了"))).setup().pause().stop();
        // The page opened from a tap was paused and stopped, so this alwaysAlert push again finds
        // no screen and queues nothing.
        push(1, "伦敦上线了");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The first notification is still held from the start of the test. Tapping it now opens
        // MainActivity, and setting that activity up with the tap intent makes it start the dialog
        // with the push data attached.
        Intent opened = tap(notification);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MsgDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.hasExtra(LeanCloudPushReceiver.NOTIFICATION_ACTION_DATA));
    }
}
