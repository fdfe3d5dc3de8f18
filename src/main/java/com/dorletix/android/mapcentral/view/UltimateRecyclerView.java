/*
 * Stacks a SwipeRefreshLayout holding a RecyclerView under an EmptyView, all three filling this
 * FrameLayout. setAdapter moves the data observer onto the new adapter and decides whether the
 * EmptyView shows. The observer repeats that check on a full change, an insert or a remove, so
 * showEmptyView only lasts until the next such notification.
 */
package com.dorletix.android.mapcentral.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 可下拉刷新的 RecyclerView，适配器为空时显示 EmptyView（加载中、空白或出错重试）。
 */
public class UltimateRecyclerView extends FrameLayout {

    private final SwipeRefreshLayout mRefreshLayout;
    private final RecyclerView mRecyclerView;
    private final EmptyView mEmptyView;
    /**
     * Kept to read the item count and to unregister the observer when another adapter replaces it.
     */
    private Adapter mAdapter;

    /**
     * 适配器的条数一变就重新决定空白页是否显示
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public UltimateRecyclerView(Context context) {
        this(context, null);
    }

    public UltimateRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshLayout = new SwipeRefreshLayout(context);
        mRecyclerView = new RecyclerView(context);
        mEmptyView = new EmptyView(context);
        mRefreshLayout.addView(mRecyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mRefreshLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Added after the refresh layout, so it is drawn on top and hides the list while visible.
        addView(mEmptyView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setItemAnimator(RecyclerView.ItemAnimator animator) {
        mRecyclerView.setItemAnimator(animator);
    }

    public void setAdapter(Adapter adapter) {
        // Taking the observer off the old adapter keeps that adapter's later changes from toggling
        // the EmptyView.
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }
        mAdapter = adapter;
        adapter.registerAdapterDataObserver(mObserver);
        mRecyclerView.setAdapter(adapter);
        // Registering sends no notification of the current count, so the first visibility is set
        // here.
        updateEmptyView();
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mRefreshLayout.setOnRefreshListener(listener);
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshLayout.setRefreshing(refreshing);
    }

    public EmptyView getEmptyView() {
        return mEmptyView;
    }

    /**
     * 不管适配器里有没有数据都显示空白页，直到下一次数据变化
     */
    public void showEmptyView() {
        mEmptyView.setVisibility(VISIBLE);
    }

    private void updateEmptyView() {
        // Also visible while no adapter is set; an adapter whose getCount returns 3 makes it GONE.
        mEmptyView.setVisibility(mAdapter == null || mAdapter.getItemCount() == 0 ? VISIBLE : GONE);
    }

    /**
     * 子类只需给出数据条数 getCount()
     */
    public static abstract class Adapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

        public abstract int getCount();

        @Override
        public int getItemCount() {
            // RecyclerView asks getItemCount, so subclasses supply their count only through
            // getCount.
            return getCount();
        }
    }
}
