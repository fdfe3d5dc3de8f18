/*
 * Shows the city maps in a grid backed by MapListAdapter, first from the local content provider
 * and then from a remote query, or from a bundled JSON asset when offline. onActivityCreated calls
 * loadCityMaps(true), which fills the adapter and then starts refreshMaps. refreshMaps merges each
 * remote map with its stored row, sorts the maps by pinyin, shows them and hands them to
 * saveCityMaps, which writes them on the database scheduler. Pull-to-refresh runs
 * refreshMaps(true) instead. Between onStart and onStop a local broadcast receiver replaces
 * adapter items with map states sent by CityMapDownloadService and shows a snackbar for error
 * broadcasts.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUtils;
import com.dorletix.android.mapcentral.Constants;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.adapter.MapListAdapter;
import com.dorletix.android.mapcentral.db.DBThread;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.entities.LocalMapUtil;
import com.dorletix.android.mapcentral.service.CityMapDownloadService;
import com.dorletix.android.mapcentral.ui.events.LocalMapEvent;
import com.dorletix.android.mapcentral.utils.AppUtils;
import com.dorletix.android.mapcentral.utils.NetUtil;
import com.dorletix.android.mapcentral.view.UltimateRecyclerView;
import com.squareup.sqlbrite.SqlBrite;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * @description 城市列表
 */
public class MapListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Log tag used by the refresh and save error handlers.
     */
    private static final String TAG = MapListFragment.class.getSimpleName();

    /**
     * Host activity, cast in onAttach and cleared in onDetach; it handles search clicks and is
     * told when a remote refresh finished.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Created in onViewCreated; the load callbacks and the receiver read and replace its items on
     * the main thread.
     */
    private MapListAdapter adapter;
    /**
     * Created once in onCreate, so the same instance is registered in onStart and unregistered in
     * onStop.
     */
    private CityMapReceiver receiver;

    /**
     * Filled by ButterKnife in onCreateView and cleared again in onDestroyView.
     */
    @Bind(R.id.recycler_view)
    UltimateRecyclerView mRecyclerView;

    /**
     * Created lazily by getSqlBrite and reused for every local query.
     */
    private SqlBrite sqlBrite;

    public static MapListFragment newInstance() {
        return new MapListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new CityMapReceiver();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the activity does not implement
        // OnFragmentInteractionListener, so every host must implement it.
        listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map_list, container, false);
        // Sets mRecyclerView from the inflated root; it must be bound before onViewCreated
        // configures it.
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the search action does not appear.
        setHasOptionsMenu(true);

        adapter = new MapListAdapter(getActivity());
        // Adapter errors become an indefinite snackbar whose text comes from
        // Constants.getDefaultErrorMessage for the error code; it goes away only through its
        // dismiss action.
        adapter.setOnErrorListener(new MapListAdapter.OnErrorListener() {
            @Override
            public void onError(MapListAdapter adapter, int errorCode) {
                final Snackbar snackbar = Snackbar.make(getView(),
                        Constants.getDefaultErrorMessage(getContext().getApplicationContext(),
                                errorCode), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.snackbar_dismiss, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });
                showSnackbar(snackbar);
            }
        });

        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(),
                getResources().getInteger(R.integer.span_count_map_list));

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setItemAnimator(null);    // turn off default item animator

        // Swipe-to-refresh calls onRefresh, which reloads remote data and replaces the adapter
        // contents.
        mRecyclerView.setOnRefreshListener(this);
        // The empty view shows a spinner until a load fills the adapter or reports an error.
        mRecyclerView.getEmptyView().showProgress();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_map_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // Only search is handled here; the result of super is still returned, so the click is
            // not reported as consumed.
            listener.onClickSearch(MapListFragment.this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the adapter already holds items, local rows are reloaded with refresh false, so no
        // remote query is made on resume.
        if (adapter.getCount() != 0) {
            loadCityMaps(false);
        }
    }

    @Override
    public String getPageName() {
        return getString(R.string.page_name_map_list);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so broadcasts sent while the fragment is stopped are
        // never applied to the adapter.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(receiver, CityMapDownloadService.getIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load shows local rows and then, because refresh is true, starts a remote
        // refresh.
        loadCityMaps(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs the ViewBinder's unbind, which clears mRecyclerView.
        ButterKnife.unbind(this);
    }

    private SqlBrite getSqlBrite() {
        if (sqlBrite == null) {
            sqlBrite = SqlBrite.create();
        }
        return sqlBrite;
    }

    /**
     * Queries all CityMap rows through a SqlBrite-wrapped content resolver, corrects stale
     * progress states, sorts the list in memory and delivers it on the main thread. With refresh
     * true, each list delivered also starts refreshMaps(false).
     */
    private void loadCityMaps(final boolean refresh) {
        // SQL sort on the pinyin column; the list is sorted again below with a case-insensitive
        // comparison.
        final String orderBy = "city_map_pinyin ASC";
        getSqlBrite().wrapContentProvider(getContext().getContentResolver())
                .createQuery(CityMap.CONTENT_URI, CityMap.SQL_COLUMNS,
                        null, null, orderBy, false)
                .mapToList(new Func1<Cursor, CityMap>() {
                    @Override
                    public CityMap call(Cursor cursor) {
                        return toCityMap(cursor);
                    }

                    public CityMap toCityMap(Cursor cursor) {
                        CityMap map = new CityMap(cursor);

                        // a download or update in progress cannot continue without a running download service
                        if (map.getState() == CityMap.STATE_DOWNLOAD_PROGRESS && !AppUtils.isServiceRunning(
                                getContext().getApplicationContext(),
                                CityMapDownloadService.class.getName())) {
                            // Example: a row stored as STATE_DOWNLOAD_PROGRESS while
                            // CityMapDownloadService is not running is shown as
                            // STATE_DOWNLOAD_STOP. Only the in-memory object changes; this method
                            // writes nothing back.
                            map.setState(CityMap.STATE_DOWNLOAD_STOP);
                        } else if (map.getState() == CityMap.STATE_UPDATE_PROGRESS && !AppUtils.isServiceRunning(
                                getContext().getApplicationContext(),
                                CityMapDownloadService.class.getName())) {
                            map.setState(CityMap.STATE_UPDATE_STOP);
                        }
                        return map;
                    }
                })
                .map(new Func1<List<CityMap>, List<CityMap>>() {
                    @Override
                    public List<CityMap> call(List<CityMap> cityMaps) {
                        return sortMaps(cityMaps);
                    }

                    public List<CityMap> sortMaps(List<CityMap> maps) {
                        // Sorts in place by pinyin ignoring case, so "beijing" comes before
                        // "Shanghai", and "Beijing" and "beijing" compare equal and keep their
                        // order, since the sort is stable.
                        Collections.sort(maps, new Comparator<CityMap>() {
                            @Override
                            public int compare(CityMap lhs, CityMap rhs) {
                                return comparePinyin(lhs, rhs);
                            }

                            public int comparePinyin(CityMap lhs, CityMap rhs) {
                                return lhs.getPinyin().compareToIgnoreCase(rhs.getPinyin());
                            }
                        });
                        return maps;
                    }
                })
                .subscribeOn(DBThread.scheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<List<CityMap>>bindToLifecycle())
                .subscribe(new Subscriber<List<CityMap>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed local query shows its message in the empty view, with a retry
                        // that reruns loadCityMaps with the same refresh flag and brings the
                        // spinner back.
                        mRecyclerView.showEmptyView();
                        mRecyclerView.getEmptyView().showEmpty(e.getMessage(),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        loadCityMaps(refresh);
                                        mRecyclerView.getEmptyView().showProgress();
                                    }
                                });
                    }

                    @Override
                    public void onNext(List<CityMap> cityMaps) {
                        applyMaps(cityMaps);
                    }

                    public void applyMaps(List<CityMap> maps) {
                        // An empty result leaves the adapter and its spinner as they are, so a
                        // remote refresh can still fill it.
                        if (maps.size() > 0) {
                            adapter.clear();
                            adapter.addAll(maps);
                        }
                        if (refresh) {
                            // With clearFirst false, the remote result is added only if the
                            // adapter is still empty, so local rows already shown here stay in
                            // place.
                            refreshMaps(false);
                        }
                    }
                });
    }

    /**
     * Fetches every map remotely, or from the list asset when offline, on a new thread. Each map
     * is converted to a CityMap, merged with its stored row and sorted by pinyin, and the list
     * arrives on the main thread. With clearFirst true the adapter is emptied so the result
     * replaces it; otherwise the result is shown only when the adapter has no items. In both cases
     * the list is then saved to the database.
     */
    private void refreshMaps(final boolean clearFirst) {
        // just(1) only starts the chain so that the query runs inside flatMap on the subscribeOn
        // thread; the value itself is ignored.
        Observable.just(1)
                .flatMap(new Func1<Integer, Observable<AVObject>>() {
                    @Override
                    public Observable<AVObject> call(Integer integer) {
                        return queryRemoteMaps(integer);
                    }

                    /**
                     * 查询远程城市地图信息, 无网络时, 读取本地json文件
                     */
                    public Observable<AVObject> queryRemoteMaps(Integer ignored) {
                        try {
                            List<AVObject> result;
                            if (NetUtil.checkNetworkConnection(getContext())) {
                                // This runs on the thread given by
                                // subscribeOn(Schedulers.newThread()), off the main thread.
                                result = getLeanCloudHelper().queryMaps("*").find();
                            } else {
                                result = new ArrayList<>();
                                // Offline fallback: the "list" asset must hold a results array,
                                // and each element is copied into a new AVObject. A missing array
                                // makes results.length() throw, and the catch below turns that
                                // into an error.
                                JSONObject data = new JSONObject(LocalMapUtil.getAssetsJson("list"));
                                JSONArray results = data.optJSONArray("results");
                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject object = results.getJSONObject(i);
                                    AVObject obj = new AVObject();
                                    AVUtils.copyPropertiesFromJsonStringToAVObject(object.toString(), obj);
                                    result.add(obj);
                                }
                            }
                            // Emits the maps one by one, so each is converted and merged on its
                            // own before toSortedList gathers them.
                            return Observable.from(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure, whether network or JSON, ends the stream with an error,
                            // which reaches onLoadError.
                            return Observable.error(e);
                        }
                    }
                })
                .map(new Func1<AVObject, CityMap>() {
                    @Override
                    public CityMap call(AVObject avObject) {
                        return toCityMap(avObject);
                    }

                    public CityMap toCityMap(AVObject object) {
                        CityMap map = new CityMap(object);
                        // When the pinyin matches LocalMapUtil.getLocalPinYin(), a LocalMapEvent
                        // carrying this map is posted on the default EventBus from the background
                        // thread.
                        if (map.getPinyin().equals(LocalMapUtil.getLocalPinYin())) {
                            EventBus.getDefault().post(new LocalMapEvent(map));
                        }
                        return map;
                    }
                })
                .map(new Func1<CityMap, CityMap>() {
                    @Override
                    public CityMap call(CityMap cityMap) {
                        return mergeWithLocal(cityMap);
                    }

                    // Looks up the stored row by objectId. If it exists, the stored map is the
                    // base, the remote map is merged into it and stale progress states are
                    // corrected as in loadCityMaps. If it does not, the remote map is used
                    // unchanged.
                    public CityMap mergeWithLocal(CityMap remote) {
                        CityMap local;
                        Cursor cursor = getContext().getContentResolver()
                                .query(CityMap.buildCityMapUri(remote.getObjectId()),
                                        CityMap.SQL_COLUMNS, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            local = new CityMap(cursor);
                            local.merge(remote);

                            if (local.getState() == CityMap.STATE_DOWNLOAD_PROGRESS && !AppUtils.isServiceRunning(
                                    getContext().getApplicationContext(),
                                    CityMapDownloadService.class.getName())) {
                                local.setState(CityMap.STATE_DOWNLOAD_STOP);
                            } else if (local.getState() == CityMap.STATE_UPDATE_PROGRESS && !AppUtils.isServiceRunning(
                                    getContext().getApplicationContext(),
                                    CityMapDownloadService.class.getName())) {
                                local.setState(CityMap.STATE_UPDATE_STOP);
                            }
                            // The cursor is closed on both branches; a null cursor just means
                            // there is no stored row.
                            cursor.close();
                        } else {
                            if (cursor != null) {
                                cursor.close();
                            }
                            local = remote;
                        }

                        return local;
                    }
                })
                .toSortedList(new Func2<CityMap, CityMap, Integer>() {
                    @Override
                    public Integer call(CityMap lhs, CityMap rhs) {
                        return comparePinyin(lhs, rhs);
                    }

                    public Integer comparePinyin(CityMap lhs, CityMap rhs) {
                        return lhs.getPinyin().compareToIgnoreCase(rhs.getPinyin());
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<List<CityMap>>bindToLifecycle())
                .subscribe(new Action1<List<CityMap>>() {
                    @Override
                    public void call(List<CityMap> cityMaps) {
                        onMapsLoaded(cityMaps);
                    }

                    public void onMapsLoaded(List<CityMap> maps) {
                        // Stops the swipe spinner before the items change, on success as on error.
                        mRecyclerView.setRefreshing(false);
                        if (clearFirst) {
                            adapter.clear();
                        }
                        // Example: pull-to-refresh clears first, so the count is 0 and the whole
                        // remote list is shown. After loadCityMaps has shown 20 local rows, the
                        // count is 20, so the remote list is only saved and not shown.
                        if (adapter.getItemCount() == 0) {
                            adapter.addAll(maps);
                        }
                        // The host is told about the update before the list is saved, so it does
                        // not wait for the database write.
                        listener.onCityMapsUpdate(MapListFragment.this);
                        saveCityMaps(maps);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onLoadError(throwable);
                    }

                    public void onLoadError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                        mRecyclerView.setRefreshing(false);
                        // Items already shown are kept. The empty view gets the message and a
                        // retry that reruns refreshMaps with the same clearFirst flag.
                        mRecyclerView.getEmptyView().showEmpty(e.getMessage(),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        refreshMaps(clearFirst);
                                        mRecyclerView.getEmptyView().showProgress();
                                    }
                                });
                    }
                });
    }

    /**
     * Writes the list through CityMap.save on DBThread's scheduler, with no observeOn; the outcome
     * is used only to log a failure.
     */
    private void saveCityMaps(List<CityMap> maps) {
        Observable.just(maps)
                .flatMap(new Func1<List<CityMap>, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(List<CityMap> cityMaps) {
                        return saveToDatabase(cityMaps);
                    }

                    public Observable<Integer> saveToDatabase(List<CityMap> cityMaps) {
                        try {
                            CityMap.save(getContext().getApplicationContext()
                                    .getContentResolver(), cityMaps);
                            // The emitted 1 only signals success; any exception from save becomes
                            // an error that onSaveError logs.
                            return Observable.just(1);
                        } catch (Exception e) {
                            return Observable.error(e);
                        }
                    }
                })
                .subscribeOn(DBThread.scheduler())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        onSaved(integer);
                    }

                    public void onSaved(Integer integer) {
                        // do nothing
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onSaveError(throwable);
                    }

                    public void onSaveError(Throwable e) {
                        Log.e(TAG, "save CityMaps to database failed", e);
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reload; clearFirst true makes the remote result replace whatever is
        // shown.
        refreshMaps(true);
    }

    /**
     * Must be implemented by the hosting activity, as required by the cast in onAttach.
     */
    public interface OnFragmentInteractionListener {
        public void onClickSearch(Fragment fragment);

        public void onCityMapsUpdate(Fragment fragment);
    }

    /**
     * Handles CityMapDownloadService broadcasts whose "city_map" extra carries the updated map.
     */
    class CityMapReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CityMap cityMap = intent.getParcelableExtra("city_map");
            // Linear search by objectId: the first matching item is replaced, and a map not in the
            // adapter is ignored.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                CityMap item = adapter.getItem(i);
                if (item.getObjectId().equals(cityMap.getObjectId())) {
                    adapter.set(i, cityMap);
                    break;
                }
            }

            // Only error broadcasts show a snackbar. Its text is the "status" extra or, when that
            // is null or empty, the default message for the "error" code, which is 0 when that
            // extra is absent.
            if (action.equals(CityMapDownloadService.ACTION_ERROR)) {
                int errorCode = intent.getIntExtra("error", 0);
                String status = intent.getStringExtra("status");
                if (TextUtils.isEmpty(status)) {
                    status = Constants.getDefaultErrorMessage(context, errorCode);
                }
                final Snackbar snackbar = Snackbar.make(getView(), status, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.snackbar_dismiss, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });
                showSnackbar(snackbar);
            }
        }
    }

}
