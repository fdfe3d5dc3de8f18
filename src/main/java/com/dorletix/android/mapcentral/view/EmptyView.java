/*
 * Switches a frame between a progress bar and an empty state, which holds a message and an
 * optional button. Every constructor inflates the layout once and adds it as the frame's child.
 * showProgress and each showEmpty overload give the two parts opposite visibilities, so after any
 * of these calls only one is visible. The overloads that take resource ids or no button text
 * resolve them and pass on to the one taking CharSequence, with R.string.retry as the default
 * button label.
 */
package com.dorletix.android.mapcentral.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorletix.android.mapcentral.R;

/**
 * 显示页面状态加载中或已完成，且不能点击
 * 显示页面状态空白，且可以重新点击加载
 *
 */
public class EmptyView extends FrameLayout {


    private ProgressBar progressBar;
    private View emptyLayout;
    private AppCompatTextView emptyTextLabel;
    private AppCompatButton emptyButton;


    public EmptyView(Context context) {
        super(context);
        initViews(context);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        // Inflating with a null parent drops the root's layout_ attributes, so addView gives it
        // the frame's default params.
        View view = LayoutInflater.from(context).inflate(R.layout.view_empty_view, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emptyLayout = view.findViewById(R.id.empty_layout_empty);
        emptyTextLabel = (AppCompatTextView) view.findViewById(R.id.empty_text_label);
        emptyButton = (AppCompatButton) view.findViewById(R.id.empty_btn_empty);

        addView(view);
    }

    public void showProgress() {

        progressBar.setVisibility(VISIBLE);
        emptyLayout.setVisibility(GONE);

    }



    /**
     * Uses R.string.retry as the button label.
     */
    public void showEmpty(CharSequence text, View.OnClickListener onClickListener) {

        showEmpty(text, getContext().getString(R.string.retry), onClickListener);

    }

    public void showEmpty(CharSequence text, CharSequence buttonText, View.OnClickListener onClickListener) {

        // A null listener only hides the button; its earlier text and listener are left unchanged.
        if (onClickListener == null) {
            emptyButton.setVisibility(GONE);
        } else {
            emptyButton.setVisibility(VISIBLE);
            emptyButton.setText(buttonText);
            emptyButton.setOnClickListener(onClickListener);
        }
        emptyTextLabel.setText(text);

        // Shown before the progress bar is hidden; both changes take effect in the same frame.
        emptyLayout.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);

    }

    public void showEmpty(@StringRes int stringResId, View.OnClickListener onClickListener) {

        showEmpty(stringResId, R.string.retry, onClickListener);

    }

    public void showEmpty(@StringRes int stringResId, @StringRes int buttonStringResId, View.OnClickListener onClickListener) {

        showEmpty(getContext().getString(stringResId), getContext().getString(buttonStringResId), onClickListener);

    }

    /**
     * Passing no listener shows the message with no button.
     */
    public void showEmpty(CharSequence text) {
        showEmpty(text, null);
    }

    public void showEmpty(@StringRes int stringResId) {
        showEmpty(stringResId, null);
    }

    /**
     * Callers can restyle the label and button directly, but each later showEmpty call overwrites
     * their text and visibility.
     */
    public TextView getTextView() {
        return emptyTextLabel;
    }

    public Button getButton() {
        return emptyButton;
    }

}
