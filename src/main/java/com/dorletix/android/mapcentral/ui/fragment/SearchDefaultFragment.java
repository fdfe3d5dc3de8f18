/*
 * Fills two lists on the search screen, each built from clickable rows made by addRow. Hot
 * keywords come from a LeanCloud query run on a new thread. Search history is read once from the
 * local database. Both loads start in onActivityCreated, after onCreateView has found the two
 * layouts, and both are bound to the fragment lifecycle. Row clicks go to the host activity, which
 * must implement OnFragmentInteractionListener and be a SearchActivity, because the history query
 * takes its SqlBrite instance from it.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVObject;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.db.DBThread;
import com.dorletix.android.mapcentral.entities.SearchHistory;
import com.dorletix.android.mapcentral.entities.SearchKeyword;
import com.dorletix.android.mapcentral.ui.activity.SearchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * @description 搜索页默认内容：热门关键字（云端可用的，按搜索次数）和本地搜索历史（最近 10 条）
 */
public class SearchDefaultFragment extends BaseFragment {

    private static final String TAG = SearchDefaultFragment.class.getSimpleName();

    /**
     * Set from the host activity in onAttach and cleared in onDetach; every row click calls into
     * it.
     */
    private OnFragmentInteractionListener listener;
    private LinearLayout mLayoutKeywords;
    private LinearLayout mLayoutHistory;
    /**
     * Kept so that a repeated displaySearchHistory call cancels a query still in flight before
     * starting a new one.
     */
    private Subscription historyLoading;

    public static SearchDefaultFragment newInstance() {
        return new SearchDefaultFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // OnFragmentInteractionListener.
        listener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_default, container, false);
        mLayoutKeywords = (LinearLayout) root.findViewById(R.id.layout_keywords);
        mLayoutHistory = (LinearLayout) root.findViewById(R.id.layout_history);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both loads need mLayoutKeywords and mLayoutHistory, which onCreateView has already set
        // by the time this runs.
        loadHotKeywords();
        displaySearchHistory();
    }

    @Override
    public String getPageName() {
        return getString(R.string.page_name_search);
    }

    /**
     * 重新读搜索历史，回到本页时由 SearchActivity 调用
     */
    public void displaySearchHistory() {
        // A call that arrives before onCreateView finds no layout and does nothing;
        // onActivityCreated loads the history later.
        if (mLayoutHistory == null) {
            return;
        }
        if (historyLoading != null) {
            historyLoading.unsubscribe();
        }
        // first() takes only the query's first result, so later database changes do not redraw the
        // list until this is called again. The query runs on DBThread's scheduler, and results
        // arrive on the main thread.
        historyLoading = SearchHistory.query(((SearchActivity) getActivity()).getSqlBrite()
                .wrapContentProvider(getContext().getContentResolver()), null, null)
                .first()
                .subscribeOn(DBThread.scheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<List<SearchHistory>>bindToLifecycle())
                .subscribe(new Action1<List<SearchHistory>>() {
                    @Override
                    public void call(List<SearchHistory> histories) {
                        // Each call rebuilds the whole list, so the rows from the previous call
                        // are removed first.
                        mLayoutHistory.removeAllViews();
                        for (final SearchHistory history : histories) {
                            addRow(mLayoutHistory, history.text, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onSearchHistoryClick(SearchDefaultFragment.this, history);
                                }
                            });
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "query search history failed", throwable);
                    }
                });
    }

    /**
     * 查询失败（如离线）时不显示热门关键字
     */
    private void loadHotKeywords() {
        // fromCallable runs the blocking find() off the main thread. Any exception it throws
        // reaches the error action below, which only logs it.
        Observable.fromCallable(new Callable<List<SearchKeyword>>() {
            @Override
            public List<SearchKeyword> call() throws Exception {
                List<SearchKeyword> keywords = new ArrayList<>();
                for (AVObject object : getLeanCloudHelper().queryHotSearchKeywords().find()) {
                    keywords.add(new SearchKeyword(object));
                }
                return keywords;
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<List<SearchKeyword>>bindToLifecycle())
                .subscribe(new Action1<List<SearchKeyword>>() {
                    @Override
                    public void call(List<SearchKeyword> keywords) {
                        for (final SearchKeyword keyword : keywords) {
                            addRow(mLayoutKeywords, keyword.keyword, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onSearchKeywordClick(SearchDefaultFragment.this, keyword);
                                }
                            });
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "query hot keywords failed", throwable);
                    }
                });
    }

    /**
     * Inflates item_search_text with the target layout as parent, so the row gets that layout's
     * params, but without attaching it, then adds it explicitly. The cast requires the item
     * layout's root to be an AppCompatTextView.
     */
    private void addRow(LinearLayout layout, String text, View.OnClickListener onClickListener) {
        AppCompatTextView row = (AppCompatTextView) LayoutInflater.from(layout.getContext())
                .inflate(R.layout.item_search_text, layout, false);
        row.setText(text);
        row.setOnClickListener(onClickListener);
        layout.addView(row);
    }

    /**
     * Implemented by the host activity. Each call passes the fragment itself along with the
     * clicked item.
     */
    public interface OnFragmentInteractionListener {
        void onSearchKeywordClick(Fragment fragment, SearchKeyword keyword);

        void onSearchHistoryClick(Fragment fragment, SearchHistory history);
    }
}
