/*
 * Shows the current region as one button and, when that button is tapped, unfolds a vertical
 * column of buttons for each other region below it. Once a region is set, child 0 is the main
 * button, and children 1 and up exist only while the list is open or animating, so the child count
 * doubles as the open state. Show and hide post staggered scale animations through one Handler,
 * and hide cancels pending posts first. Picking a region runs hide, then, once the last button is
 * removed, moves the main button to that region and notifies the selection listener.
 */
package com.dorletix.android.mapcentral.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.entities.Region;
import com.dorletix.android.mapcentral.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图上的区域选择控件
 * 当点击主按钮时候,可伸展出其他区域选择按钮
 */
public class RegionView extends LinearLayout implements View.OnClickListener{

	/**
	 * Copy of the list given to setRegionList; the current region stays in it, and show skips it
	 * by id.
	 */
	private List<Region> regions;
	private Region currentRegion;
	/**
	 * Set true when the last grow animation ends and false when button 1 finishes shrinking;
	 * isOpened reads the child count instead.
	 */
	private boolean opened = false;

	public interface ShowOrHideListener{
		void onShow(View view);
		void onHide(View view);
	}
	public interface OnItemSelectedListener{
		void onSelected(View view, Region region);
	}
	public interface OnClickListener{
		void onClick(View view);
	}
	private ShowOrHideListener showOrHideListener;
	private OnItemSelectedListener itemSelectedListener;
	private Handler handler;
    private OnClickListener clickListener;
	public RegionView(Context context) {
		super(context);
		init(context);
	}

	public RegionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RegionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context){
		// Delayed animation steps run on the looper of the thread that builds the view, so hide
		// can drop every pending one with a single call.
		handler = new Handler(Looper.myLooper());
        setOrientation(LinearLayout.VERTICAL);
		regions = new ArrayList<>();
	}

    /**
     * Overloads View's setter with this class's own listener type; it receives the whole
     * RegionView and is called before the main button toggles the list.
     */
    public void setOnClickListener(OnClickListener l){
        this.clickListener = l;
    }
	public void setOnItemSelectedListener(OnItemSelectedListener l){
		this.itemSelectedListener = l;
	}

	public void setShowOrHideListener(ShowOrHideListener listener){
		this.showOrHideListener = listener;
	}
	/**
	 * Needs at least one region: the first becomes current, and get(0) throws on an empty list.
	 */
	public void setRegionList(List<Region> regionList){
		regions.clear();
		regions.addAll(regionList);

		setCurrentRegion(regionList.get(0));
		invalidate();
	}
	public void setCurrentRegion(Region region){
        currentRegion = region;
        // The first call creates the main button, adding the arrow icon only if more than one
        // region exists at that moment; later calls only change its text and tag.
        if(getChildCount() == 0){
            addView(createButton(region, regions.size() > 1), 0);
        }else{
            AppCompatButton button = (AppCompatButton) getChildAt(0);
            button.setText(region.title);
            button.setTag(region);
        }
	}
	private AppCompatButton createButton(Region region, boolean showRightIcon){
		AppCompatButton button = new AppCompatButton(getContext());
		button.setBackgroundResource(R.drawable.ic_map_region_selector_normal);
        if(showRightIcon) {
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.ic_map_region_selector_icon), null);
            // Keeps the end-side arrow 4 dp from the text.
            button.setCompoundDrawablePadding((int) AppUtils.dp2px(getContext(), 4));
        }
		button.setText(region.title);
		button.setTextSize(13);
		button.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
		button.setTag(region);
		button.setOnClickListener(this);
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// In this vertical layout, this aligns each button to the right edge.
		params.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		button.setLayoutParams(params);
		return button;
	}
	public void show(){
		animateShow(null);
	}

	private void animateShow(final Runnable runnable){
		// Already open or opening; adding buttons again would duplicate them.
		if(getChildCount()>1){
			return;
		}
		// index of the last button that gets shown (all regions except the current one)
		int count = 0;
		for(Region region : regions){
			if(region.id != currentRegion.id){
				count++;
			}
		}
		// Only the button with this index reports the end of showing; with no other regions count
		// is 0, no button is added and opened stays false.
		final int lastIndex = count - 1;
		int index = 0;
		for(final Region region : regions){
			if(region.id != currentRegion.id){
				final AppCompatButton button = createButton(region, false);
				addView(button);
				// Added at zero scale so it stays invisible until its delayed grow step runs.
				ViewCompat.setScaleX(button, 0);
				ViewCompat.setScaleY(button, 0);
				// Buttons start 100 ms apart: with three other regions the delays are 0, 100 and
				// 200 ms, so the last one ends its 200 ms overshoot at about 400 ms.
				final int i = index;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ViewCompat.animate(button)
								.scaleX(1)
								.scaleY(1)
								.setDuration(200)
								.setInterpolator(new OvershootInterpolator())
								.setListener(new ViewPropertyAnimatorListener() {
									@Override
									public void onAnimationStart(View view) {

									}

									@Override
									public void onAnimationEnd(View view) {
										ViewCompat.setScaleX(button, 1);
										ViewCompat.setScaleY(button, 1);
										if(i == lastIndex){
											opened = true;
											if(showOrHideListener != null)
												showOrHideListener.onShow(RegionView.this);
											if(runnable != null){
												runnable.run();
											}
										}
									}

									@Override
									public void onAnimationCancel(View view) {

									}
								})
								.start();
					}
				}, index * 100);
				index++;
			}
		}
	}

	public void hide(){
        animateHide(null);
	}

    private void animateHide(final Runnable runnable){
        if(getChildCount() == 1)
            return;
        // Show steps still waiting would restart buttons that are hiding.
        handler.removeCallbacksAndMessages(null);

        // Walks from the bottom button upward and stops before child 0, the main button.
        for(int i=getChildCount()-1;i>0;i--){
            final AppCompatButton button = (AppCompatButton)getChildAt(i);
            // Each shrink starts from full size, even for a button whose grow step was just
            // cancelled or cut short.
            ViewCompat.setScaleX(button, 1);
            ViewCompat.setScaleY(button, 1);
            // The bottom button starts at once and each one above waits 100 ms more: with four
            // children, children 3, 2 and 1 start at 0, 100 and 200 ms. The count is read before
            // any removal, so the delays stay consistent.
            final int pos = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewCompat.animate(button)
                            .scaleX(0)
                            .scaleY(0)
                            .setDuration(200)
                            .setInterpolator(new AnticipateInterpolator())
                            .setListener(new ViewPropertyAnimatorListener() {
                                @Override
                                public void onAnimationStart(View view) {

                                }

                                @Override
                                public void onAnimationEnd(View view) {
                                    removeView(button);
                                    // Button 1 starts last and so ends last; by then the others
                                    // are removed, which the selection runnable relies on when it
                                    // rewrites child 0.
                                    if(pos == 1) {
                                        opened = false;
                                        if(showOrHideListener != null)
                                            showOrHideListener.onHide(RegionView.this);
                                        if(runnable != null)
                                            runnable.run();
                                    }
                                }

                                @Override
                                public void onAnimationCancel(View view) {

                                }
                            })
                            .start();
                }
            }, (getChildCount() - i - 1) * 100);
        }
    }

	@Override
	public void onClick(final View v) {
        // Ignores a click arriving before any region is set.
        if(getChildCount() == 0)
            return;
		if(getChildAt(0).equals(v)){
			if(clickListener != null){
				clickListener.onClick(this);
			}
			//点击了第一个按钮
			if(getChildCount() == 1){
				// Only the main button present means closed, so the tap opens the list; otherwise
				// it closes it, even mid-animation.
				show();
			}else
				hide();
		}else{
            //点击了选择
            animateHide(new Runnable() {
                @Override
                public void run() {
                    // The tag holds the Region set in createButton; since every other button is
                    // gone by now, setCurrentRegion takes its branch that updates the existing
                    // main button.
                    Region region = (Region) v.getTag();
                    setCurrentRegion(region);
                    if(itemSelectedListener != null){
                        itemSelectedListener.onSelected(RegionView.this, region);
                    }
                }
            });
        }
	}
	public boolean isOpened(){
		// Counts children, so it is true while buttons are still animating, but not before any
		// main button exists.
		return getChildCount() > 1;
	}
}
