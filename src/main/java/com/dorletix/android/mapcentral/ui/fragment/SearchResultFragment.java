/*
 * Shows up to nine city maps that match a search query, and keeps them current as download
 * broadcasts arrive. onCreate restores the query, onViewCreated builds the adapter and grid, and
 * onActivityCreated starts loadResults. loadResults queries the server off the main thread, merges
 * each result with any row stored locally, sorts the list, and then either fills the adapter or
 * tells the host activity that the result was empty or failed. DownloadReceiver is registered only
 * between onStart and onStop; it replaces matching adapter items and shows a snackbar for download
 * errors. The host activity must implement OnFragmentInteractionListener.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.dorletix.android.mapcentral.Constants;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.adapter.MapListAdapter;
import com.dorletix.android.mapcentral.db.LeanCloudHelper;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.service.CityMapDownloadService;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class SearchResultFragment extends BaseFragment {

    private static final String TAG = SearchResultFragment.class.getSimpleName();

    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @Bind(R.id.progress_bar)
    ContentLoadingProgressBar mProgressBar;

    /**
     * The search text, read from saved state first and otherwise from the "query" argument set by
     * newInstance.
     */
    private String query;
    /**
     * The host activity, cast in onAttach and cleared in onDetach; loadResults reports empty or
     * failed queries to it.
     */
    private OnFragmentInteractionListener listener;
    private MapListAdapter adapter;
    /**
     * Created once in onCreate and reused for each onStart/onStop registration pair.
     */
    private DownloadReceiver receiver;

    /**
     * onCreate reads the query from the arguments bundle under the key "query", so fragments
     * should be created through this factory rather than the bare constructor.
     */
    public static SearchResultFragment newInstance(@NonNull String query) {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority, so a recreated fragment keeps the query written by
        // onSaveInstanceState; both paths use the same "query" key.
        query = savedInstanceState != null ? savedInstanceState.getString("query") : getArguments().getString("query");
        receiver = new DownloadReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", query);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_search_result, container, false);
        // Fills mRecyclerView and mProgressBar, which stay set until ButterKnife.unbind runs in
        // onDestroyView.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    public String getQueryText() {
        return query;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new MapListAdapter(view.getContext());
        // An adapter error becomes an indefinite snackbar whose message is derived from the error
        // code, and whose only action dismisses it.
        adapter.setOnErrorListener(new MapListAdapter.OnErrorListener() {
            @Override
            public void onError(MapListAdapter adapter, int code) {
                final Snackbar snackbar = Snackbar.make(getView(), Constants.getDefaultErrorMessage(getContext().getApplicationContext(), code), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.snackbar_dismiss, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                showSnackbar(snackbar);
            }
        });
        // The column count comes from a resource integer, so it can differ between configurations.
        GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), getResources().getInteger(R.integer.span_count_map_list));
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);
        // With no item animator, the adapter.set calls made from DownloadReceiver swap an item in
        // place without a change animation.
        mRecyclerView.setItemAnimator(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the fragment is started, so download broadcasts sent while it is
        // stopped never reach the adapter.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                CityMapDownloadService.getIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public String getPageName() {
        return getString(R.string.page_name_search_result);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so the adapter the subscriber fills already exists.
        loadResults(query);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // OnFragmentInteractionListener.
        listener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls mRecyclerView and mProgressBar through the generated view binder.
        ButterKnife.unbind(this);
    }

    /**
     * The blocking server query runs on a new thread and is capped at 9 records. Each record
     * becomes a CityMap; when the content provider holds a row with the same object id, that local
     * copy is merged with the server copy and emitted in its place. The maps are sorted by pinyin
     * and delivered once, as a single list, on the main thread.
     */
    private void loadResults(@NonNull final String query) {
        Observable.just(query)
                .flatMap(new Func1<String, Observable<AVObject>>() {
                    @Override
                    public Observable<AVObject> call(String s) {
                        try {
                            // find() blocks, which is why the chain subscribes on a new thread; an
                            // AVException becomes an error notification that ends in onQueryError.
                            return Observable.from(LeanCloudHelper.getInstance().queryCityMap(s)
                                    .limit(9)
                                    .find());
                        } catch (AVException e) {
                            return Observable.error(e);
                        }
                    }
                })
                .map(new Func1<AVObject, CityMap>() {
                    @Override
                    public CityMap call(AVObject avObject) {
                        return new CityMap(avObject);
                    }
                })
                .map(new Func1<CityMap, CityMap>() {
                    @Override
                    public CityMap call(CityMap map) {
                        Cursor cursor = getContext().getContentResolver().query(CityMap.buildCityMapUri(map.getObjectId()),
                                CityMap.SQL_COLUMNS, null, null, null);
                        // moveToFirst returns false for an empty cursor, so a map with no local
                        // row falls through and the server copy is returned; the cursor is closed
                        // on both paths.
                        if (cursor != null && cursor.moveToFirst()) {
                            CityMap local = new CityMap(cursor);
                            local.merge(map);
                            cursor.close();
                            return local;
                        }
                        if (cursor != null) cursor.close();
                        return map;
                    }
                })
                .toSortedList(new Func2<CityMap, CityMap, Integer>() {
                    @Override
                    public Integer call(CityMap cityMap, CityMap cityMap2) {
                        return cityMap.getPinyin().compareToIgnoreCase(cityMap2.getPinyin());
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<List<CityMap>>bindToLifecycle())
                .subscribe(new Action1<List<CityMap>>() {
                    @Override
                    public void call(List<CityMap> cityMaps) {
                        mProgressBar.setVisibility(View.GONE);
                        // An empty result hides the progress bar and hands control to the host
                        // instead of showing an empty grid.
                        if (cityMaps.size() > 0) {
                            adapter.addAll(cityMaps);
                        } else {
                            listener.onQueryEmpty(SearchResultFragment.this, query);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        listener.onQueryError(SearchResultFragment.this, query, throwable);
                    }
                });
    }

    /**
     * Handles broadcasts matching CityMapDownloadService's intent filter; it reads an updated map
     * from the "city_map" extra, and error actions also raise a snackbar.
     */
    class DownloadReceiver extends BroadcastReceiver {

        private DownloadReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CityMap map = intent.getParcelableExtra("city_map");
            // A linear search by object id replaces only the first matching position; a map that
            // is not in the list is ignored.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getItem(i).getObjectId().equals(map.getObjectId())) {
                    adapter.set(i, map);
                    break;
                }
            }

            if (action.equals(CityMapDownloadService.ACTION_ERROR)) {
                int errorCode = intent.getIntExtra("error", 0);
                String status = intent.getStringExtra("status");
                // A non-empty status string from the service is shown as is; otherwise the message
                // is derived from the error code, which is 0 when the extra is absent.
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

    /**
     * Implemented by the host activity; both callbacks receive this fragment and the query that
     * produced no results or failed.
     */
    public interface OnFragmentInteractionListener {
        void onQueryEmpty(Fragment target, @NonNull String query);

        void onQueryError(Fragment target, @NonNull String query, Throwable error);
    }
}
