// Stand-in for Clans' FloatingActionMenu (com.github.clans.fab), written from MapActivity: a
// vertical group of the FloatingActionButton children given in the layout, above a menu button
// of its own. Children show only while the menu is open. The menu button's first icon is the
// layout's android:src on this view.
package com.github.clans.fab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FloatingActionMenu extends LinearLayout {

    public interface OnMenuToggleListener {
        void onMenuToggle(boolean opened);
    }

    private final FloatingActionButton menuButton;
    private boolean opened;
    private boolean closedOnTouchOutside;
    private OnMenuToggleListener toggleListener;

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        menuButton = new FloatingActionButton(context);
        int icon = attrs == null ? 0
                : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        if (icon != 0) {
            menuButton.setImageResource(icon);
        }
        // Until setOnMenuButtonClickListener replaces it, the menu button toggles the menu.
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened) {
                    close(true);
                } else {
                    open(true);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(menuButton);
        showItems();
    }

    /** Each change of state is reported to the toggle listener; animate is not used. */
    public void open(boolean animate) {
        setOpened(true);
    }

    public void close(boolean animate) {
        setOpened(false);
    }

    public boolean isOpened() {
        return opened;
    }

    private void setOpened(boolean open) {
        if (opened == open) {
            return;
        }
        opened = open;
        showItems();
        if (toggleListener != null) {
            toggleListener.onMenuToggle(open);
        }
    }

    private void showItems() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != menuButton) {
                child.setVisibility(opened ? VISIBLE : GONE);
            }
        }
    }

    public void setOnMenuToggleListener(OnMenuToggleListener listener) {
        toggleListener = listener;
    }

    /** When set, a touch on the open menu that no item takes closes it. */
    public void setClosedOnTouchOutside(boolean close) {
        closedOnTouchOutside = close;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (closedOnTouchOutside && opened) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                close(true);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setOnMenuButtonClickListener(OnClickListener listener) {
        menuButton.setOnClickListener(listener);
    }

    public FloatingActionButton getMenuButton() {
        return menuButton;
    }

    /** The menu button draws its icon itself, so it is also the icon view. */
    public ImageView getMenuIconView() {
        return menuButton;
    }

    /** Puts the icon on the menu button. */
    public void setSelectedIcon(Drawable icon) {
        menuButton.setImageDrawable(icon);
    }
}
