/*
 * Empty-result page for one search keyword, which is passed in through the fragment arguments. The
 * title shows the keyword, one button opens AddSuggestCityActivity and the other passes the
 * keyword to the host's login handler. onResume shows the login button only while checkLoginState
 * reports no login.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.ui.activity.AddSuggestCityActivity;

/**
 * @description 搜索无结果：提示没有匹配的地图，可推荐城市；未登录时可先登录
 */
public class SearchResultEmptyFragment extends BaseFragment {

    private OnFragmentInteractionListener listener;
    private String keyword;

    /**
     * Keeping the keyword in the arguments Bundle means it is restored along with the fragment
     * when the framework recreates it.
     */
    public static SearchResultEmptyFragment newInstance(@NonNull String keyword) {
        SearchResultEmptyFragment fragment = new SearchResultEmptyFragment();
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        fragment.setArguments(args);
        return fragment;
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
        // Read again on each view creation, so the field always matches the arguments.
        keyword = getArguments().getString("keyword");
        View root = inflater.inflate(R.layout.fragment_search_result_empty, container, false);
        ((AppCompatTextView) root.findViewById(R.id.text_title))
                .setText(getString(R.string.search_result_empty_title, keyword));
        root.findViewById(R.id.btn_suggest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AddSuggestCityActivity.makeIntent(v.getContext()));
            }
        });
        root.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLoginClick(SearchResultEmptyFragment.this, keyword);
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        // Checked on every resume rather than once in onCreateView, so the button follows the
        // current login state. getView() is non-null here because onCreateView has already
        // returned a view.
        super.onResume();
        // 登录后回到本页时隐藏登录按钮
        getView().findViewById(R.id.btn_login).setVisibility(
                checkLoginState() ? View.GONE : View.VISIBLE);
    }

    @Override
    public String getPageName() {
        return getString(R.string.page_name_search_result_empty);
    }

    /**
     * Implemented by the host activity, which receives this fragment and the keyword when the
     * login button is clicked.
     */
    public interface OnFragmentInteractionListener {
        void onLoginClick(Fragment fragment, @Nullable String keyword);
    }
}
