/*
 * Lets the user propose a city name. The button stays disabled until the input holds text, and a
 * click shows a progress dialog and starts a background chain. That chain queries the remote store
 * for a matching suggestion, inserts and saves a new one only if none is found, and caches the new
 * object id when a login token exists. Results come back on the main thread, where the dialog is
 * dismissed and the form is replaced by a fixed message; failures other than the duplicate case
 * are shown in a snackbar.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.db.LeanCloudHelper;
import com.dorletix.android.mapcentral.model.AccessToken;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.utils.PrefUtils;
import com.umeng.analytics.MobclickAgent;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AddSuggestCityActivity extends BaseActivity {
    private static final String TAG = AddSuggestCityActivity.class.getSimpleName();

    /**
     * Builds the explicit intent callers use to open this screen; it carries no extras, so the
     * screen reads no arguments.
     */
    public static Intent makeIntent(@NonNull Context context) {
        return new Intent(context, AddSuggestCityActivity.class);
    }

    @Bind(R.id.layout_root)
    CoordinatorLayout mLayoutRoot;

    @Bind(R.id.text_title)
    AppCompatTextView mTextTitle;

    @Bind(R.id.text_content)
    AppCompatTextView mTextContent;

    @Bind(R.id.input_name)
    AppCompatEditText mInputName;

    @Bind(R.id.button)
    AppCompatButton mButton;

    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before ButterKnife.bind looks up every bound id, and the
        // toolbar field is set only by binding, so setSupportActionBar has to come after it.
        setContentView(R.layout.activity_add_suggest_city);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);

        setTitle(R.string.title_activity_add_suggest_city);
        // The action bar may be absent, so the up arrow is enabled only when one exists; its press
        // arrives as android.R.id.home below.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        bindListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen, running any return transition, and the item still goes on to the
        // superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                supportFinishAfterTransition();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and end are paired in onResume and onPause under the same name, so analytics
        // time the screen only while it is in the foreground.
        MobclickAgent.onPageStart(getString(R.string.page_name_add_suggest_city));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.page_name_add_suggest_city));
    }

    private void bindListeners() {
        // Starts disabled because the field begins empty; the watcher then keeps the enabled state
        // equal to "text is non-empty", e.g. typing one letter enables it and deleting it disables
        // it again.
        mButton.setEnabled(false);
        mInputName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mButton.setEnabled(true);
                } else {
                    mButton.setEnabled(false);
                }
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden before the dialog covers the form; the empty check
                // repeats the button rule, so a click with no text does nothing.
                hideKeyboard();

                if (!TextUtils.isEmpty(mInputName.getText())) {
                    ProgressDialog d = new ProgressDialog(AddSuggestCityActivity.this);
                    d.setMessage(getString(R.string.saving));
                    // showDialog replaces any dialog already tracked; both the success and the
                    // error action below dismiss it.
                    showDialog(d);

                    submitSuggestCity(mInputName.getText().toString());

                    // The analytics event is logged only after a submission has actually started.
                    MobclickAgent.onEvent(v.getContext(), "3x_RequireAddMap");
                }
            }
        });
    }

    private void submitSuggestCity(@NonNull String cityName) {

        // Check, insert and cache run on a new thread and results are delivered on the main
        // thread; an error at any step skips the later steps and goes straight to the error
        // action.
        Observable.just(cityName)
                .flatMap(new Func1<String, Observable<String>>() {
                    @Override
                    public Observable<String> call(String cityName) {
                        return checkNotExists(cityName);
                    }

                    public Observable<String> checkNotExists(String cityName) {
                        try {
                            // With no login the token is null, so the query is made with the
                            // device id and a null open id.
                            final AccessToken accessToken = ApiUtils.getInstance().getAccessToken();
                            AVQuery<AVObject> query = LeanCloudHelper.getInstance()
                                    .querySuggestCity(cityName, ApiUtils.getInstance().getDeviceId(),
                                            accessToken != null ? accessToken.openId : null);
                            // Any result from the query ends the chain with an
                            // IllegalArgumentException, so an insert happens only when the query
                            // finds nothing.
                            if (query.find().size() == 0) {
                                return Observable.just(cityName);
                            } else {
                                return Observable.error(new IllegalArgumentException(cityName + " has existed on Remote"));
                            }
                        } catch (AVException e) {
                            return Observable.error(e);
                        }
                    }
                })
                .flatMap(new Func1<String, Observable<String>>() {
                    @Override
                    public Observable<String> call(String cityName) {
                        return insertCity(cityName);
                    }

                    public Observable<String> insertCity(String cityName) {
                        try {
                            String objectId;
                            final AccessToken accessToken = ApiUtils.getInstance().getAccessToken();
                            AVObject suggestCity = LeanCloudHelper.getInstance()
                                    .insertSuggestCity(cityName, ApiUtils.getInstance().getDeviceId(),
                                            accessToken != null ? accessToken.openId : null);
                            // find and save are synchronous calls, which is why the chain runs on
                            // a background thread; the object id is read only after save returns
                            // and is passed to the next steps.
                            suggestCity.save();
                            objectId = suggestCity.getObjectId();
                            return Observable.just(objectId);
                        } catch (AVException e) {
                            return Observable.error(e);
                        }
                    }
                })
                //缓存objectId
                .doOnNext(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        saveObjectId(s);
                    }

                    // The id is cached in preferences only when a token exists; without one it is
                    // passed on without being stored.
                    public void saveObjectId(String objectId) {
                        AccessToken accessToken = ApiUtils.getInstance().getAccessToken();
                        if (accessToken != null) {
                            PrefUtils.putObjectId(getApplicationContext(), objectId);
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<String>bindToLifecycle())
                .subscribe(new Action1<String>() {
                               @Override
                               public void call(String s) {
                                   onSaved(s);
                               }

                               public void onSaved(String objectId) {
                                   // On success the form is replaced by the fixed message whether
                                   // or not an id came back.
                                   dismissDialog();

                                   showEmptyResult();

                                   if (!TextUtils.isEmpty(objectId)) {
                                       //todo:提交成功
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleError(throwable);
                            }

                            public void handleError(Throwable e) {

                                dismissDialog();
                                // A duplicate name only dismisses the dialog and leaves the form
                                // in place for another name; any other failure, such as an
                                // AVException from the query or the save, shows its message in a
                                // short snackbar.
                                if (e instanceof IllegalArgumentException) {
                                } else {
                                    Snackbar.make(mLayoutRoot, e.getMessage(), Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        }
                );

    }

    /**
     * Nothing shown here makes the input and button visible again, so the screen takes one
     * submission per launch.
     */
    private void showEmptyResult() {

        mInputName.setVisibility(View.GONE);
        mButton.setVisibility(View.GONE);

        mTextTitle.setText(R.string.search_result_empty_title_2);
        mTextContent.setText(R.string.search_result_empty_content_2);
    }
}
