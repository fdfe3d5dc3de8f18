/*
 * Drives a search screen. A keyword typed in the text field is submitted, and its result is shown
 * as a fragment in R.id.container. In the background, the keyword is counted on the LeanCloud
 * backend and written to local search history. A SearchDefaultFragment is added first, with no
 * back-stack entry, as the base. Result and empty-result fragments go on top with back-stack
 * entries, and a new search pops the fragment above the base before adding its own. A back-stack
 * listener keeps the text field in step with the fragment showing, and the fragments call back
 * through the listener interfaces to search, swap views, report errors or ask for login.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.db.DBThread;
import com.dorletix.android.mapcentral.db.LeanCloudHelper;
import com.dorletix.android.mapcentral.entities.SearchHistory;
import com.dorletix.android.mapcentral.entities.SearchKeyword;
import com.dorletix.android.mapcentral.ui.fragment.SearchDefaultFragment;
import com.dorletix.android.mapcentral.ui.fragment.SearchResultEmptyFragment;
import com.dorletix.android.mapcentral.ui.fragment.SearchResultFragment;
import com.dorletix.android.mapcentral.utils.ErrorUtils;
import com.dorletix.android.mapcentral.utils.NetUtil;
import com.squareup.sqlbrite.SqlBrite;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SearchActivity extends BaseActivity implements
        SearchDefaultFragment.OnFragmentInteractionListener,
        SearchResultEmptyFragment.OnFragmentInteractionListener,
        SearchResultFragment.OnFragmentInteractionListener {
    /**
     * Used both as the log tag and as the name of every back-stack entry this activity adds.
     */
    private static final String TAG = SearchActivity.class.getSimpleName();

    /**
     * Filled by the ViewBinder when ButterKnife.bind runs in onCreate, so these fields are null
     * before that call.
     */
    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    @Bind(R.id.input_query)
    AppCompatEditText mInputQuery;

    @Bind(R.id.btn_clear)
    AppCompatImageView mBtnClear;

    @Bind(R.id.layout_root)
    CoordinatorLayout mLayoutRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Must follow setContentView, because binding looks the views up in the layout just set,
        // and the code below relies on the bound fields.
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Fires on every back-stack change, including those from popBackStackImmediate and
        // executePendingTransactions below. Landing on a result fragment puts its query back in
        // the field with the cursor at the end. Landing on the default fragment clears the field
        // and reloads history. Other fragments leave the field alone.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof SearchResultFragment) {
                    mInputQuery.setText(((SearchResultFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.container)).getQueryText());
                    mInputQuery.setSelection(mInputQuery.getText().length());
                } else if (fragment instanceof SearchDefaultFragment) {
                    mInputQuery.setText("");
                    ((SearchDefaultFragment) fragment).displaySearchHistory();
                }
            }
        });
        setupListeners();

        // Has no back-stack entry, so it is the floor that popToDefaultFragment stops at.
        showDefaultFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * popBackStackImmediate returns false once nothing is left, which ends the loop even if the
     * default fragment never shows. Each pop also runs the back-stack listener.
     */
    private void popToDefaultFragment() {
        while (getSupportFragmentManager().popBackStackImmediate()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof SearchDefaultFragment) {
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setupListeners() {
        mBtnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watcher below hides the button when the text empties. If a result or
                // empty-result fragment is showing, the stack is also unwound to the default view.
                mInputQuery.setText("");
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (!(fragment instanceof SearchDefaultFragment)) {
                    popToDefaultFragment();
                }
            }
        });
        mInputQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only when a search actually started. With empty text or no network
                // it returns false, leaving the editor's default handling in place. performSearch
                // checks the network again because fragment clicks also call it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mInputQuery.getText().length() > 0) {
                        hideKeyboard();
                        if (NetUtil.checkNetworkConnection(v.getContext().getApplicationContext())) {
                            performSearch(mInputQuery.getText());
                            return true;
                        } else {
                            Snackbar snackbar = Snackbar.make(mLayoutRoot, R.string.error_no_network_connection, Snackbar.LENGTH_LONG);
                            showSnackbar(snackbar);
                        }

                    }
                }
                return false;
            }
        });
        mInputQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the button's layout space, so nearby views
                // don't shift as the first character is typed or the last removed.
                if (s.length() == 0) {
                    mBtnClear.setVisibility(View.INVISIBLE);
                } else {
                    mBtnClear.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The result fragment is shown first, and the keyword count and history write then run off the
     * main thread. Empty keywords are ignored. Without network, only a snackbar appears and
     * nothing is recorded.
     */
    private void performSearch(CharSequence keyword) {
        String kw = keyword.toString();
        if (!TextUtils.isEmpty(kw)) {
            if (NetUtil.checkNetworkConnection(getApplicationContext())) {
                showSearchResult(kw);
                recordSearchKeyword(kw);
                saveSearchHistory(kw);
            } else {
                Snackbar snackbar = Snackbar.make(mLayoutRoot, R.string.error_no_network_connection, Snackbar.LENGTH_LONG);
                showSnackbar(snackbar);
            }
        }
    }

    /**
     * 记录搜索关键字。
     * 需要完成下面两个步骤。
     * 1. 检查数据库中是否有这个关键字记录，没有，就新插入一条该关键字记录。
     * 2. 关键字的匹配次数(hitTimes)全局加1。
     */
    private void recordSearchKeyword(@NonNull String keyword) {
        // The whole chain runs on a thread from Schedulers.newThread(). If the lookup or insert
        // throws, the first step yields null, and the second skips the increment and returns
        // false. When several stored keywords match, only the first returned is counted.
        Observable.just(keyword).map(new Func1<String, AVObject>() {
            @Override
            public AVObject call(String s) {
                return findOrCreateKeyword(s);
            }

            public AVObject findOrCreateKeyword(String keyword) {
                AVObject keywordObject = null;
                try {
                    List<AVObject> list = LeanCloudHelper.getInstance().searchKeyWords(keyword).find();
                    if (list.size() > 0) {
                        keywordObject = list.get(0);
                    } else {
                        keywordObject = LeanCloudHelper.getInstance().insertSearchKeyword(keyword);
                    }
                } catch (AVException e) {
                    e.printStackTrace();
                }
                return keywordObject;
            }
        }).map(new Func1<AVObject, Boolean>() {
            @Override
            public Boolean call(AVObject avObject) {
                return incrementHitTimes(avObject);
            }

            public Boolean incrementHitTimes(AVObject keywordObject) {
                if (keywordObject != null) {
                    try {
                        LeanCloudHelper.getInstance().updateHitTimes(keywordObject).save();
                        return true;
                    } catch (AVException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    private void showSearchResult(@NonNull String keyword) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Keeps one fragment above the default: for example, searching cafe then park pops the
        // cafe result, leaving a single entry tagged search_result_park.
        // executePendingTransactions runs the add at once, so the listener copies the new query
        // into the field before this method returns.
        if (!(fragment instanceof SearchDefaultFragment)) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        Fragment searchResultFragment = SearchResultFragment.newInstance(keyword);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, searchResultFragment, "search_result_" + keyword)
                .addToBackStack(TAG)
                .commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    private void saveSearchHistory(final String keyword) {
        // An existing history entry is updated, otherwise a new one is saved. Either way its Uri
        // is emitted and the stream completes. Any exception goes to onError and is logged below.
        // An already-unsubscribed subscriber gets only onCompleted, with no database work.
        Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(Subscriber<? super Uri> subscriber) {
                if (subscriber.isUnsubscribed()) {
                    subscriber.onCompleted();
                    return;
                }
                try {
                    SearchHistory history = SearchHistory.query(getContentResolver(), keyword);
                    if (history == null) {
                        Uri uri = SearchHistory.save(getContentResolver(), keyword);
                        subscriber.onNext(uri);
                        subscriber.onCompleted();
                    } else {
                        Uri uri = history.update(getContentResolver());
                        subscriber.onNext(uri);
                        subscriber.onCompleted();
                    }

                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(DBThread.scheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Uri>bindToLifecycle())
                .subscribe(new Action1<Uri>() {
                               @Override
                               public void call(Uri uri) {
                                   onHistorySaved(uri);
                               }

                               public void onHistorySaved(Uri uri) {
                                   // History added
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   logHistoryError(throwable);
                               }

                               public void logHistoryError(Throwable throwable) {
                                   Log.e(TAG, "addHistory Error", throwable);
                               }
                           }
                );

    }

    private void showDefaultFragment() {
        Fragment defaultFragment = SearchDefaultFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, defaultFragment, "search-default")
                .commitAllowingStateLoss();
        // Running the add immediately means findFragmentById(R.id.container) returns this fragment
        // as soon as the method returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    SqlBrite sqlBrite;

    /**
     * Created on first request. The method is synchronized, so concurrent callers share one
     * instance.
     */
    public synchronized SqlBrite getSqlBrite() {
        if (sqlBrite == null) {
            sqlBrite = SqlBrite.create();
        }
        return sqlBrite;
    }

    @Override
    public void onQueryEmpty(Fragment fragment, @NonNull String keyword) {
        Fragment frag = SearchResultEmptyFragment.newInstance(keyword);
        // The pop removes the result fragment and runs the listener, which sees the default
        // fragment and clears the field. The empty-result fragment added next is ignored by the
        // listener, so the keyword is written back at the end. For cafe, the new tag is
        // search_result_empty_cafe.
        getSupportFragmentManager().popBackStackImmediate();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, frag, "search_result_empty_" + keyword)
                .addToBackStack(TAG)
                .commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        mInputQuery.setText(keyword);
    }

    @Override
    public void onQueryError(Fragment fragment, @NonNull String keyword, Throwable throwable) {
        Snackbar snackbar = Snackbar.make(mLayoutRoot, ErrorUtils.getErrorMessage(this, throwable), Snackbar.LENGTH_LONG);
        showSnackbar(snackbar);
        // Pops the failed result, so the default fragment returns with a cleared field and
        // reloaded history.
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onLoginClick(Fragment fragment, @Nullable String keyword) {
        login();
    }

    @Override
    public void onSearchKeywordClick(Fragment fragment, SearchKeyword keyword) {
        // Setting the text shows the clear button. performSearch then adds the result, whose query
        // the listener writes back into the field.
        mInputQuery.setText(keyword.keyword);
        performSearch(keyword.keyword);
    }

    @Override
    public void onSearchHistoryClick(Fragment fragment, SearchHistory history) {
        // Same flow as a keyword click, using the stored history text.
        mInputQuery.setText(history.text);
        performSearch(history.text);
    }

    @Override
    protected void onLoginSucceed() {
        super.onLoginSucceed();
        // After login, the container goes back to its default fragment.
        popToDefaultFragment();
    }

}
