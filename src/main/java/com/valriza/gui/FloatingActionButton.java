package com.valriza.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.valriza.util.CommonUtils;

/**
 * FloatingActionButton is an {@link android.widget.ImageButton} which is
 * circular and has a shadow.
 * <p/>
 * FAB sizes
 * A FAB can have two sizes: normal and mini.
 */
public class FloatingActionButton extends ImageButton {

	/**
	 * Used by Shadow to erase the circle body, so only the blurred ring outside the circle
	 * remains.
	 */
	private static final Xfermode PORTER_DUFF_CLEAR = new PorterDuffXfermode (
	    PorterDuff.Mode.CLEAR);

	// Visibility
	private boolean  mUsingElevation;            // whether current version has
	                                              // elevation api or not

	private Drawable mIcon; // icon drawable
	private int      mColorNormal; // color of the button in normal state
	private int      mColorPressed; // color of the button in pressed state
	private int      mColorRipple; // ripple color when button is pressed

	private View.OnClickListener mClickListener; // click listener

	// Size
	private int mIconSize;     // icon drawable size
	/* package */int mFabSize; // size of the button (larger when normal)

	/* package */boolean    mShowShadow; // visibility of the button shadow
	/* package */int        mShadowColor; // color of button shadow
	/* package */int        mShadowRadius; // radius of button shadow
	/* package */int        mShadowXOffset; // x offset of button shadow
	/* package */int        mShadowYOffset; // y offset of button shadow

	// Constants
	public static final int SIZE_NORMAL = 0;            // Use @FAB_SIZE
	                                                     // constants to set
	                                                     // button size
	public static final int SIZE_MINI   = 1;

	public FloatingActionButton (Context context) {
		this (context, null);
	}

	public FloatingActionButton (Context context, AttributeSet attrs) {
		this (context, attrs, 0);
	}

	public FloatingActionButton (Context context, AttributeSet attrs,
	    int defStyle) {
		super (context, attrs, defStyle);
		mIconSize = CommonUtils.dpToPx (getContext (), 24);
		mShadowRadius = CommonUtils.dpToPx (getContext (), 4);
		mShadowXOffset = CommonUtils.dpToPx (getContext (), 1);
		mShadowYOffset = CommonUtils.dpToPx (getContext (), 3);
		init (context, attrs, defStyle);
	}

	private float calculateCenterX () {
		// Integer division happens before the conversion to float: a width of 81 gives 40, not
		// 40.5.
		return getMeasuredWidth () / 2;
	}

	private float calculateCenterY () {
		return getMeasuredHeight () / 2;
	}

	private int calculateMeasuredHeight () {
		// Circle plus shadow margin on both sides. With the defaults at density 1: height 40 + 2 *
		// (4 + 3) = 54 and width 40 + 2 * (4 + 1) = 50.
		return getCircleSize () + calculateShadowHeight ();
	}

	private int calculateMeasuredWidth () {
		return getCircleSize () + calculateShadowWidth ();
	}

	private Drawable createCircleDrawable (int color) {
		CircleDrawable drawable = new CircleDrawable (new OvalShape ());
		drawable.getPaint ().setColor (color);
		return drawable;
	}

	private Drawable createFillDrawable () {
		StateListDrawable drawable = new StateListDrawable ();
		drawable.addState (new int[] { android.R.attr.state_pressed }, createCircleDrawable (mColorPressed));
		// The empty state set matches everything, so it must be added after the pressed state.
		drawable.addState (new int[] {}, createCircleDrawable (mColorNormal));
		return drawable;
	}

	private int getCircleSize () {
		// Normal size is 40 dp and mini is 24 dp.
		return mFabSize == SIZE_NORMAL ? CommonUtils.dpToPx (getContext (), 40) : CommonUtils.dpToPx (
		    getContext (), 24);
	}

	private int getShadowX () {
		// Uses the absolute value so a negative offset still reserves space.
		return mShadowRadius + Math.abs (mShadowXOffset);
	}

	private int getShadowY () {
		return mShadowRadius + Math.abs (mShadowYOffset);
	}

	/**
	 * Runs from the constructor while mIcon is still null. If the default icon is missing, mIcon
	 * stays null and a transparent drawable stands in.
	 */
	private void init (Context context, AttributeSet attributeSet, int defStyle) {

		// Default values
		mColorNormal = Color.parseColor ("#FFDA4336");
		mColorPressed = Color.parseColor ("#FFE75043");
		mColorRipple = Color.parseColor ("#99FFFFFF");
		mShowShadow = true;
		mShadowColor = Color.parseColor ("#66000000");
		mFabSize = SIZE_NORMAL;

		setClickable (true); // FAB must be clickable!

		if (mIcon == null) {
			try {
				mIcon = getResources ().getDrawable (
				    CommonUtils.getResId (context, "ccp_fab_add", "drawable"));
			} catch (Resources.NotFoundException e) {}
		}
		// Passing the same instance does not rebuild the background. onSizeChanged builds it once
		// the size is known.
		setImageDrawable (mIcon);
	}

	private void setBackgroundCompat (Drawable drawable) {
		setBackgroundDrawable (drawable);
	}

	/* package */int calculateShadowHeight () {
		return hasShadow () ? getShadowY () * 2 : 0;
	}

	/* package */int calculateShadowWidth () {
		return hasShadow () ? getShadowX () * 2 : 0;
	}

	public int getButtonSize () {
		return mFabSize;
	}

	/**
	 * Get the color of the button in its normal state
	 */
	public int getColorNormal () {
		return mColorNormal;
	}

	/**
	 * Get the color of the button in its pressed state
	 */
	public int getColorPressed () {
		return mColorPressed;
	}

	/**
	 * Get the color of the ripple.
	 */
	public int getColorRipple () {
		return mColorRipple;
	}

	protected Drawable getIconDrawable () {
		return mIcon != null ? mIcon : new ColorDrawable (Color.TRANSPARENT);
	}

	/* package */View.OnClickListener getOnClickListener () {
		return mClickListener;
	}

	public int getShadowColor () {
		return mShadowColor;
	}

	public int getShadowRadius () {
		return mShadowRadius;
	}

	public int getShadowXOffset () {
		return mShadowXOffset;
	}

	public int getShadowYOffset () {
		return mShadowYOffset;
	}

	/**
	 * Check is the button showing shadow.
	 *
	 * @return true if button shows shadow
	 */
	public boolean hasShadow () {
		return !mUsingElevation && mShowShadow;
	}

	public void hide (boolean animate) {
		// Only INVISIBLE counts as hidden, so a GONE button is not made visible by show or toggle.
		if (!isHidden ()) {
			setVisibility (View.INVISIBLE);
		}
	}

	public boolean isHidden () {
		return getVisibility () == View.INVISIBLE;
	}

	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw (canvas);
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		// The measurement from super is discarded. The size always comes from the circle plus
		// shadow and ignores the parent's specs.
		setMeasuredDimension (calculateMeasuredWidth (),
		    calculateMeasuredHeight ());
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged (w, h, oldw, oldh);
		updateBackground ();
	}

	/**
	 * Set the size of the button. Use {@link #SIZE_NORMAL} (default), or {@link #SIZE_MINI}
	 *
	 * @param size {@link #SIZE_NORMAL} or {@link #SIZE_MINI}
	 */
	public void setButtonSize (int size) {
		if (size != SIZE_NORMAL && size != SIZE_MINI) {
			throw new IllegalArgumentException ("Use @FabSize constants only!");
		}

		if (mFabSize != size) {
			mFabSize = size;
			updateBackground ();
		}
	}

	/**
	 * Set the colour for the button when it's in its normal state
	 */
	public void setColorNormal (int color) {
		if (mColorNormal != color) {
			mColorNormal = color;
			updateBackground ();
		}
	}

	/**
	 * Set the colour for the button when it's in its normal state
	 *
	 * @param colorResId resource id of colour
	 */
	public void setColorNormalResId (int colorResId) {
		setColorNormal (getResources ().getColor (colorResId));
	}

	/**
	 * Set the colour for the button when it's in its pressed state
	 */
	public void setColorPressed (int color) {
		if (color != mColorPressed) {
			mColorPressed = color;
			updateBackground ();
		}
	}

	/**
	 * Set the colour for the button when it's in its pressed state
	 *
	 * @param colorResId resource id of colour
	 */
	public void setColorPressedResId (int colorResId) {
		setColorPressed (getResources ().getColor (colorResId));
	}

	/**
	 * Set the colour of the ripple shown when the button is pressed.
	 */
	public void setColorRipple (int color) {
		if (color != mColorRipple) {
			mColorRipple = color;
			updateBackground ();
		}
	}

	/**
	 * Set the colour of the ripple shown when the button is pressed.
	 *
	 * @param colorResId resource id of colour
	 */
	public void setColorRippleResId (int colorResId) {
		setColorRipple (getResources ().getColor (colorResId));
	}

	/**
	 * @param colorNormal  normal state colour
	 * @param colorPressed pressed state colour
	 * @param colorRipple  pressed state ripple colour
	 */
	/* package */void setColors (int colorNormal, int colorPressed,
	    int colorRipple) {
		// Does not rebuild the background, so the new colours apply on the next updateBackground.
		mColorNormal = colorNormal;
		mColorPressed = colorPressed;
		mColorRipple = colorRipple;
	}

	/**
	 * Sets the shadow from an elevation value:
	 * shadow colour 0x26000000, shadow radius radii / 2, x offset 0,
	 * y offset radii (normal size) or radii / 2 (mini size), and shows the shadow.
	 * <p/>
	 * The view may need more space inside its parent view.
	 *
	 * @param radii the shadow radii.
	 */
	public void setElevationCompat (float radii) {
		mShadowColor = Color.parseColor ("#26000000");
		// The values are in pixels with no dp conversion. For radii 8 this gives radius 4, with y
		// offset 8 for normal size or 4 for mini. Set the size first, because the offset reads
		// mFabSize.
		mShadowRadius = Math.round (radii / 2.0f);
		mShadowXOffset = 0;
		mShadowYOffset = Math.round (mFabSize == SIZE_NORMAL ? radii
		    : (radii / 2.0f));
		mShowShadow = true;
		updateBackground ();
	}

	/**
	 * Set the drawable to be used in the button
	 *
	 * @param drawable the drawable
	 */
	@Override
	public void setImageDrawable (Drawable drawable) {
		if (mIcon != drawable) {
			mIcon = drawable;
			updateBackground ();
		}
	}

	/**
	 * Set the drawable to be used in the button
	 *
	 * @param resId the resId of the drawable
	 */
	@Override
	public void setImageResource (int resId) {
		Drawable drawable = getResources ().getDrawable (resId);
		if (mIcon != drawable) {
			mIcon = drawable;
			updateBackground ();
		}
	}

	/**
	 * Set the colour of the shadow of the button.
	 *
	 * @param color colour of shadow
	 */
	public void setShadowColor (int color) {
		if (mShadowColor != color) {
			mShadowColor = color;
			updateBackground ();
		}
	}

	/**
	 * Set the colour of the shadow of the button.
	 *
	 * @param colorResId colour resource id
	 */
	public void setShadowColorResource (int colorResId) {
		int color = getResources ().getColor (colorResId);
		if (mShadowColor != color) {
			mShadowColor = color;
			updateBackground ();
		}
	}

	/**
	 * Set the radius size of the shadow of the button.
	 *
	 * @param size radius in dp
	 */
	public void setShadowRadius (float size) {
		// The float overloads always rebuild, while the int ones only rebuild on change. Beware
		// that an int literal selects the resource-id overload.
		mShadowRadius = CommonUtils.dpToPx (getContext (), size);
		requestLayout ();
		updateBackground ();
	}

	/**
	 * Set the radius size of the shadow of the button.
	 *
	 * @param dimenResId dimension resource id
	 */
	public void setShadowRadius (int dimenResId) {
		int size = getResources ().getDimensionPixelSize (dimenResId);
		if (mShadowRadius != size) {
			mShadowRadius = size;
			requestLayout ();
			updateBackground ();
		}
	}

	/**
	 * Set the size of shadow in the X position
	 */
	public void setShadowXOffset (float size) {
		mShadowXOffset = CommonUtils.dpToPx (getContext (), size);
		requestLayout ();
		updateBackground ();
	}

	/**
	 * Set the size of shadow in the X position
	 *
	 * @param dimenResId dimension resource id
	 */
	public void setShadowXOffset (int dimenResId) {
		int size = getResources ().getDimensionPixelSize (dimenResId);
		if (mShadowXOffset != size) {
			mShadowXOffset = size;
			requestLayout ();
			updateBackground ();
		}
	}

	/**
	 * Set the size of shadow in the Y position
	 */
	public void setShadowYOffset (float size) {
		mShadowYOffset = CommonUtils.dpToPx (getContext (), size);
		requestLayout ();
		updateBackground ();
	}

	/**
	 * Set the size of shadow in the Y position
	 *
	 * @param dimenResId dimension resource id
	 */
	public void setShadowYOffset (int dimenResId) {
		int size = getResources ().getDimensionPixelSize (dimenResId);
		if (mShadowYOffset != size) {
			mShadowYOffset = size;
			requestLayout ();
			updateBackground ();
		}
	}

	/**
	 * Set the visibility of the button's shadow.
	 *
	 * @param show show the shadow?
	 */
	public void setShowShadow (boolean show) {
		if (mShowShadow != show) {
			mShowShadow = show;
			updateBackground ();
		}
	}

	public void show (boolean animate) {
		if (isHidden ()) {
			setVisibility (View.VISIBLE);
		}
	}

	public void toggle (boolean animate) {
		if (isHidden ()) {
			show (animate);
		} else {
			hide (animate);
		}
	}

	/* package */void updateBackground () {
		LayerDrawable layerDrawable;

		if (hasShadow ()) {
			Drawable shadowDrawable, circleDrawable;
			shadowDrawable = new Shadow ();
			circleDrawable = createFillDrawable ();
			layerDrawable = new LayerDrawable (new Drawable[] { shadowDrawable,
			    circleDrawable, getIconDrawable () });
		} else {
			layerDrawable = new LayerDrawable (new Drawable[] {
			    createFillDrawable (), getIconDrawable () });
		}
		// width and height of the icon
		// set padding to draw the icon in the center
		int intrinsicSize = -1;
		// getIconDrawable never returns null. A ColorDrawable reports -1, so the size falls back
		// to mIconSize.
		if (getIconDrawable () != null) {
			intrinsicSize = Math.max (getIconDrawable ().getIntrinsicWidth (),
			    getIconDrawable ().getIntrinsicHeight ());
		}

		int iconSize = intrinsicSize > 0 ? intrinsicSize : mIconSize;
		// For a 40 dp circle and a 24 dp icon, the inset is 8 dp per side.
		int offset = (getCircleSize () - iconSize) / 2;
		// The icon layer is index 2 with a shadow and 1 without. Its insets add the shadow margin
		// so the icon stays centred in the circle.
		layerDrawable.setLayerInset (hasShadow () ? 2 : 1, hasShadow () ? getShadowX ()
		    + offset : offset, hasShadow () ? getShadowY () + offset : offset,
		    hasShadow () ? getShadowX () + offset : offset, hasShadow () ? getShadowY ()
		        + offset : offset);

		setBackgroundCompat (layerDrawable);
	}

	private class CircleDrawable extends ShapeDrawable {

		private int circleInsetHorizontal;
		private int circleInsetVertical;

		private CircleDrawable () {}

		private CircleDrawable (Shape shape) {
			super (shape);
			// The insets are fixed when the drawable is built, so a change to the shadow takes
			// effect only when updateBackground builds new drawables.
			circleInsetHorizontal = hasShadow () ? getShadowX () : 0;
			circleInsetVertical = hasShadow () ? getShadowY () : 0;
		}

		@Override
		public void draw (Canvas canvas) {
			// Bounds are reset on every draw from the measured size minus the shadow margin,
			// replacing the bounds set by LayerDrawable.
			setBounds (circleInsetHorizontal,
			    circleInsetVertical,
			    calculateMeasuredWidth () - circleInsetHorizontal,
			    calculateMeasuredHeight () - circleInsetVertical);
			super.draw (canvas);
		}

	}

	private class Shadow extends Drawable {

		private Paint mPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
		private Paint mErase = new Paint (Paint.ANTI_ALIAS_FLAG);

		private float mRadius;

		private Shadow () {
			super ();
			init ();
		}

		private void init () {
			mPaint.setStyle (Paint.Style.FILL);
			mPaint.setColor (mColorNormal);
			mErase.setXfermode (PORTER_DUFF_CLEAR);
			// The shadow layer is skipped in the layout editor.
			if (!isInEditMode ()) {
				mPaint.setShadowLayer (mShadowRadius, mShadowXOffset,
				    mShadowYOffset, mShadowColor);
			}
			// Integer division: the radius is half the circle size, rounded down.
			mRadius = getCircleSize () / 2;
		}

		@Override
		public void draw (Canvas canvas) {
			// Draws the filled circle with its shadow, then clears the same circle, leaving only
			// the shadow outside it.
			canvas.drawCircle (calculateCenterX (), calculateCenterY (),
			    mRadius, mPaint);
			canvas.drawCircle (calculateCenterX (), calculateCenterY (),
			    mRadius, mErase);
		}

		@Override
		public int getOpacity () {
			return android.graphics.PixelFormat.UNKNOWN;
		}

		/**
		 * Alpha and colour filters have no effect on the shadow.
		 */
		@Override
		public void setAlpha (int alpha) {}

		@Override
		public void setColorFilter (ColorFilter cf) {}
	}
}
