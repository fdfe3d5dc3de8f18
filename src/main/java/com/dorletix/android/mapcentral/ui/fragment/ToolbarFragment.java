/*
 * Base fragment that drives a toolbar supplied from outside. It tags the toolbar for transitions,
 * installs an up icon whose clicks go to the overridable onNavigationUpClick, and slides the
 * toolbar vertically to show or hide it. Shown means translationY 0, hidden means translationY
 * equal to minus the toolbar height, and moveToolbar animates between the two over 200 ms.
 * setToolbar must run before the other toolbar methods, and onDestroy drops the reference.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.dorletix.android.mapcentral.R;

public class ToolbarFragment extends BaseFragment {

    protected Toolbar mToolbar;

    public void setToolbar(Toolbar toolbar) {
        this.mToolbar = toolbar;
        // The transition name "toolbar" lets shared-element transitions match this view across
        // screens.
        ViewCompat.setTransitionName(mToolbar, "toolbar");
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void setTitle(@NonNull CharSequence title) {
        // Empty titles are ignored, so the current title stays in place.
        if (!TextUtils.isEmpty(title)) {
            mToolbar.setTitle(title);
        }
    }

    public void showNavigationUp() {
        // Uses the up arrow of the activity's current theme, supplied by the AppCompat delegate.
        Drawable themeUpIndicator = getBaseActivity().getDelegate().getDrawerToggleDelegate().getThemeUpIndicator();
        showNavigationUp(themeUpIndicator);
    }

    public void showNavigationUp(Drawable icon) {
        mToolbar.setNavigationIcon(icon);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationUpClick(v);
            }
        });
    }

    @Override
    public void onDestroy() {
        mToolbar = null;
        super.onDestroy();
    }

    /**
     * 导航上移按钮点击
     */
    public void onNavigationUpClick(View view) {
        //Don't do anything here.
    }

    /**
     * ToolBar是否是显示的
     */
    public boolean toolbarIsShown() {
        // Uses exact float equality, so a toolbar in the middle of a slide is neither shown nor
        // hidden, and both checks return false.
        return mToolbar != null && ViewCompat.getTranslationY(mToolbar) == 0;
    }

    /**
     * ToolBar是否是隐藏的
     */
    public boolean toolbarIsHidden() {
        return mToolbar != null && ViewCompat.getTranslationY(mToolbar) == -mToolbar.getHeight();
    }


    /**
     * 显示ToolBar
     */
    public void showToolbar() {
        moveToolbar(0);
    }

    /**
     * 隐藏ToolBar
     */
    public void hideToolbar() {
        // For example, a toolbar 56 pixels high moves to translationY -56, which puts it fully
        // above its own top edge.
        moveToolbar(-mToolbar.getHeight());
    }

    /**
     * 移动ToolBar
     */
    public void moveToolbar(float toTranslationY) {
        // Avoids starting an animation when the toolbar is already at the target, for example
        // showToolbar on a shown toolbar.
        if (ViewCompat.getTranslationY(mToolbar) == toTranslationY) {
            return;
        }

        // The listener keeps its own reference, as onDestroy may clear mToolbar mid-animation.
        final Toolbar toolbar = mToolbar;
        // Starts from the current offset, so a reversal in the middle of a slide continues from
        // where the toolbar is now.
        ValueAnimator animator = ValueAnimator.ofFloat(ViewCompat.getTranslationY(mToolbar), toTranslationY).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float translationY = (float) animation.getAnimatedValue();
                ViewCompat.setTranslationY(toolbar, translationY);
            }
        });
        animator.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup.LayoutParams params = mToolbar.getLayoutParams();
        // Resets the height to the theme's action bar size, which can differ after a configuration
        // change such as rotation.
        params.height = getActionBarSize();
        mToolbar.setLayoutParams(params);
    }

    /**
     * 获取ActionBar的高度
     */
    public int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[]{ R.attr.actionBarSize };
        TypedArray typedArray = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        // Falls back to -1 when the attribute has no dimension, and the typed array is recycled
        // before the value is returned.
        int actionBarSize = typedArray.getDimensionPixelSize(0, -1);
        typedArray.recycle();
        return actionBarSize;
    }

}
