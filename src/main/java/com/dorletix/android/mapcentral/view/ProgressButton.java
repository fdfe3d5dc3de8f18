/*
 * Renders one CityMap as a button whose label, colours and click callback depend on the map's
 * state. setCityMap stores the map, picks the look for its state and, for transfer states, turns
 * the download fraction into a 0–100 progress value. onDraw then layers two lazily built drawables
 * over the text, a ring whose sweep is that value and a pause or play icon centred inside it.
 * onClick sends the same state to one of the OnButtonClickListener callbacks, and onLayout
 * reapplies the current map whenever the view's bounds change.
 */
package com.dorletix.android.mapcentral.view;

import android.animation.StateListAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.utils.AppUtils;

/**
 * Download button for one CityMap: the text and click action follow the map state, and the
 * download and update states draw a progress ring with a pause or play icon.
 */
public class ProgressButton extends AppCompatButton implements View.OnClickListener {
	private ArcProgressDrawable progressDrawable;
	private StateIconDrawable stateIconDrawable;
	private Drawable originalBackground;

	private CityMap cityMap;

	private int progressColor;
	private int trackColor;
	private int strokeWidth;
	private int padding;
	private int progress;
	private int maxProgress;
	private OnButtonClickListener buttonClickListener;

	/**
	 * Receives the click, with this button and the map it showed; which method runs depends on the
	 * map state at click time.
	 */
	public interface OnButtonClickListener {
		void onUseClick(View v, CityMap cityMap);

		void onUpdateClick(View v, CityMap cityMap);

		void onDownloadClick(View v, CityMap cityMap);

		void onResumeClick(View v, CityMap cityMap);

		void onStopClick(View v, CityMap cityMap);

		void onErrorClick(View v, CityMap cityMap);
	}

	public ProgressButton(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}

	/**
	 * Shared by all constructors; strokeWidth comes from a dimension resource, while colours and
	 * padding may be overridden by XML attributes with colour resources and 4dp as defaults.
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		maxProgress = 100; // 最大值固定为100
		strokeWidth = (int) getContext().getResources().getDimension(R.dimen.pb_stroke_width);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressButton);
		if (a != null) {
			try {
				progressColor = a.getColor(R.styleable.ProgressButton_pb_progressColor, getColor(R.color.cpb_blue));
				trackColor = a.getColor(R.styleable.ProgressButton_pb_trackColor, getColor(R.color.cpb_grey));
				padding = a.getDimensionPixelSize(R.styleable.ProgressButton_pb_padding,
						(int) AppUtils.dp2px(getContext(), 4.0F));
				// Kept before setCityMap can swap in a transparent background, so that STATE_NORMAL,
				// STATE_NEED_UPDATE and STATE_NULL can restore it.
				originalBackground = getBackground();
			} finally {
				a.recycle();
			}

			// Zero elevation, zero translation Z and no state animator keep the button flat, so
			// pressing it casts no shadow over the ring.
			ViewCompat.setElevation(this, 0f);
			ViewCompat.setTranslationZ(this, 0f);
			setSupportStateListAnimator(null);

			setSupportBackgroundTintMode(PorterDuff.Mode.LIGHTEN);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setSupportStateListAnimator(StateListAnimator stateListAnimator) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			super.setStateListAnimator(null);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	protected int getColor(int resId) {
		return ContextCompat.getColor(getContext(), resId);
	}

	public void setOnButtonClickListener(OnButtonClickListener listener) {
		this.buttonClickListener = listener;
	}

	/**
	 * A null map is ignored, so the previous map and look stay; the click listener is installed
	 * only here, which is why onClick can read cityMap without a null check.
	 */
	public void setCityMap(CityMap cityMap) {
		if (cityMap == null) {
			return;
		}
		this.cityMap = cityMap;
		setOnClickListener(this);
		setEnabled(true);

		if (cityMap.getState() == CityMap.STATE_NORMAL) {
			setText(R.string.use);
			setTextColor(getColor(R.color.progress_button_use));
			setBackgroundDrawable(originalBackground);
		} else if (this.cityMap.getState() == CityMap.STATE_NEED_UPDATE) {
			setText(R.string.update);
			setTextColor(getColor(R.color.progress_button_download));
			setBackgroundDrawable(originalBackground);
		} else if (this.cityMap.getState() == CityMap.STATE_NULL) {
			setText(R.string.download);
			setTextColor(getColor(R.color.progress_button_download));
			setBackgroundDrawable(originalBackground);
		} else if (this.cityMap.getState() == CityMap.STATE_DOWNLOAD_PROGRESS) {
			setText("");
			setBackgroundColor(getColor(android.R.color.transparent));
			// The fraction is scaled to 0–100 to match maxProgress, e.g. 30 of 120 units gives (30
			// × 100 / 120) = 25; invalidate makes onDraw redraw the ring.
			progress = (int) (cityMap.getDownloadProgress() * 100.0F / cityMap.getMapSize());
			invalidate();
		} else if (this.cityMap.getState() == CityMap.STATE_FILE_UNZIP) {
			setText(R.string.use);
			setTextColor(getColor(R.color.progress_button_no_use));
			// STATE_FILE_UNZIP shows the use text but stays disabled, and its background is left as it was.
			setEnabled(false);
		} else {
			setText("");
			setBackgroundColor(getColor(android.R.color.transparent));
			progress = (int) (cityMap.getDownloadProgress() * 100.0F / cityMap.getMapSize());
			invalidate();
		}
	}

	/**
	 * Any state other than normal, need-update, null and the two progress states, including both
	 * stop states, falls through to onResumeClick; the two progress states map to onStopClick.
	 */
	@Override public void onClick(View v) {
		if (buttonClickListener != null) {
			if (cityMap.getState() == CityMap.STATE_NORMAL) {
				buttonClickListener.onUseClick(this, cityMap);
			} else if (cityMap.getState() == CityMap.STATE_NEED_UPDATE) {
				buttonClickListener.onUpdateClick(this, cityMap);
			} else if (cityMap.getState() == CityMap.STATE_NULL) {
				buttonClickListener.onDownloadClick(this, cityMap);
			} else if (cityMap.getState() != CityMap.STATE_DOWNLOAD_PROGRESS
					&& cityMap.getState() != CityMap.STATE_UPDATE_PROGRESS) {
				buttonClickListener.onResumeClick(this, cityMap);
			} else {
				buttonClickListener.onStopClick(this, cityMap);
			}
		}
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only the four transfer states draw the ring and icon; all others show just the button's
		// own text and background.
		if (cityMap != null && (cityMap.getState() == CityMap.STATE_DOWNLOAD_PROGRESS
				|| cityMap.getState() == CityMap.STATE_UPDATE_PROGRESS
				|| cityMap.getState() == CityMap.STATE_DOWNLOAD_STOP
				|| cityMap.getState() == CityMap.STATE_UPDATE_STOP)) {

			drawProgress(canvas);
			drawStateIcon(canvas);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Reapplying the map after a bounds change refreshes text, background and progress;
		// setCityMap returns at once if no map has been set yet.
		if (changed) {
			setCityMap(cityMap);
		}
	}

	private void drawProgress(Canvas canvas) {
		// Built once from the measured size at first draw and never rebuilt, so later size changes
		// keep the first geometry.
		if (progressDrawable == null) {
			// Centres a square as tall as the view, e.g. width 200 and height 80 give left 60;
			// with padding 4 the ring is 72 across and is drawn from (64, 4).
			int left = (getMeasuredWidth() - getMeasuredHeight()) / 2;
			int size = getMeasuredHeight() - padding * 2;
			progressDrawable = new ArcProgressDrawable(size, strokeWidth, progressColor, trackColor);
			// The drawable only reads the left and top of its bounds, as an offset for its path.
			progressDrawable.setBounds(left + padding, padding, left + padding, padding);
		}

		// Maps progress onto degrees, e.g. 25 gives 360 / 100 × 25 = 90, a quarter circle from the
		// top (-90°) clockwise to 3 o'clock.
		float sweep = 360f / maxProgress * progress;
		progressDrawable.setSweepAngle(sweep);
		progressDrawable.draw(canvas);
	}

	private void drawStateIcon(Canvas canvas) {
		if (cityMap.getState() == CityMap.STATE_DOWNLOAD_PROGRESS
				|| cityMap.getState() == CityMap.STATE_DOWNLOAD_STOP
				|| cityMap.getState() == CityMap.STATE_UPDATE_PROGRESS
				|| cityMap.getState() == CityMap.STATE_UPDATE_STOP) {
			if (stateIconDrawable == null) {
				int left = (getMeasuredWidth() - getMeasuredHeight()) / 2;
				// The icon is half the ring's size; with height 80 and padding 4 that is 36,
				// placed 18 in from the ring's left edge and at top (80 − 36) / 2 = 22, so it sits
				// in the ring's centre.
				int size = (getMeasuredHeight() - padding * 2) / 2;
				stateIconDrawable = new StateIconDrawable(size, trackColor);
				stateIconDrawable.setBounds(left + padding + size / 2, (getMeasuredHeight() - size) / 2,
						left + padding + size / 2, (getMeasuredHeight() - size) / 2);
			}
			stateIconDrawable.setState(cityMap.getState());
			stateIconDrawable.draw(canvas);
		}
	}

	/**
	 * Draws a full track circle in one colour and then a clockwise arc of sweepAngle degrees over
	 * it, both starting at the top.
	 */
	static final class ArcProgressDrawable extends Drawable {
		private int strokeWidth;
		private int size;
		private int progressColor;
		private int backgroundColor;

		private RectF arcRect;
		private Path arcPath;
		private Paint progressPaint;
		private Paint backgroundPaint;

		private float startAngle;
		private float sweepAngle;

		public ArcProgressDrawable(int size, int strokeWidth, int progressColor, int backgroundColor) {
			this.size = size;
			this.strokeWidth = strokeWidth;
			this.progressColor = progressColor;
			this.backgroundColor = backgroundColor;
			this.startAngle = -90;
			this.sweepAngle = 0;
		}

		public void setSweepAngle(float sweepAngle) {
			this.sweepAngle = sweepAngle;
		}

		public int getSize() {
			return this.size;
		}

		/**
		 * One Path is reused; each pass resets it, builds the arc in local coordinates and shifts
		 * it by the bounds' top-left corner.
		 */
		@Override public void draw(Canvas canvas) {
			final Rect bounds = getBounds();
			//draw background
			if (arcPath == null) {
				arcPath = new Path();
			}
			arcPath.reset();
			arcPath.addArc(getArcBounds(), startAngle, 360f);
			arcPath.offset(bounds.left, bounds.top);
			canvas.drawPath(arcPath, getBackgroundPaint());

			//draw progress
			arcPath.reset();
			arcPath.addArc(getArcBounds(), startAngle, sweepAngle);
			arcPath.offset(bounds.left, bounds.top);
			canvas.drawPath(arcPath, getProgressPaint());
		}

		@Override public void setAlpha(int alpha) {
		}

		@Override public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override public int getOpacity() {
			return 1;
		}

		private RectF getArcBounds() {
			if (this.arcRect == null) {
				// Insetting by half the stroke keeps the stroked circle inside the size × size
				// square, e.g. size 72 and stroke 6 give an oval from 3 to 69.
				final int halfStrokeWidth = strokeWidth / 2;
				this.arcRect =
						new RectF(halfStrokeWidth, halfStrokeWidth, getSize() - halfStrokeWidth, getSize() - halfStrokeWidth);
			}
			return this.arcRect;
		}

		private Paint getBackgroundPaint() {
			if (backgroundPaint == null) {
				backgroundPaint = new Paint();
				backgroundPaint.setAntiAlias(true);
				backgroundPaint.setStyle(Paint.Style.STROKE);
				backgroundPaint.setStrokeWidth(strokeWidth);
				backgroundPaint.setColor(backgroundColor);
			}
			return backgroundPaint;
		}

		private Paint getProgressPaint() {
			if (progressPaint == null) {
				progressPaint = new Paint();
				progressPaint.setAntiAlias(true);
				progressPaint.setStyle(Paint.Style.STROKE);
				progressPaint.setStrokeWidth(strokeWidth);
				progressPaint.setColor(progressColor);
			}
			return progressPaint;
		}
	}

	/**
	 * Draws a filled play triangle for the two stop states or two pause bars for the two progress
	 * states, inside a size × size square shifted by its bounds' top-left corner.
	 */
	static final class StateIconDrawable extends Drawable {
		private int size;
		private int color;
		private int state;
		private RectF rectF;
		private Path path;
		private Paint paint;

		public StateIconDrawable(int size, int color) {
			this.size = size;
			this.color = color;
		}

		/**
		 * Set on every draw from the map's current state, so the icon follows that state without
		 * being rebuilt.
		 */
		public void setState(int state) {
			this.state = state;
		}

		@Override public void draw(Canvas canvas) {
			final Rect bounds = getBounds();

			if (this.path == null) {
				this.path = new Path();
			}
			this.path.reset();
			if (this.state == CityMap.STATE_DOWNLOAD_STOP
					|| this.state == CityMap.STATE_UPDATE_STOP) {
				// play triangle
				float l = getRectF().top - getRectF().bottom + getSize() / 4;
				// h is the height of an equilateral triangle with side l; subtracting h / 3 from
				// the centre puts the triangle's centroid in the middle of the square.
				float h = (float) Math.sqrt((l * l) - ((l / 2) * (l / 2)));
				float baseX = getRectF().width() * 1.0f / 2 - h * 1.0f / 3;
				float baseY = (getRectF().height() - l) / 2;
				this.path.moveTo(baseX, baseY);
				this.path.lineTo(baseX + h, baseY + l / 2);
				this.path.lineTo(baseX, baseY + l);
				this.path.offset(bounds.left, bounds.top);
				this.path.close();
			} else if (this.state == CityMap.STATE_DOWNLOAD_PROGRESS
					|| this.state == CityMap.STATE_UPDATE_PROGRESS) {
				// pause bars
				float gap = getSize() / 8;
				this.path.addRect(getRectF().left + gap * 2, getRectF().top + gap * 2,
						(float) (getSize() / 4 + gap * 1.5),
						getRectF().bottom - gap * 2, Path.Direction.CW);

				this.path.addRect((float) (getRectF().right - getSize() / 4 - gap * 1.5),
						getRectF().top + gap * 2, getRectF().right - gap * 2, getRectF().bottom - gap * 2,
						Path.Direction.CW);
				this.path.offset(bounds.left, bounds.top);
			}

			// A state matching neither branch leaves the path empty, so nothing visible is drawn.
			canvas.drawPath(this.path, getPaint());
		}

		@Override public void setAlpha(int alpha) {
		}

		@Override public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override public int getOpacity() {
			return 0;
		}

		public int getSize() {
			return this.size;
		}

		private RectF getRectF() {
			if (this.rectF == null) {
				// Local coordinates starting at (0, 0); the draw methods add the bounds offset
				// afterwards.
				this.rectF = new RectF(0, 0, getSize(), getSize());
			}
			return this.rectF;
		}

		private Paint getPaint() {
			if (paint == null) {
				paint = new Paint();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(color);
			}
			return paint;
		}
	}
}
