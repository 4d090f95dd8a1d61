/*
 * Custom view that draws an HSV color picker: a hue ring, a saturation/value square inside it, and
 * a rounded check button above the wheel showing the current color over a checkerboard.
 * onTouchEvent hit-tests touches against these regions, and the region where a gesture went down
 * decides what PickColor changes. The result is kept both in selectColor (ARGB) and in selectHSV.
 * The listener gets OnColorPicked when a ring or inner-circle gesture ends, and OnColorSelected
 * when a press on the button is released inside it. setSelectColor and setSelectAlpha let the
 * owner set the color from outside.
 */
package com.melteto.NeonLightBoard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

@SuppressWarnings("SuspiciousNameCombination")
public class ColorPickerView extends View {
	//region // Class parameters
	private static final String TAG = "ColorPickerView";
	private static final boolean DBG = false;

	// color look up table
	private static final int[] sweepColors = {
			0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
	};

	private final static float PI = (float) Math.PI;

	// size (ceiling: pixel) and aspect ratio (height/width) of the view
	private static final int MAX_WIDTH = 320;
	private static final int MAX_HEIGHT = 400;
	/**
	 * Height over width, 400/320 = 1.25. onMeasure and onDraw both fit the wheel plus button into
	 * this ratio.
	 */
	private static final float ASPECT_RATIO = ((float) MAX_HEIGHT) / MAX_WIDTH;

	/**
	 * Preferred size in pixels: the dp caps scaled by display density and rounded up, e.g. 320 ×
	 * 2.0 = 640.
	 */
	int maxViewWidth;
	int maxViewHeight;

	// Hue Selection ring
	RectF ringRectf;
	float ringRadius;
	float ringWidth;
	Paint ringPaint;

	// S, V Selection square
	RectF svRectf;
	float svSize;
	float svRadius;
	Paint svPaint;
	Paint svBorderPaint;
	Paint svCirclePaint;

	// Pallet selected
	Paint btnPaint;

	// Selection button
	RectF btnRectf;
	float btnRadius;
	Paint btnBkgndPaint;
	Paint btnTilePaint;
	Paint btnBorderPaint;
	Paint btnTickPaint;

	// Shader for ring selected and sat/val selection
	LinearGradient satShader;
	LinearGradient valShader;
	ComposeShader svShader;

	// the radius and center position of the color wheel
	float wheelRadius;
	float wheelCenterX;
	float wheelCenterY;

	// color selected
	int selectColor;
	/**
	 * Hue (0–360), saturation and value of selectColor. setSelectColor and PickColor keep it in
	 * step, while setSelectAlpha changes only the alpha byte, which HSV does not hold.
	 */
	float selectHSV[];
	OnColorListener colorListener;

	// touch state
	boolean inButton;
	/**
	 * The in* flags describe the current touch point. The downIn* flags record where the gesture's
	 * ACTION_DOWN landed and are cleared on ACTION_UP.
	 */
	boolean downInButton;

	boolean inRing;
	boolean downInRing;

	boolean inCircle;
	boolean downInCircle;

	// other declarations
	private static final float SV_BORDER_WIDTH = 0.5f;
	private static final int BUTTON_BMP_WIDTH = 16;
	private static final int BUTTON_BORDER_WIDTH = 1;
	//endregion

	//region // Constructors
	public ColorPickerView( Context context ) {
		super(context);
		InitColorPicker();
	}

	public ColorPickerView( Context context, AttributeSet attrs ) {
		super(context, attrs);
		InitColorPicker();
	}

	public ColorPickerView( Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
		InitColorPicker();
	}

	private void InitColorPicker() {
		float density = getResources().getDisplayMetrics().density;
		maxViewWidth = (int) Math.ceil(MAX_WIDTH * density);
		maxViewHeight = (int) Math.ceil(MAX_HEIGHT * density);

		//Get color information
		selectHSV = new float[3];
		// selectColor is still 0 here, so the initial HSV is (0, 0, 0) until setSelectColor is
		// called.
		Color.colorToHSV(selectColor, selectHSV);

		float buttonBorderWidth = density * BUTTON_BORDER_WIDTH;
		if (buttonBorderWidth < 1.0f) {
			buttonBorderWidth = 1.0f;
		}

		// Initialise selection button paint
		btnRectf = new RectF();
		btnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		btnPaint.setStyle(Paint.Style.FILL);

		btnBkgndPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		btnBkgndPaint.setStyle(Paint.Style.FILL);
		btnBkgndPaint.setColor(Color.WHITE);

		// Tile size is rounded to the nearest pixel, then down to an even number so it splits into
		// two equal halves: density 2.625 gives 42.5, then 42. Two diagonal quarter squares at
		// alpha 68 make a repeating checkerboard behind the button color, so transparency shows.
		int buttonTileSize = (((int) (BUTTON_BMP_WIDTH * density + 0.5f)) / 2) * 2;
		Bitmap tileBitmap = Bitmap.createBitmap(buttonTileSize, buttonTileSize, Bitmap.Config.ALPHA_8);
		Rect tileRect = new Rect(0, 0, buttonTileSize / 2, buttonTileSize / 2);
		Paint tilePaint = new Paint();
		tilePaint.setAlpha(68);
		Canvas tileCanvas = new Canvas(tileBitmap);
		tileCanvas.drawRect(tileRect, tilePaint);
		tileRect.offset(buttonTileSize / 2, buttonTileSize / 2);
		tileCanvas.drawRect(tileRect, tilePaint);
		BitmapShader tileShader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		btnTilePaint = new Paint();
		btnTilePaint.setStyle(Paint.Style.FILL);
		btnTilePaint.setShader(tileShader);

		btnBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		btnBorderPaint.setStyle(Paint.Style.STROKE);
		btnBorderPaint.setStrokeWidth(buttonBorderWidth);
		btnBorderPaint.setColor(Color.WHITE);

		btnTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		btnTickPaint.setStyle(Paint.Style.FILL);
		btnTickPaint.setTextAlign(Paint.Align.CENTER);

		// Initialise Hue selection ring paint
		ringRectf = new RectF();
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Gradient is centred at the origin because onDraw translates the canvas to the wheel
		// centre before drawing. With null positions the seven colors spread evenly clockwise from
		// the 3 o'clock direction, which PickColor's atan2 mapping follows.
		ringPaint.setShader(new SweepGradient(0, 0, sweepColors, null));
		ringPaint.setStyle(Paint.Style.STROKE);

		// Initialise S, V selection square paint
		float svBorderWidth = density * SV_BORDER_WIDTH;
		if (svBorderWidth < 1.0f) {
			svBorderWidth = 1.0f;
		}

		svRectf = new RectF();
		svPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		svPaint.setStyle(Paint.Style.FILL);

		svBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		svBorderPaint.setStyle(Paint.Style.STROKE);
		svBorderPaint.setStrokeWidth(svBorderWidth);
		svBorderPaint.setColor(Color.WHITE);

		svCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		svCirclePaint.setStyle(Paint.Style.STROKE);

		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}
	//endregion

	//region // Public accessing functions
	int getSelectColor() {
		return selectColor;
	}

	void setSelectColor( int color ) {
		selectColor = color;
		Color.colorToHSV(selectColor, selectHSV);
		invalidate();
	}

	void setSelectAlpha( int alpha ) {
		// Replaces the top (alpha) byte and keeps RGB, so alpha must be 0–255. Example: alpha 0x80
		// on 0xFF123456 gives 0x80123456.
		selectColor = (alpha << 24) + (selectColor & 0x00ffffff);
		invalidate();
	}

	public interface OnColorListener {
		void OnColorPicked( int color );
		void OnColorSelected( int color );
	}

	void setOnColorListener( OnColorListener listener ) {
		colorListener = listener;
	}
	//endregion

	//region // measure and determine the size of the view
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		// Each side takes its spec size (EXACTLY), the smaller of spec and cap (AT_MOST), or the
		// cap. The side that is not EXACTLY is then shrunk toward the 1.25 ratio. Example at
		// density 1, width EXACTLY 300 and height AT_MOST 1000: height starts at 400, the ratio
		// 1.33 exceeds 1.25, so height becomes 375.
		boolean widthFixed = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
		boolean heightFixed = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;

		int preferWidth = MeasureLength(widthMeasureSpec, maxViewWidth);
		int preferHeight = MeasureLength(heightMeasureSpec, maxViewHeight);

		// Compute height / width aspect ratio
		float preferRatio = ((float) preferHeight) / preferWidth;
		if (preferRatio > ASPECT_RATIO && !heightFixed) {
			preferHeight = (int) (preferWidth * ASPECT_RATIO);
		} else if (preferRatio < ASPECT_RATIO && !widthFixed) {
			preferWidth = (int) (preferHeight / ASPECT_RATIO);
		}

		setMeasuredDimension(preferWidth, preferHeight);
	}

	private static int MeasureLength( int measureSpec, int maxLength ) {
		int mode = MeasureSpec.getMode(measureSpec);
		int specLength = MeasureSpec.getSize(measureSpec);
		int len = maxLength;
		if (mode == MeasureSpec.EXACTLY) {
			len = specLength;
		} else if (mode == MeasureSpec.AT_MOST) {
			len = Math.min(maxLength, specLength);
		}
		return len;
	}
	//endregion

	//region // Draw function
	@Override
	protected void onDraw( Canvas canvas ) {
		// Geometry is computed on the first draw, while wheelRadius is still zero, and kept
		// afterwards. For a 320×400 view: radius 160 (since 400 ≥ 320 × 1.25), button radius 30,
		// and a ring 40 wide drawn at radius 140. The square's half-side is 80, so its corners sit
		// at 113, inside the 120 inner circle. The centre is (160, 240), pushed down a quarter
		// radius to leave room for the button.
		if (wheelRadius == 0.0) {
			// Set up size and location
			int viewWidth = getWidth();
			int viewHeight = getHeight();
			if (viewHeight >= viewWidth * ASPECT_RATIO) {
				wheelRadius = viewWidth / 2.0f;
			} else {
				wheelRadius = viewHeight / ASPECT_RATIO / 2.0f;
			}

			btnRadius = wheelRadius * 3 / 16;

			ringWidth = wheelRadius / 4;
			ringRadius = wheelRadius - ringWidth / 2;

			svSize = wheelRadius / 2;
			svRadius = svSize / 10;

			wheelCenterX = viewWidth / 2.0f;
			wheelCenterY = viewHeight / 2.0f + wheelRadius * 0.25f;

			ringRectf.set(-ringRadius, -ringRadius, ringRadius, ringRadius);
			svRectf.set(-svSize, -svSize, svSize, svSize);
			btnRectf.set(-(svSize + ringWidth), -btnRadius, svSize + ringWidth, btnRadius);

			ringPaint.setStrokeWidth(ringWidth);
			btnTickPaint.setTextSize(btnRadius);
			svCirclePaint.setStrokeWidth(svRadius / 3.0f);

			// Vertical white-to-black gradient down the square's height. It depends only on size,
			// so it is built once.
			valShader = new LinearGradient(svSize, -svSize, svSize, svSize, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
		}

		canvas.translate(wheelCenterX, wheelCenterY);
		canvas.drawOval(ringRectf, ringPaint);
		float[] hsvSelected = new float[]{selectHSV[0], 1.0f, 1.0f};
		int colorSelected = Color.HSVToColor(hsvSelected);
		// Horizontal gradient from white to the fully saturated current hue, rebuilt each draw
		// because the hue changes. Multiplying it with the value gradient gives the
		// saturation/value square.
		satShader = new LinearGradient(-svSize, svSize, svSize, svSize, 0xFFFFFFFF, colorSelected, Shader.TileMode.CLAMP);
		svShader = new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY);
		svPaint.setShader(svShader);

		// Marker position: saturation runs left to right and value bottom to top, matching
		// PickColor's inverse mapping.
		float svCircleX = svRectf.left + selectHSV[1] * svRectf.width();
		float svCircleY = svRectf.bottom - selectHSV[2] * svRectf.height();
		int svCircleColor = (selectHSV[2] > 0.5f ? Color.BLACK : Color.WHITE);
		svCirclePaint.setColor(svCircleColor);

		canvas.drawRect(svRectf, svPaint);
		canvas.drawRect(svRectf, svBorderPaint);
		canvas.drawCircle(svCircleX, svCircleY, svRadius, svCirclePaint);

		// Dark tick on a bright or mostly transparent button, where the light checkerboard shows;
		// white tick otherwise.
		int btnTickColor = (selectHSV[2] > 0.5f || Color.alpha(selectColor) < 0x80 ? Color.BLACK : Color.WHITE);
		btnTickPaint.setColor(btnTickColor);
		btnPaint.setColor(selectColor);

		// Moves the origin to the button centre, wheelRadius + 1.5 × btnRadius above the wheel
		// centre. onTouchEvent uses the same offset for its hit test, so the two must change
		// together.
		canvas.translate(0, -(wheelRadius + btnRadius * 3 / 2));
		canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnBkgndPaint);
		canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnTilePaint);
		canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnPaint);
		canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnBorderPaint);
		canvas.drawText("\u2714", 0, btnRadius / 3, btnTickPaint);
	}
	//endregion

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		boolean btnClicked = false;
		boolean colorPicked = false;
		boolean needInvalidate = false;
		float pickedX;
		float pickedY;

		pickedX = event.getX() - wheelCenterX;
		pickedY = event.getY() - (wheelCenterY - wheelRadius - btnRadius * 3 / 2);
		inButton = btnRectf.contains(pickedX, pickedY);

		pickedX = event.getX() - wheelCenterX;
		pickedY = event.getY() - wheelCenterY;
		float dist = (float) Math.hypot(pickedX, pickedY);
		// inRing covers the whole wheel disc outside the square, including the gap between square
		// and ring. inCircle covers the disc inside the ring, square included.
		inRing = !svRectf.contains(pickedX, pickedY) & dist <= wheelRadius;
		inCircle = dist <= wheelRadius - ringWidth;

		// The ACTION_DOWN region fixes what the gesture controls. A drag that began inside the
		// inner circle keeps setting saturation/value while it stays on the wheel, even when it
		// crosses onto the ring.
		switch( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				downInButton = inButton;
				downInRing = inRing;
				downInCircle = inCircle;
				needInvalidate = PickColor(pickedX, pickedY);
				break;
			case MotionEvent.ACTION_MOVE:
				needInvalidate = PickColor(pickedX, pickedY);
				break;
			case MotionEvent.ACTION_UP:
				// On release, a gesture that began in the ring or inner circle reports
				// OnColorPicked. The button fires only if both press and release were inside it.
				colorPicked = downInRing | downInCircle;
				btnClicked = downInButton & inButton;
				needInvalidate = PickColor(pickedX, pickedY);

				inButton = false;
				downInButton = false;
				inRing = false;
				downInRing = false;
				inCircle = false;
				downInCircle = false;
				break;
		}
		// OnColorSelected is sent only when this event changed nothing. The button's lower edge
		// lies 0.5 × btnRadius beyond the wheel, so a release there makes PickColor return false.
		if( needInvalidate ) {
			invalidate();
		} else if( btnClicked && colorListener != null ) {
			colorListener.OnColorSelected(selectColor);
		}

		if( colorPicked && colorListener != null ) {
			colorListener.OnColorPicked(selectColor);
		}
		// After ACTION_DOWN this is true only when the touch landed in the button, ring or circle,
		// so other touches are not consumed. After ACTION_UP the cleared flags give false.
		return downInButton | downInRing | downInCircle;
	}

	/**
	 * Applies the touch point to selectHSV and returns whether the color changed. It returns false
	 * when no branch matches, e.g. the point is off the wheel or a ring drag reaches the square.
	 */
	private boolean PickColor( float pickedX, float pickedY ) {
		if( (inRing | inCircle) && downInCircle ) {
			// inside Sat / Val circle
			float sat = (pickedX - svRectf.left) / svRectf.width();
			if( sat < 0.f ) { sat = 0.f; }
			else if( sat > 1.f ) { sat = 1.f; }

			float val = (svRectf.bottom - pickedY) / svRectf.height();
			if( val < 0.f ) { val = 0.f; }
			else if( val > 1.f ) { val = 1.f; }

			selectHSV[1] = sat;
			selectHSV[2] = val;
		} else if( inRing && downInRing ) {
			// inside Hue ring
			float phase = (float) Math.atan2(pickedY, pickedX) / (2 * PI);
			if( phase < 0.0f ) {
				phase += 1.0f;
			}
			// Phase 0.25 gives index 1.5, between yellow and green with t 0.5, so the color is
			// (128, 255, 0), a hue of about 90°.
			int hueColor = InterpColor(sweepColors, phase);
			float[] newHSV = new float[3];
			Color.colorToHSV(hueColor, newHSV);

			// set Hue only
			selectHSV[0] = newHSV[0];
			// A saturation or value of zero would leave the new hue invisible (grey or black), so
			// each is lifted to 1.
			selectHSV[1] = (selectHSV[1] == 0 ? 1 : selectHSV[1]);
			selectHSV[2] = (selectHSV[2] == 0 ? 1 : selectHSV[2]);
		} else {
			return false;
		}

		// Set Selected color for all
		selectColor = Color.HSVToColor(Color.alpha(selectColor), selectHSV);
		return true;
	}

	private static int InterpColor( int[] colors, float p ) {
		if( p <= 0.0f ) {
			return colors[0];
		}
		// Clamping at 1 also keeps hueIndex + 1 within the array.
		if( p >= 1.0f ) {
			return colors[colors.length - 1];
		}

		float index = p * (colors.length - 1);
		int hueIndex = (int) index;
		float t = index - hueIndex;

		int c0 = colors[hueIndex];
		int c1 = colors[hueIndex + 1];
		int a = Ave(Color.alpha(c0), Color.alpha(c1), t);
		int r = Ave(Color.red(c0), Color.red(c1), t);
		int g = Ave(Color.green(c0), Color.green(c1), t);
		int b = Ave(Color.blue(c0), Color.blue(c1), t);
		return Color.argb(a, r, g, b);
	}

	/**
	 * Rounded linear blend from s toward d: Ave(255, 0, 0.5) = 255 + round(−127.5) = 128.
	 */
	private static int Ave( int s, int d, float p ) {
		return s + Math.round(p * (d - s));
	}
}
