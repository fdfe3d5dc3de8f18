/*
 * Lists the maps whose state in the local table is not 0, in a grid backed by MapListAdapter.
 * loadData reads the table once on the DB thread through the content provider, marks downloading
 * maps as paused when the download service is not running, and fills the adapter on the main
 * thread. It runs on resume, on pull to refresh, on LocalMapAttachEvent, and on download
 * broadcasts for maps not already shown. Broadcasts and EventBus events are only received between
 * onStart and onStop. Errors from the adapter or from error broadcasts appear as a single
 * indefinite snackbar. The hosting activity must implement OnFragmentInteractionListener.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorletix.android.mapcentral.Constants;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.adapter.MapListAdapter;
import com.dorletix.android.mapcentral.db.DBThread;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.service.CityMapDownloadService;
import com.dorletix.android.mapcentral.ui.LocalMapAttachEvent;
import com.dorletix.android.mapcentral.utils.AppUtils;
import com.dorletix.android.mapcentral.view.UltimateRecyclerView;
import com.squareup.sqlbrite.SqlBrite;

import de.greenrobot.event.EventBus;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * @description 我的地图：本地表里已下载和下载中的地图（状态不为 0），与城市列表同一个适配器和下载广播
 */
public class DownloadFragment extends BaseFragment {

    /**
     * Cast from the hosting activity in onAttach, so that cast throws if the activity does not
     * implement the interface; null after onDetach.
     */
    private OnFragmentInteractionListener listener;
    private MapListAdapter adapter;
    private UltimateRecyclerView mRecyclerView;
    /**
     * Null until the first read; afterwards it holds the latest read's subscription, even after
     * that read completes.
     */
    private Subscription loading;

    /**
     * 列表里有的地图就地更新，其他的（新开始下载、取消、删除）重新读本地表
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CityMap cityMap = intent.getParcelableExtra("city_map");
            // indexOf matches through CityMap.equals on the adapter's current list.
            int index = adapter.getAll().indexOf(cityMap);
            // A map whose state is now 0 is not patched in place; the reload leaves it out,
            // because only non-zero states are listed.
            if (index >= 0 && cityMap.getState() != 0) {
                adapter.set(index, cityMap);
            } else {
                loadData();
            }
            // Error broadcasts update the list like any other broadcast; the snackbar is shown in
            // addition.
            if (CityMapDownloadService.ACTION_ERROR.equals(intent.getAction())) {
                // A missing error extra gives 0, which getDefaultErrorMessage turns into the
                // generic message.
                showError(intent.getIntExtra("error", 0), intent.getStringExtra("status"));
            }
        }
    };

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRecyclerView = (UltimateRecyclerView) inflater.inflate(R.layout.fragment_map_list, container, false);
        return mRecyclerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        adapter = new MapListAdapter(getActivity());
        adapter.setOnErrorListener(new MapListAdapter.OnErrorListener() {
            @Override
            public void onError(MapListAdapter adapter, int errorCode) {
                showError(errorCode, null);
            }
        });
        mRecyclerView.setLayoutManager(new GridLayoutManager(view.getContext(),
                getResources().getInteger(R.integer.span_count_map_list)));
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        // The progress indicator stays until the first loadData result or error replaces it.
        mRecyclerView.getEmptyView().showProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads again each time the page becomes visible, which also covers the first display
        // after onViewCreated.
        loadData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Broadcasts sent while the fragment is stopped are missed; the reload in onResume catches
        // up on them.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(receiver, CityMapDownloadService.getIntentFilter());
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * CityMap.save 存入内置城市（已安装）后发出
     */
    public void onEventMainThread(LocalMapAttachEvent event) {
        loadData();
    }

    @Override
    public String getPageName() {
        return getString(R.string.page_name_my_map);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_download, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // 登录项只在未登录时出现
        menu.findItem(R.id.action_login).setVisible(!checkLoginState());
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // The host activity opens the screens; the fragment only passes itself along.
            listener.showSettings(this);
        } else if (item.getItemId() == R.id.action_login) {
            listener.showLogin(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 重新读本地表。视图还没建好时什么也不做，onResume 会再读。
     */
    public void loadData() {
        if (adapter == null || getContext() == null) {
            return;
        }
        // Cancels any read still in flight, so its late result cannot overwrite this one's.
        if (loading != null) {
            loading.unsubscribe();
        }
        // The application context is kept by the callback for the service check below.
        final Context context = getContext().getApplicationContext();
        // first() takes only the first list emitted and then completes, so each loadData is a
        // single read; it runs on DBThread, is delivered on the main thread, and is dropped when
        // the fragment's lifecycle ends.
        loading = CityMap.query(SqlBrite.create().wrapContentProvider(context.getContentResolver()),
                CityMap.Columns.STATE + " != ?", new String[]{"0"})
                .first()
                .subscribeOn(DBThread.scheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<List<CityMap>>bindToLifecycle())
                .subscribe(new Action1<List<CityMap>>() {
                    @Override
                    public void call(List<CityMap> maps) {
                        // 下载服务没在运行时，下载中的地图实际已暂停（2 -> 3，6 -> 7），同城市列表
                        boolean running = AppUtils.isServiceRunning(context,
                                CityMapDownloadService.class.getName());
                        for (CityMap map : maps) {
                            // Example: a map read with state 6 is shown as 7. Only these in-memory
                            // copies change; the table keeps the stored state.
                            if (!running && (map.getState() == 2 || map.getState() == 6)) {
                                map.setState(map.getState() + 1);
                            }
                        }
                        // Stops the pull-to-refresh spinner whether or not the read came from a
                        // swipe.
                        mRecyclerView.setRefreshing(false);
                        // Replaces the whole list, so maps that are no longer in the result
                        // disappear.
                        adapter.clear();
                        adapter.addAll(maps);
                        // For an empty result, the my_map_empty message is shown in place of the
                        // grid.
                        if (maps.isEmpty()) {
                            mRecyclerView.getEmptyView().showEmpty(R.string.my_map_empty);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mRecyclerView.setRefreshing(false);
                        mRecyclerView.showEmptyView();
                        // The exception's message is shown as it is; tapping it shows progress
                        // again and retries the read.
                        mRecyclerView.getEmptyView().showEmpty(throwable.getMessage(),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mRecyclerView.getEmptyView().showProgress();
                                        loadData();
                                    }
                                });
                    }
                });
    }

    /**
     * 与城市列表相同：没有状态文字时按错误码取默认提示，一直显示到点“知道了”
     */
    private void showError(int errorCode, String status) {
        if (TextUtils.isEmpty(status)) {
            // Example: with an empty status and errorCode 17, the text is
            // default_error_no_disk_space.
            status = Constants.getDefaultErrorMessage(getContext().getApplicationContext(), errorCode);
        }
        // Indefinite, so it stays until its action is tapped or another snackbar replaces it.
        final Snackbar snackbar = Snackbar.make(getView(), status, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.snackbar_dismiss, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        // showSnackbar first dismisses any snackbar still showing, so at most one is visible.
        showSnackbar(snackbar);
    }

    /**
     * Implemented by the hosting activity; both calls pass this fragment.
     */
    public interface OnFragmentInteractionListener {
        void showLogin(Fragment fragment);

        void showSettings(Fragment fragment);
    }
}
