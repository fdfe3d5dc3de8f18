/*
 * Tests suggesting a city from an empty search result. Searching for CITY leads to
 * SearchResultEmptyFragment, and btn_suggest opens AddSuggestCityActivity. suggest() types CITY,
 * submits it, and waits for the progress dialog to close. The first submission saves one
 * SuggestCity record, keeps its objectId through PrefUtils, hides the name field and changes the
 * title. A second submission adds no record and leaves the form as it was. After registering and
 * logging in, the UpdateObjectIdsService that login starts writes the user's openId onto the
 * record and empties the kept ids.
 */
package com.dorletix.android.mapcentral.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.service.UpdateObjectIdsService;
import com.dorletix.android.mapcentral.ui.fragment.SearchResultEmptyFragment;
import com.dorletix.android.mapcentral.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AddSuggestCityActivityTest {

    /**
     * records() finds SuggestCity records by this keyword, so their count shows how many times the
     * suggestion was saved.
     */
    static final String CITY = "j12-atlantis";

    static List<AVObject> records() throws Exception {
        return new AVQuery<AVObject>("SuggestCity").whereEqualTo("keyword", CITY).find();
    }

    static AddSuggestCityActivity suggest(Intent intent) throws Exception {
        AddSuggestCityActivity activity = Robolectric.buildActivity(AddSuggestCityActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.input_name)).setText(CITY);
        activity.findViewById(R.id.button).performClick();
        // The save request ends when the latest dialog stops showing, so the assertions after
        // suggest() see its result.
        TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /** 无结果页推荐城市：存到云端并记下 id；同一推荐不再存、表单不变；登录后 id 关联到用户并清掉 */
    @Test
    public void savesTheSuggestionOnceAndTiesItToTheUserAfterLogin() throws Exception {
        StandInServer server = TestApp.server();
        // The search needs an access token, so the test waits until oauth has filled one in.
        TestApp.waitUntil(() -> ApiUtils.getInstance().getAccessToken().accessToken != null);
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchActivityTest.search(search, CITY);
        TestApp.waitUntil(() -> search.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof SearchResultEmptyFragment);
        search.findViewById(R.id.btn_suggest).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();

        AddSuggestCityActivity activity = suggest(intent);
        assertEquals(activity.getString(R.string.search_result_empty_title_2),
                ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.input_name).getVisibility());
        String id = records().get(0).getObjectId();
        // The only id kept is the one of the record just saved.
        assertEquals(Collections.singleton(id), PrefUtils.getObjectIds(activity));

        activity = suggest(intent);
        assertEquals(1, records().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_name).getVisibility());
        assertEquals(activity.getString(R.string.add_suggest_city_title),
                ((TextView) activity.findViewById(R.id.text_title)).getText().toString());

        // Registers a new user with the verification code the server issued for that number,
        // blocking on the first result of each call.
        ApiUtils.getInstance().sendVcode("13900001212").toBlocking().first();
        ApiUtils.getInstance().register(null, "13900001212", "j12suggester", "suggest12",
                server.vcode("13900001212")).toBlocking().first();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.login(null, "j12suggester", "suggest12");
        TestApp.waitUntil(login::isFinishing);
        Intent started = shadowOf(login.getApplication()).getNextStartedService();
        // Runs the service that login started. The record then carries the logged-in openId as
        // userId, and the kept ids are empty.
        Robolectric.buildIntentService(UpdateObjectIdsService.class, started).create().handleIntent();
        assertEquals(ApiUtils.getInstance().getOpenId(), records().get(0).getString("userId"));
        assertTrue(PrefUtils.getObjectIds(login).isEmpty());
    }
}
