/*
 * Builds a screen from a JavaScript object. A background view goes in at index 0, then one child
 * view per entry of the object's gadgets array, and gadgets positioned on the curve get ratios
 * along a drawn arc. The background view derives two circles from the container size. On every
 * bounds change, layoutChanged recomputes those circles first and then lays out each gadget, which
 * reads positions back through resolveProportionalX/Y and resolveCurvePosition. Keyboard state
 * comes in through getEffectiveHeight and keyboardScrollY, and the scroll shifts proportional Y
 * positions up so a requested rectangle stays visible.
 */
package com.elrolor.turckrfid2.gadgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.nordalio.api.UgiUiUtil;

import java.util.ArrayList;
import java.util.List;

public class GadgetContainerRelativeLayout extends RelativeLayout {
	/**
	 * Paints the gradient, the optional image and two circle curves. setV8Object fills in the
	 * color and mode fields; updateLayout recomputes the geometry fields.
	 */
	public class BackgroundView extends View
	{
		String backgroundImageMode;
		Bitmap backgroundBitmap;
		int gradientTopColor;
		int gradientBottomColor;
		int curveColor;
		int belowBottomCircleColor;
		float rightCircleRadius;
		float bottomCircleRadius;

		private final Rect bounds = new Rect();
		private final PointF bottomCircleCenter = new PointF();
		private final GradientDrawable gradientDrawable = new GradientDrawable();
		private final Paint circleStrokePaint = new Paint();
		private final Paint bottomCircleFillPaint = new Paint();
		private final PointF rightCircleIntersectsBottomCircle = new PointF();
		private final PointF rightCircleIntersectsDisplayRight = new PointF();
		private final Rect clipRect = new Rect();
		private final Paint topRectanglePaint = new Paint();
		final PointF rightCircleCenter = new PointF();
		private Rect backgroundSource = new Rect();
		private Rect backgroundDest = new Rect();

		public BackgroundView(Context context) {
			super(context);
		}

		/**
		 * The bottom circle has radius 1.2 × width, is centered horizontally and has its top at
		 * proportional Y 0.77. Width 1000 gives radius 1200 and center x 500.
		 */
		void updateLayout()
		{
			gradientDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
			gradientDrawable.setColors(new int[] {gradientTopColor, gradientBottomColor});
			circleStrokePaint.setStyle(Paint.Style.STROKE);
			circleStrokePaint.setStrokeWidth(UgiUiUtil.dpToPx(5));
			circleStrokePaint.setColor(curveColor);
			bottomCircleFillPaint.setStyle(Paint.Style.FILL);
			bottomCircleFillPaint.setColor(belowBottomCircleColor);
			topRectanglePaint.setStyle(Paint.Style.FILL);
			bottomCircleRadius = resolveProportionalX(1.2);
			bottomCircleCenter.set(resolveProportionalX(0.5), resolveProportionalY(0.77) + bottomCircleRadius);
			float x = resolveProportionalX(0.2);
			// below=false picks the upper crossing. At x = 200 this is about 38 px below the
			// bottom circle's top, because sqrt(1200² − 300²) ≈ 1162.
			rightCircleIntersectsBottomCircle.set(x,  yOnCircleWithX(bottomCircleRadius, bottomCircleCenter, x, false));
			// The right-edge point sits at 22% of the height left below a 40 dp band. Height 1000
			// at density 3 gives (1000 − 120) × 0.22 + 120 = 313.6.
			rightCircleIntersectsDisplayRight.set(getWidth(), (float)(((getHeight() - UgiUiUtil.dpToPx(40)) * 0.22)) + UgiUiUtil.dpToPx(40));
			rightCircleRadius = resolveProportionalX(0.9);
			// The two points must lie within 2 × rightCircleRadius of each other for a real center
			// to exist.
			circleCenterFromPoints(rightCircleCenter, rightCircleRadius, rightCircleIntersectsBottomCircle, rightCircleIntersectsDisplayRight, true);
		}

		@Override
		public void onDraw(Canvas canvas) {
			// Geometry is recomputed on each draw so it follows the current size and keyboard
			// scroll.
			updateLayout();
			bounds.set(getLeft(), getTop(), getRight(), getBottom());
			gradientDrawable.setBounds(bounds);
			gradientDrawable.draw(canvas);
			// Draw image
			if (backgroundBitmap != null) {
				// A null mode means center; an unrecognised mode draws no image.
				if (backgroundImageMode == null || backgroundImageMode.equals("center")) {
					// Draw unscaled, centered in the view
					canvas.drawBitmap(backgroundBitmap, bounds.centerX() - (backgroundBitmap.getWidth() / 2), bounds.centerY() - (backgroundBitmap.getHeight() / 2), null);
				} else if (backgroundImageMode.equals("scale")) {
					// Uniformly scale the image to fit within the view
					backgroundSource.left = 0;
					backgroundSource.top = 0;
					backgroundSource.right = backgroundBitmap.getWidth();
					backgroundSource.bottom = backgroundBitmap.getHeight();
					// For a 1000×2000 view and a 500×500 bitmap, scaleX 2 is not greater than
					// scaleY 4, so width is fitted: height 1000, top 500, bottom 1500.
					float scaleX = (float)bounds.width() / backgroundBitmap.getWidth();
					float scaleY = (float)bounds.height() / backgroundBitmap.getHeight();
					if (scaleX > scaleY) {
						// Use scaleY
						int finalWidth = (int)(scaleY * backgroundBitmap.getWidth());
						backgroundDest.top = 0;
						backgroundDest.bottom = bounds.bottom;
						backgroundDest.left = bounds.centerX() - (finalWidth / 2);
						backgroundDest.right = backgroundDest.left + finalWidth;
					} else {
						// Use scaleX
						int finalHeight = (int)(scaleX * backgroundBitmap.getHeight());
						backgroundDest.left = 0;
						backgroundDest.right = bounds.right;
						backgroundDest.top = bounds.centerY() - (finalHeight / 2);
						backgroundDest.bottom = backgroundDest.top + finalHeight;
					}
					canvas.drawBitmap(backgroundBitmap, backgroundSource, backgroundDest, null);
				} else if (backgroundImageMode.equals("tile")) {
					// Tiles start at the top-left and step by the bitmap size, so tiles on the
					// last row and column can extend past the bounds.
					for (int left = bounds.left; left < bounds.right; left += backgroundBitmap.getWidth()) {
						for (int top = bounds.top; top < bounds.bottom; top += backgroundBitmap.getHeight()) {
							canvas.drawBitmap(backgroundBitmap, left, top, null);
						}
					}
				}
			}
			// Draw curves
			if (curveColor != UgiUiUtil.NULL_COLOR) {
				// Curves are drawn only when curveColor was supplied. The fill is painted before
				// the stroke so the outline stays on top.
				canvas.drawCircle(bottomCircleCenter.x, bottomCircleCenter.y, bottomCircleRadius, bottomCircleFillPaint);
				canvas.drawCircle(bottomCircleCenter.x, bottomCircleCenter.y, bottomCircleRadius, circleStrokePaint);
				// The clip keeps only the part of the right circle above its crossing with the
				// bottom circle. save/restore stops the clip from affecting later drawing.
				canvas.save();
				clipRect.set(0, 0, getWidth(), (int)this.rightCircleIntersectsBottomCircle.y);
				canvas.clipRect(clipRect);
				canvas.drawCircle(rightCircleCenter.x, rightCircleCenter.y, rightCircleRadius, circleStrokePaint);
				canvas.restore();
			}
		}
	}

	protected ElrolorRfidActivity elrolorRfidActivity;
	private V8Object v8Object;
	/**
	 * Window-to-content differences cached while the keyboard is hidden; getEffectiveHeight reads
	 * them while it is shown.
	 */
	private int topContainerMinusContentViewHeight = 0;
	private int containerBottomMinusThisBottom = 0;
	private RectF scrollRect = null;
	/**
	 * Pixels subtracted from every proportional Y; updateScroll sets it.
	 */
	private int keyboardScrollY = 0;
	private BackgroundView backgroundView;
	public Gadget showOnlyOneGadget = null;

	/**
	 * Gadgets in script array order, used for layout, lookup by id and release.
	 */
	private final List<Gadget> gadgets = new ArrayList<>();

	public GadgetContainerRelativeLayout(Context context)
	{
		super(context);
	}

	public GadgetContainerRelativeLayout(Context context, AttributeSet attrs)	{
		super(context, attrs);
	}

	public GadgetContainerRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Releases and removes the previously held gadgets, background view and JS handle before
	 * building from the new object. A null object builds nothing.
	 */
	public void setV8Object(final ElrolorRfidActivity elrolorRfidActivity, final V8Object v8Object) {
		this.elrolorRfidActivity = elrolorRfidActivity;

		// Release happens only when a previous handle exists, so the first call skips it.
		if (this.v8Object != null)
		{
			for (Gadget gadget : gadgets)
				gadget.releaseJsObject();
			gadgets.clear();
			removeAllViews();
			this.v8Object.release();
		}

		if (v8Object != null) {
			// The twin is a separate handle to the same JS object that this container owns and
			// later releases, independent of the caller's handle.
			this.v8Object = v8Object.twin();

			// Create background view (lowest)
			backgroundView = new BackgroundView(getContext());
			// Index 0 places the background beneath the gadget views added after it.
			addView(backgroundView, 0);

			// Background image
			backgroundView.backgroundImageMode = ElrolorRfidApp.javascript().getString(this.v8Object, "backgroundImageMode");
			String imagePath = ElrolorRfidApp.javascript().getString(this.v8Object, "backgroundImage");
			if (imagePath != null)
				ElrolorRfidApp.javascript().getImage(imagePath, 1, (Drawable drawable) -> {
					backgroundView.backgroundBitmap = ElrolorRfidUtil.drawableToBitmap(drawable);
					backgroundView.invalidate();
				});
			// Colors
			int defaultColor = ElrolorRfidApp.javascript().getColor(this.v8Object, "backgroundColor", Color.WHITE);

			backgroundView.gradientTopColor = ElrolorRfidApp.javascript().getColor(this.v8Object, "gradientTopColor", defaultColor);
			backgroundView.gradientBottomColor = ElrolorRfidApp.javascript().getColor(this.v8Object, "gradientBottomColor", backgroundView.gradientTopColor);

			// Leaving NULL_COLOR in place turns off curve drawing in onDraw.
			backgroundView.curveColor = ElrolorRfidApp.javascript().getColor(this.v8Object, "curveColor", UgiUiUtil.NULL_COLOR);

			backgroundView.belowBottomCircleColor = ElrolorRfidApp.javascript().getColor(this.v8Object, "belowBottomCircleColor", Color.TRANSPARENT);

			// Gadgets

			// Derive curveRatio based on number of gadgets with positionType of curve
			int curveCount = 0;

			// Create gadget views (middle)
			V8Array gadgetsV8array = ElrolorRfidApp.javascript().getArray(this.v8Object, "gadgets", -1, 6);
			if (gadgetsV8array != null) {
				for (int i = 0; i < gadgetsV8array.length(); i++)
				{
					V8Object gadgetV8object = gadgetsV8array.getObject(i);
					// Entries that produce no gadget are skipped; each element handle is released
					// after use.
					Gadget gadget = (Gadget) Javascript.AssociatedObject.create(gadgetV8object, Gadget.class);
					if (gadget != null) {
						gadgets.add(gadget);
						gadget.addToView(this);
						if (gadget.getPositionTypeForSizing().equals("curve"))
							curveCount++;
					}
					gadgetV8object.release();
				}
				gadgetsV8array.release();

				int curveIndex = 0;
				// At most three curve gadgets are supported; any after the third keep curveRatio -1,
				// which resolves them to the point (0, 0). Ratios are assigned in gadget order.
				float[] curveRatios = (curveCount == 1) ? new float[] {0.5f} :
						(curveCount == 2) ? new float[] {0.666f, 0.333f} : new float[] {0.75f, 0.46f, 0.25f};

				for (Gadget gadget : gadgets)
				{
					if (gadget.getPositionTypeForSizing().equals("curve") && curveIndex < curveRatios.length) {
						gadget.curveRatio = curveRatios[curveIndex];
						curveIndex++;
					}
				}
			}

			// Lay out again whenever the bounds change
			addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
				// Layout runs only when the bounds really change, not on every layout pass.
				if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
					layoutChanged();
				}
			});
		}
	}

	private void layoutChanged() {
		backgroundView.updateLayout(); // Do this first, in case gadget wants to use positionType of curve
		// Cleared first so it stays null when no Image lies at top 0. If several do, the last one
		// in gadget order wins.
		elrolorRfidActivity.developmentBounds = null;

		for (Gadget gadget : gadgets) {
			gadget.layout();
			if (gadget instanceof Image)
			{
				// An image at top=0 provides the development bounds
				Rect bounds = gadget.getViewBounds();
				if (bounds.top == 0)
					elrolorRfidActivity.developmentBounds = bounds;
			}
		}
	}

	public void setShowOnlyOneGadget(Gadget gadget)	{
		// Every gadget is laid out again so the new choice takes effect; the background geometry
		// is not recomputed.
		showOnlyOneGadget = gadget;
		for (Gadget g : gadgets)
			g.layout();
	}

	// Height including the area covered by the keyboard while it is displayed
	public int getEffectiveHeight() {
		// A gap over 100 dp between window and content height is treated as the keyboard. At
		// density 3, window 2400 and content 1500 give 900 px = 300 dp. With cached differences
		// 150 and 0, extra is 750.
		View windowView = elrolorRfidActivity.getWindow().getDecorView().getRootView();
		View contentView = elrolorRfidActivity.getContentView();
		int differenceHeight = windowView.getHeight() - contentView.getHeight();
		float differenceHeightDp = differenceHeight / UgiUiUtil.getDisplayDensity();
		if (differenceHeightDp > 100) {
			// Keyboard is displayed
			int extra = differenceHeight - topContainerMinusContentViewHeight - containerBottomMinusThisBottom;
			if (extra < 0)
				extra = 0;
			return getHeight() + extra;
		}
		else
		{
			// Keyboard is hidden, remember the differences for later use
			topContainerMinusContentViewHeight = differenceHeight;
			containerBottomMinusThisBottom = windowView.getBottom() - getBottom();
			return getHeight();
		}
	}

	public float resolveProportionalX(double ratio)
	{
		return (float)(getWidth() * ratio);
	}

	public float resolveProportionalY(double ratio)
	{
		// Subtracting the keyboard scroll shifts content up. For example, height 1000, ratio 0.5 and
		// scroll 120 give 380.
		return (float)(getEffectiveHeight() * ratio - keyboardScrollY);
	}

	// Y of the point on the circle at the given x
	public float yOnCircleWithX(float circleRadius, PointF circleCenter, float x, boolean below)
	{
		// cos(asin(a/r)) equals sqrt(1 − (a/r)²), so y is the vertical offset sqrt(r² − a²). For r
		// 5, center (0,0) and x 3 the offset is 4, giving −4 when below is false. x must lie
		// within one radius of the center x.
		double a = circleCenter.x - x;
		float y = (float)(circleRadius * Math.cos(Math.asin(a/circleRadius)));
		return (below) ? circleCenter.y + y : circleCenter.y - y;
	}

	// Center of the circle with the given radius through points a and b
	private void circleCenterFromPoints(PointF circleCenter, float circleRadius, PointF a, PointF b, boolean bulgeRight) //else bulgeLeft
	{
		// The center lies on the perpendicular bisector of ab
		double l1 = Math.sqrt((b.x - a.x)*(b.x - a.x) + (b.y - a.y)*(b.y - a.y));
		double midpointX = (a.x + b.x)/2;
		double midpointY = (a.y + b.y)/2;
		// Get offsets from the midpoint along the perpendicular bisector
		double dist = Math.sqrt(circleRadius * circleRadius  - (l1 / 2) * (l1 / 2));
		double x1 = dist * (a.y - b.y) / l1;
		double y1 = dist * (b.x - a.x) / l1;
		// Choose the side that makes the curve bulge as requested
		if (bulgeRight)
			circleCenter.set((float)(midpointX + x1), (float)(midpointY + y1));
		else //bulgeLeft
			circleCenter.set((float)(midpointX - x1), (float)(midpointY - y1));
	}

	/**
	 * x is a width ratio. A positive ratio maps to the upper half of the right circle: ratio 0.5
	 * at width 1000 gives x 500. A ratio of 0 or below gives (0, 0).
	 */
	public PointF resolveCurvePosition(float x)
	{
		if (x > 0) {
			// Derive y of child based on x
			x = resolveProportionalX(x);
			float y = yOnCircleWithX(backgroundView.rightCircleRadius, backgroundView.rightCircleCenter, x, false);
			return new PointF(x, y);
		}
		return new PointF(0, 0);
	}

	public void scrollToForceVisible(RectF rect)
	{
		// The rectangle is kept, so later keyboard changes rescroll to it. Layout runs only when
		// the scroll value actually changes.
		scrollRect = rect;
		if (updateScroll())
			layoutChanged();
	}

	private boolean updateScroll()
	{
		// While the keyboard is displayed, scroll so that the bottom of scrollRect is 50 dp above the content view bottom
		int newScroll = 0;
		// Without a rectangle or a displayed keyboard, the scroll returns to 0. Example: content
		// 1500 and 50 dp = 150 give free 1350, so a rectangle bottom of 1600 scrolls 250.
		if (scrollRect != null && elrolorRfidActivity.isKeyboardDisplayed())
		{
			int freeHeight = elrolorRfidActivity.getContentView().getHeight();
			freeHeight -= (int)UgiUiUtil.dpToPx(50);
			if (freeHeight < (int)scrollRect.bottom)
				newScroll = (int)scrollRect.bottom - freeHeight;
		}
		if (newScroll != keyboardScrollY)
		{
			keyboardScrollY = newScroll;
			return true;
		}
		else
			return false;
	}

	public void updateLayout(boolean keyboardDisplayed) {
		// Title and footer are hidden while the keyboard is shown. The scroll is recomputed and
		// layout always runs, whether or not the scroll changed.
		elrolorRfidActivity.setTitleViewForcedHidden(keyboardDisplayed);
		elrolorRfidActivity.getFooterView().setForcedHidden(keyboardDisplayed);
		updateScroll();
		layoutChanged();
	}

	public Gadget findGadget(String id) {
		for (Gadget gadget : gadgets) {
			// id must not be null, since equals is called on it. The first gadget with a matching
			// id is returned, and gadgets with a null id never match.
			if (id.equals(gadget.getId()))
				return gadget;
		}
		return null;
	}
}
