/*
 * Draws a TextView whose four compound icons are all scaled to one square size. The constructor
 * starts from any standard drawables TextView has already read, and the custom iconLeft, iconTop,
 * iconRight and iconBottom attributes replace them. It then reads iconSize and passes all four
 * icons through the overridden setCompoundDrawablesWithIntrinsicBounds. That method gives each
 * non-null icon the same square bounds before handing them to setCompoundDrawables, and later
 * calls to it from code get the same sizing.
 */
package com.dorletix.android.mapcentral.commom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorletix.android.mapcentral.R;

/**
 * 自定义TextView控件，只需要四个方向的Drawable，然后再统一设置大小即可
 */
public class MyTextView extends TextView {

    /**
     * 50 px unless the XML sets the icon-size attribute.
     */
    private int iconSize = 50;

    public MyTextView(Context context) {
        this(context, null, 0);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 获取自定义属性
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable
                .MyTextView);
        // getIndexCount counts only the attributes actually set in the XML, so attributes left out
        // keep the values already chosen above.
        int N = obtainStyledAttributes.getIndexCount();
        // The standard drawable attributes, read by TextView, stay unless a custom one replaces them.
        Drawable[] drawables = getCompoundDrawables();
        Drawable left = drawables[0];
        Drawable top = drawables[1];
        Drawable right = drawables[2];
        Drawable bottom = drawables[3];
        for (int i = 0; i < N; i++) {
            int attr = obtainStyledAttributes.getIndex(i);
            switch (attr) {
                case R.styleable.MyTextView_iconSize:
                    // getDimensionPixelSize converts the dimension to whole pixels, e.g. 24dp at
                    // density 2.0 gives 48. The order of attributes in the loop does not matter,
                    // because iconSize is only applied after the loop.
                    iconSize = obtainStyledAttributes.getDimensionPixelSize(R.styleable.MyTextView_iconSize, 50);
                    break;
                case R.styleable.MyTextView_iconTop:
                    top = obtainStyledAttributes.getDrawable(attr);
                    break;
                case R.styleable.MyTextView_iconLeft:
                    left = obtainStyledAttributes.getDrawable(attr);
                    break;
                case R.styleable.MyTextView_iconBottom:
                    bottom = obtainStyledAttributes.getDrawable(attr);
                    break;
                case R.styleable.MyTextView_iconRight:
                    right = obtainStyledAttributes.getDrawable(attr);
                    break;
                default:
                    break;
            }
        }
        // The TypedArray must not be read after this call, so every attribute is taken out in the
        // loop first.
        obtainStyledAttributes.recycle();
        this.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(@Nullable Drawable left, @Nullable Drawable
            top, @Nullable Drawable right, @Nullable Drawable bottom) {
        // Intrinsic sizes are ignored: each icon gets bounds from (0,0) to (iconSize,iconSize),
        // e.g. 50 by 50 with the default, whatever the size of its image. Null sides are skipped
        // and stay empty.
        if (left != null)
            left.setBounds(0, 0, iconSize, iconSize);
        if (right != null)
            right.setBounds(0, 0, iconSize, iconSize);
        if (top != null)
            top.setBounds(0, 0, iconSize, iconSize);
        if (bottom != null)
            bottom.setBounds(0, 0, iconSize, iconSize);
        this.setCompoundDrawables(left, top, right, bottom);
    }

}
