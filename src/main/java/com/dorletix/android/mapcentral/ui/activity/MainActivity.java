/*
 * Hosts the three-page main screen: a tab strip over a pager holding the map list, the downloaded
 * maps and a web page. Above them sits a toolbar whose contents depend on the selected page and on
 * the login state. onCreate binds the views, wires the pager, and then either checks for unread
 * messages or opens a push dialog. onPostCreate counts the local maps. onStart subscribes to push
 * channels, registers a local receiver for sync results, loads the floating icon and refreshes the
 * splash cache, and onStop unregisters the receiver. Fragments call back through the two listener
 * interfaces, and h5Fragment lets Back walk the web page's history first.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.dorletix.android.mapcentral.Constants;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.db.DBThread;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.entities.LocalMapUtil;
import com.dorletix.android.mapcentral.model.MsgMode;
import com.dorletix.android.mapcentral.model.ResultSet;
import com.dorletix.android.mapcentral.model.ad.FloatWin;
import com.dorletix.android.mapcentral.push.MsgDialogActivity;
import com.dorletix.android.mapcentral.push.MsgDialogActivity_;
import com.dorletix.android.mapcentral.push.PushDataModel;
import com.dorletix.android.mapcentral.request.ADCacheUtil;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.service.SyncMapDataService;
import com.dorletix.android.mapcentral.ui.fragment.BaseFragment;
import com.dorletix.android.mapcentral.ui.fragment.DownloadFragment;
import com.dorletix.android.mapcentral.ui.fragment.H5Fragment;
import com.dorletix.android.mapcentral.ui.fragment.MapListFragment;
import com.dorletix.android.mapcentral.utils.AppUtils;
import com.dorletix.android.mapcentral.utils.SJBPrefUtils;
import com.dorletix.android.mapcentral.utils.ToastUtils;
import com.dorletix.android.mapcentral.utils.glid.PicassoUtils;
import com.squareup.sqlbrite.SqlBrite;
import com.trello.rxlifecycle.ActivityEvent;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import rx.android.schedulers.AndroidSchedulers;
import rx.android.schedulers.HandlerScheduler;
import rx.functions.Action1;
import rx.functions.Func1;

public class MainActivity extends BaseActivity implements
        DownloadFragment.OnFragmentInteractionListener, MapListFragment.OnFragmentInteractionListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    @Bind(R.id.toolbar) Toolbar mToolbar;
    @Bind(R.id.tab_layout) TabLayout mTabLayout;
    @Bind(R.id.view_pager) ViewPager mViewPager;
    @Bind(R.id.text_toolbar) AppCompatTextView mTextToolbar;
    @Bind(R.id.image_toolbar) AppCompatImageView mImageToolbar;
    @Bind(R.id.image_avatar) CircleImageView mImageAvatar;
    @Bind(R.id.layout_root) CoordinatorLayout mLayoutRoot;
    @Bind(R.id.float_win)
    ImageView float_win;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so sync results reach
     * this screen only while it is started.
     */
    private SyncResultReceiver syncResultReceiver;
    /**
     * True when the activity was opened from a notification. It suppresses the unread-message
     * check and enables showPushDialogIfNeeded, which sets it back to false once the dialog is
     * launched.
     */
    private boolean fromPush=false;

    @SuppressLint("SdCardPath")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocalMapUtil.initAccessFile(this);

        setContentView(R.layout.activity_main);

        // Must run after setContentView so the generated binder can find the views. Every later
        // use of the bound fields depends on it.
        ButterKnife.bind(this);
        fromPush = getIntent().getBooleanExtra("from_push", false);
        if(!fromPush) {
            // A launch from a push skips the server query for unread system messages, so the push
            // dialog and the latest-message dialog are not both opened.
            checkUnreadMessages();
        }
        syncResultReceiver = new SyncResultReceiver();

        setSupportActionBar(mToolbar);

        // All built-in bar elements are turned off, so the bar shows only the text, image and
        // avatar views inside mToolbar that updateToolbarForPage manages.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar()
                    .setDisplayShowCustomEnabled(false);
            getSupportActionBar()
                    .setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
        }

        MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        // Starts on page 1, the downloaded maps. Because this happens before the listener below is
        // added, onPageSelected does not run for it; onResume sets up the toolbar for the starting
        // page instead.
        mViewPager.setCurrentItem(1);
        mTabLayout.setupWithViewPager(mViewPager);
        // Only page selection matters. Each change rebuilds the toolbar for the new page, and
        // scroll offsets and scroll states are ignored.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override public void onPageSelected(int position) {
                updateToolbarForPage(position);
            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        });
        // 如果从push启动，可能会弹开推送对话框
        showPushDialogIfNeeded();
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 统计本地地图数量，查询完成后切换到我的地图页
        SqlBrite sqLiteBrite = SqlBrite.create();
        // Counts local maps in the listed states. The query runs on the DB handler thread and the
        // result arrives on the main thread. The subscription ends at DESTROY, so the callback
        // never touches views after that. Because this is a content provider query, it fires again
        // whenever CityMap.CONTENT_URI reports a change, so only the first count selects page 1.
        sqLiteBrite.wrapContentProvider(getContentResolver()).createQuery(CityMap.CONTENT_URI,
                new String[] { "count(city_map_object_id)" },
                "`city_map_state` in (?,?,?,?,?) ", new String[] { String.valueOf(CityMap.STATE_NORMAL),
                        String.valueOf(CityMap.STATE_NEED_UPDATE), String.valueOf(CityMap.STATE_UPDATE_FINISH),
                        String.valueOf(CityMap.STATE_UPDATE_PROGRESS), String.valueOf(CityMap.STATE_UPDATE_STOP) }, null, false)
                .mapToOne(new Func1<Cursor, Integer>() {
                    // The query selects a single count column, so column 0 of the one row holds
                    // the number of matching maps.
                    @Override public Integer call(Cursor cursor) {
                        return cursor.getInt(0);
                    }
                }).take(1).subscribeOn(HandlerScheduler.from(DBThread.getHandler()))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Integer>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Action1<Integer>() {
                    @Override public void call(Integer count) {
                        // The count itself is not used. Any result, including 0, moves the pager
                        // to page 1.
                        mViewPager.setCurrentItem(1);
                    }
                }, new Action1<Throwable>() {
                    @Override public void call(Throwable throwable) {
                        Log.e(MainActivity.TAG, "query data error", throwable);
                    }
                });
    }

    /**
     * The fragment argument is unused. Every caller reaches the same login flow.
     */
    @Override public void showLogin(Fragment instance) {
        login();
    }

    @Override public void showSettings(Fragment instance) {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    /**
     * Rebuilds the toolbar on every resume, so a login or logout done in another screen is
     * reflected on return. It also covers the starting page, which the page listener never
     * reports.
     */
    @Override protected void onResume() {
        super.onResume();
        updateToolbarForPage(mViewPager.getCurrentItem());
    }

    @Override protected void onStart() {
        super.onStart();
        // Registers the push callback each time the activity starts, not just once in onCreate.
        registerPushCallback(MainActivity.class);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(syncResultReceiver, SyncMapDataService.getIntentFilter());
        loadFloatWin();
        ADCacheUtil.updateSplash(getThisActivity());
    }

    @Override protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncResultReceiver);
    }

    /**
     * Page 0 shows the app name and the launcher logo. Page 1 shows the avatar and a button whose
     * action depends on login. Any other page, here the web page, hides the whole toolbar. Click
     * listeners are replaced on every call, so a button never keeps the action from the other
     * login state.
     */
    private void updateToolbarForPage(int position) {
        if (position == 0) {
            mToolbar.setVisibility(View.VISIBLE);
            mTextToolbar.setText(getText(R.string.app_name));
            mTextToolbar.setTextSize(20f);

            mImageAvatar.setVisibility(View.GONE);
            mImageToolbar.setVisibility(View.VISIBLE);
            mTextToolbar.setBackgroundColor(
                    ContextCompat.getColor(this, android.R.color.transparent));
            mImageToolbar.setImageResource(R.mipmap.ic_launcher);
            mImageToolbar.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    MobclickAgent.onEvent(v.getContext(), "3x_ClickLogoButton");
                }
            });
        } else if (position == 1) {
            mToolbar.setVisibility(View.VISIBLE);
            mTextToolbar.setBackgroundResource(R.drawable.background_toolbar_button);
            mImageToolbar.setVisibility(View.GONE);
            mImageAvatar.setVisibility(View.VISIBLE);
            // 按照登录状态显示下载同步按钮或登录按钮
            if (checkLoginState()) {
                Glide.with(this).load(ApiUtils.getInstance().getUser().avatar)
                        .crossFade()
                        .centerCrop()
                        .placeholder(R.drawable.ic_account_avatar_default)
                        .error(R.drawable.ic_account_avatar_default)
                        .into(mImageAvatar);
                mTextToolbar.setText(R.string.sync_map_data);
                mTextToolbar.setTextSize(13f);
                mTextToolbar.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        MobclickAgent.onEvent(v.getContext(), "3x_PressedSyncMapDataButton");
                        // 按下同步地图数据按钮进行同步操作
                        startSyncServiceIfNotRunning();

                    }
                });
                mImageAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent intent=new Intent(MainActivity.this,PersonalInfoActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                mImageAvatar.setImageResource(R.drawable.ic_account_avatar_default);
                mTextToolbar.setText(R.string.sync_map_data_not_login);
                mTextToolbar.setTextSize(13f);
                mTextToolbar.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        login();
                    }
                });
                mImageAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        login();
                    }
                });
            }
        } else {
            mToolbar.setVisibility(View.GONE);
        }
    }

    @Override public void onClickSearch(Fragment instance) {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Finds the page-1 fragment under the tag FragmentPagerAdapter gives it and reloads its data.
     * If that page has not been created yet, the lookup returns null, instanceof is false, and
     * nothing happens.
     */
    @Override public void onCityMapsUpdate(Fragment instance) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(
                buildPagerFragmentTag(R.id.view_pager, 1));
        if (fragment instanceof DownloadFragment) {
            ((DownloadFragment) fragment).loadData();
        }
    }

    /**
     * Looks for a running service with the sync service's class name first, so pressing the sync
     * button again during a sync does not start a second one.
     */
    private void startSyncServiceIfNotRunning() {
        if (!AppUtils.isServiceRunning(this, SyncMapDataService.class.getName())) {
            SyncMapDataService.startService(getApplicationContext());
        }
    }

    /**
     * Rebuilds the tag FragmentPagerAdapter assigns, with the default item id equal to the
     * position. For example, view id 42 and position 1 give "android:switcher:42:1".
     */
    private static String buildPagerFragmentTag(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    /**
     * Handles the two result actions of the sync service and ignores any other action. An error
     * shows a snackbar that stays until dismissed, with a message chosen from the error code; the
     * code falls back to 0 when the extra is missing. Success shows a toast.
     */
    class SyncResultReceiver extends BroadcastReceiver {

        private SyncResultReceiver() {
        }

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(SyncMapDataService.ACTION_ERROR)) {
                int errorCode = intent.getIntExtra("error", 0);
                final Snackbar snackbar = Snackbar.make(mLayoutRoot,
                        Constants.getDefaultErrorMessage(context, errorCode),
                        Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.snackbar_dismiss, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                showSnackbar(snackbar);
            } else if (action.equals(SyncMapDataService.ACTION_SUCCESS)) {
                ToastUtils.showToast(MainActivity.this,
                        getString(R.string.sync_notification_content_succeed));
            }
        }
    }

    /**
     * Supplies three fixed pages. Page order matters elsewhere: onPostCreate and the toolbar code
     * use page 1, and onBackPressed uses page 2.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only when the fragment manager holds no fragment for the position. The default
         * branch is not reached while getCount returns 3.
         */
        @Override public Fragment getItem(int position) {
            BaseFragment fragment;
            switch (position) {
                case 0:
                    fragment = MapListFragment.newInstance();
                    break;
                case 1:
                    fragment = DownloadFragment.newInstance();
                    break;
                case 2:
                    // Kept in the activity field so onBackPressed can reach the web view.
                    h5Fragment=H5Fragment.getSJBMain();
                    fragment = h5Fragment;
                    break;
                default:
                    fragment = DownloadFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // A fragment restored after recreation skips getItem, so the web page field is set here.
            if (position == 2) {
                h5Fragment = (H5Fragment) item;
            }
            return item;
        }

        @Override public int getCount() {
            return 3;
        }

        @Override public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = getString(R.string.map_list);
                    break;
                case 1:
                    title = getString(R.string.my_map);
                    break;
                case 2:
                    title = getString(R.string.sjb_main);
                    break;
                // Positions outside 0 to 2 fall back to the map list title.
                default:
                    title = getString(R.string.map_list);
            }
            return title;
        }
    }
    /**
     * Sets the default push callback and subscribes this activity to three channels, then sets the
     * default again. The installation id is logged under the tag "hwr". The installation is saved
     * in the background, and when that save finishes, with or without an error, it is saved once
     * more without a callback.
     */
    private void registerPushCallback(Class cls) {
        PushService.setDefaultPushCallback(this, cls);
        PushService.subscribe(this, "public", cls);
        PushService.subscribe(this, "private", cls);
        PushService.subscribe(this, "protected", cls);
        PushService.setDefaultPushCallback(this, cls);
        Log.d("hwr", "AVOS getInstallationId  " + AVInstallation.getCurrentInstallation().getInstallationId());
        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                AVInstallation.getCurrentInstallation().saveInBackground();
            }
        });
    }

    private void loadFloatWin(){
        // Only success is handled. The other callbacks are empty, so a failed request leaves the
        // icon as the layout defines it.
        ApiUtils.getInstance().float_win(new ApiUtils.RequestObserver<FloatWin>() {
            @Override
            protected void onRequestSuccess(ResultSet<FloatWin> data) {
                showFloatWin(data.data);
            }

            @Override
            protected void onReexcute() {

            }

            @Override
            protected void shouldLogin() {

            }

            @Override
            protected void onRequestError(int code, String msg, Throwable e) {

            }
        });
    }
    private  void showFloatWin(final FloatWin floatWin){
        // When canShow is false, no image is loaded and no click listener is set. When it is true,
        // the icon is loaded and a click opens the icon's web address in CommonWebActivity.
        if(floatWin.canShow()) {
            PicassoUtils.setPicassoDefault(float_win, floatWin.getIcon_url());
            float_win.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonWebActivity.launch(getThisActivity(), floatWin.getH5_url(), true);
                }
            });
        }
    }
    /**
     * Opens the dialog only when the intent's "show_dialog" extra and the saved "show_dialog"
     * preference are both true. It then clears the preference and fromPush, so the same push does
     * not open the dialog again on a later call.
     */
    private void showPushDialogIfNeeded(){
        if(!fromPush)
            return;
        Intent intent=getIntent();
        if(!intent.getBooleanExtra("show_dialog",false)||!SJBPrefUtils.getInstance().getBoolean("show_dialog",false))
            return;
        PushDataModel pushDataModel=intent.getParcelableExtra("notification_action_data");
        MsgDialogActivity.launch(this,pushDataModel);
        SJBPrefUtils.getInstance().saveBoolean("show_dialog",false);
        fromPush=false;
    }
    //加载最近一条未读系统消息
    private void loadRecentMessage(){
        // Opens a dialog for the first returned message and then marks every message read. An
        // empty result does nothing, so nothing is marked read.
        ApiUtils.getInstance().msgRecent(new ApiUtils.RequestObserver<MsgMode>() {
            @Override
            protected void onRequestSuccess(ResultSet<MsgMode> data) {
                MsgMode msgMode=data.data;
                if(msgMode.getSize()>0){
                    MsgDialogActivity_.launch(getThisActivity(),msgMode.getMessages().get(0));
                    markAllMessagesRead();
                }
            }

            @Override
            protected void onReexcute() {

            }

            @Override
            protected void shouldLogin() {

            }

            @Override
            protected void onRequestError(int code, String msg, Throwable e) {

            }
        });
    }
    //检查是否有未读系统消息
    private void checkUnreadMessages(){
        // First step of the chain checkUnreadMessages, loadRecentMessage, markAllMessagesRead.
        // Only the "system" count from the response is read, and a count above 0 loads the latest
        // message.
        ApiUtils.getInstance().unreadSize(new ApiUtils.RequestObserver<JsonObject>() {
            @Override
            protected void onRequestSuccess(ResultSet<JsonObject> data) {
                JsonObject jsonObject=data.data;
                int num=jsonObject.get("system").getAsInt();
                if(num>0){
                    loadRecentMessage();
                }
            }

            @Override
            protected void onReexcute() {

            }

            @Override
            protected void shouldLogin() {

            }

            @Override
            protected void onRequestError(int code, String msg, Throwable e) {

            }
        });
    }
    private void markAllMessagesRead(){
        // The result is ignored: every callback is empty, so a failure is silent.
        ApiUtils.getInstance().readAll(new ApiUtils.RequestObserver<Void>() {
            @Override
            protected void onRequestSuccess(ResultSet<Void> data) {

            }

            @Override
            protected void onReexcute() {

            }

            @Override
            protected void shouldLogin() {

            }

            @Override
            protected void onRequestError(int code, String msg, Throwable e) {

            }
        });
    }

    /**
     * Set by the pager adapter when page 2 is created or restored, and null until then.
     */
    H5Fragment h5Fragment;
    @Override
    public void onBackPressed() {
        // Back steps through the web page's history only while page 2 is selected and has history.
        // In every other case it takes the default action. The null check covers the case where
        // page 2 has never been created.
        if(h5Fragment!=null&&h5Fragment.mWebView.canGoBack()&&mViewPager.getCurrentItem()==2){
            h5Fragment.mWebView.goBack();
        }else{
            super.onBackPressed();
        }
    }
}
