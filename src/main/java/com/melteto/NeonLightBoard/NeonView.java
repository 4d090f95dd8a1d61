/*
 * Draws one to three lines of text as a neon sign and keeps the pixel geometry that the sign
 * needs. Setters only store values and mark the layout dirty. getPaintRect runs computeLayout
 * lazily, sizing the font so the lines fill the requested block height and adding a margin for
 * stroke and blur. onDraw either copies the cached neonBmp, with an optional animator overlay, or
 * paints the text directly in up to three passes. startAnimator builds a brightened copy of
 * neonBmp and prepares overlayBmp and overlayPaint for GlowPulse or GlowSweep; clearAnimator and
 * clearBitmap recycle those bitmaps.
 */
package com.melteto.NeonLightBoard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws up to three lines of text as a neon tube: a blurred glow, the tube itself and a white
 * core for brightness. The text can be cached in neonBmp, which animations move or light up.
 */
public class NeonView extends View {
    private static final String TAG = "NeonView";
    private static final boolean DBG = false;

    /**
     * Text size per line above which emoji glyphs are too large for the accelerated glyph cache.
     */
    private static final float EMOJI_SIZE_MAX = 256f;

    // hardware acceleration limits, learned while drawing
    boolean hardwareAccelerated;
    /**
     * Filled from the accelerated canvas on each accelerated onDraw; nothing else in this class
     * reads them.
     */
    int maxBmpWidth, maxBmpHeight;
    /**
     * Lowered to the byte count of a bitmap the accelerated canvas refused, so any cached bitmap
     * of that size or larger is skipped and the text is painted directly instead.
     */
    int maxBmpSize = Integer.MAX_VALUE;

    // layout in pixels: widest line, whole block, and the margin taken by stroke and glow
    float textWidth, textHeight, outWidth;

    // cached text, its brighter copy, and the overlay drawn by GlowPulse and GlowSweep
    Bitmap neonBmp, brightBmp, overlayBmp;
    /**
     * Its alpha starts at 0 for a pulse and 255 for a sweep; overlayRect holds the overlay's
     * offset inside neonBmp.
     */
    Paint overlayPaint = new Paint();
    Rect overlayRect = new Rect();

    /**
     * Used as the minimum measured size and as the reference height for vertical placement.
     */
    private int windowWidth, windowHeight;
    private String[] lines;
    private Typeface typeface;
    private float blockHeight;
    /**
     * Any value other than 1 draws filled glyphs with a stroke around them.
     */
    private int drawMode;
    /**
     * outlineWidth and glowSpread are fractions of the text size; brightness is multiplied by 255
     * to give the alpha of the white core, so 1 gives an opaque core and 0 skips that pass.
     */
    private float outlineWidth, glowSpread, brightness;
    private int mainColor = Color.WHITE;
    private View hostView;
    /**
     * Only matters when the text is taller than the window.
     */
    private boolean isVertAlign = true;

    /**
     * Starts true so the first getPaintRect computes the layout.
     */
    private boolean layoutChanged = true;
    private Rect paintRect = new Rect();
    /**
     * Derived in computeLayout and read by drawNeon and drawLines; stale until the next
     * computeLayout.
     */
    private float lineHeight, ascent, strokeWidth, glowRadius;
    /**
     * Shared and mutated: computeLayout sets its typeface and size, and drawNeon sets its style,
     * colour, alpha and mask filter. hasLargeEmoji reads its text size after calling getPaintRect.
     */
    private Paint neonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private NeonAnimator neonAnimator;

    public NeonView(Context context) {
        super(context);
    }

    public NeonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Like the other layout setters, this only marks the layout dirty; nothing is measured or
     * redrawn until setPaintLayout or a later getPaintRect.
     */
    void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
        layoutChanged = true;
    }

    // null or blank text clears the view
    void setNeonText(String text, Typeface face) {
        // split drops trailing empty strings, so "a\n\n" gives one line, while a blank middle line
        // stays as an empty string and still takes a line slot.
        lines = (text == null || text.trim().isEmpty()) ? null : text.split("\n");
        typeface = face;
        layoutChanged = true;
    }

    void setTextHeight(float height) {
        blockHeight = height;
        layoutChanged = true;
    }

    // 1: outline, 2: fill
    void setDrawMode(int mode) {
        drawMode = mode;
        layoutChanged = true;
    }

    void setOutlineWidth(float width) {
        outlineWidth = width;
        layoutChanged = true;
    }

    void setGlowSpread(float spread) {
        glowSpread = spread;
        layoutChanged = true;
    }

    /**
     * Neither invalidates nor dirties the layout; the colour is read on the next drawNeon, so a
     * cached neonBmp keeps the old colour until createBitmap runs again.
     */
    void setMainColor(int color) {
        mainColor = color;
    }

    /**
     * onDraw prefers neonBmp when one exists, so a new brightness shows only after the bitmap is
     * rebuilt.
     */
    void setBrightness(float bright) {
        brightness = bright;
        invalidate();
    }

    void setHostView(View host) {
        hostView = host;
    }

    void alignVertical(boolean centered) {
        isVertAlign = centered;
    }

    /**
     * The size may have changed, so the view asks to be measured again and redrawn, and the host
     * view is laid out again to follow the new size.
     */
    void setPaintLayout() {
        computeLayout();
        requestLayout();
        invalidate();
        if (hostView != null) hostView.requestLayout();
    }

    private void computeLayout() {
        float size;

        layoutChanged = false;
        // With no text or a non-positive height the rect is empty, which makes createBitmap fail
        // its allocation and makes hasLargeEmoji return false.
        if (lines == null || blockHeight <= 0) {
            textWidth = textHeight = outWidth = 0;
            paintRect.setEmpty();
        } else {
            // text size scales with font height, so it is measured once at 100 px
            neonPaint.setTypeface(typeface);
            neonPaint.setTextSize(100f);
            Paint.FontMetrics fm = neonPaint.getFontMetrics();
            lineHeight = blockHeight / lines.length;
            // Font height grows linearly with text size. Example: block 300 px over 3 lines gives
            // lineHeight 100; if descent minus ascent measures 117 at 100 px, size = 100 * 100 /
            // 117 ≈ 85.5.
            size = 100f * lineHeight / (fm.descent - fm.ascent);
            neonPaint.setTextSize(size);
            ascent = neonPaint.ascent();

            textWidth = 0;
            for (String line : lines) textWidth = Math.max(textWidth, neonPaint.measureText(line));
            textHeight = blockHeight;
            strokeWidth = outlineWidth * size;
            glowRadius = glowSpread * size;
            // The stroke extends half its width outside the glyph, and the blur adds its radius
            // beyond that. Example: size 85.5, outlineWidth 0.02, glowSpread 0.1 gives stroke
            // 1.71, glow 8.55 and a margin of about 9.4 px on every side.
            outWidth = strokeWidth / 2 + glowRadius;
            paintRect.set(0, 0, (int) Math.ceil(textWidth + 2 * outWidth),
                                (int) Math.ceil(textHeight + 2 * outWidth));
        }
    }

    Rect getPaintRect() {
        if (layoutChanged) computeLayout();
        // Returns a copy, so callers can change their rect without touching the cached one.
        return new Rect(paintRect);
    }

    // the view is as large as the text or the window, whichever is larger on each axis
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect rc = getPaintRect();
        // The measure specs are not consulted; the parent gets the text size or the window size,
        // whichever is larger on each axis.
        setMeasuredDimension(Math.max(rc.width(), windowWidth), Math.max(rc.height(), windowHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Once set, hardwareAccelerated is never cleared; the limits are refreshed on every
        // accelerated frame.
        if (canvas.isHardwareAccelerated()) {
            hardwareAccelerated = true;
            maxBmpWidth = canvas.getMaximumBitmapWidth();
            maxBmpHeight = canvas.getMaximumBitmapHeight();
        }
        if (lines == null) return;
        Rect rc = getPaintRect();
        // a narrower text is centred, a wider one starts at the left edge
        float left = rc.width() < getWidth() ? (getWidth() - rc.width()) / 2f : 0;
        float top;
        // Text that fits the window is centred in the view. Taller text is either centred on the
        // window, so it overflows at both ends, or pinned to the top. Example: a rect of 1200 in
        // an 800 window gives top -200 when centred.
        if (rc.height() <= windowHeight) top = (getHeight() - rc.height()) / 2f;
        else top = isVertAlign ? (windowHeight - rc.height()) / 2f : 0;

        // The overlay is drawn at its offset within neonBmp, with overlayPaint supplying the pulse
        // alpha; returning skips the direct paint.
        if (neonBmp != null && neonBmp.getByteCount() < maxBmpSize) {
            try {
                canvas.drawBitmap(neonBmp, left, top, null);
                if (overlayBmp != null)
                    canvas.drawBitmap(overlayBmp, left + overlayRect.left, top + overlayRect.top, overlayPaint);
                return;
            } catch (RuntimeException e) {
                // the accelerated canvas refuses a bitmap this large
                maxBmpSize = neonBmp.getByteCount();
            }
        }
        // This runs when there is no cache, or when the cache is too large for the canvas.
        drawNeon(canvas, left, top);
    }

    private void drawNeon(Canvas canvas, float left, float top) {
        if (lines == null) return;

        // The order matters. The blurred glow pass comes first so the sharp tube lies on top. The
        // filter is cleared before the tube pass, or the tube would blur too. The white core at
        // half the stroke width comes last. The colour is reset at the start of each call, so the
        // core's white does not carry over.
        neonPaint.setStyle(drawMode == 1 ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
        neonPaint.setStrokeWidth(strokeWidth);
        neonPaint.setColor(mainColor);
        if (glowRadius > 0) {
            neonPaint.setMaskFilter(new BlurMaskFilter(glowRadius, BlurMaskFilter.Blur.NORMAL));
            drawLines(canvas, left, top);
            neonPaint.setMaskFilter(null);
        }
        drawLines(canvas, left, top);
        if (brightness > 0) {
            neonPaint.setColor(Color.WHITE);
            neonPaint.setAlpha(Math.round(brightness * 255));
            neonPaint.setStrokeWidth(strokeWidth / 2);
            drawLines(canvas, left, top);
        }
    }

    private void drawLines(Canvas canvas, float left, float top) {
        for (int i = 0; i < lines.length; i++) {
            // Each line is centred within the widest line, and the baseline sits one ascent below
            // the line's top (ascent is negative). Example: textWidth 400, a 300 px line and a 9.4
            // margin give x = left + 59.4.
            float x = left + outWidth + (textWidth - neonPaint.measureText(lines[i])) / 2;
            float y = top + outWidth + i * lineHeight - ascent;
            canvas.drawText(lines[i], x, y, neonPaint);
        }
    }

    // render the text into neonBmp: 0, or a string id of the error
    int createBitmap() {
        // Allocates at the paint-rect size. A zero or oversized rect makes Bitmap.createBitmap
        // throw IllegalArgumentException, which is reported as bmpSizeErr. On any failure the
        // previous neonBmp is kept; it is replaced and recycled only after a successful paint.
        Rect rc = getPaintRect();
        Bitmap bmp;

        try {
            bmp = Bitmap.createBitmap(rc.width(), rc.height(), Bitmap.Config.ARGB_8888);
            drawNeon(new Canvas(bmp), 0, 0);
        } catch (IllegalArgumentException e) {
            return R.string.bmpSizeErr;
        } catch (OutOfMemoryError e) {
            return R.string.outOfMemErr;
        }
        if (neonBmp != null) neonBmp.recycle();
        neonBmp = bmp;
        invalidate();
        return 0;
    }

    // draw the text centred onto a picture that may already hold a background
    int generateBitmap(Bitmap target) {
        // The text is centred in the target, so a target smaller than the rect gets negative
        // offsets and the text is clipped on both sides. The target must be mutable for the Canvas
        // to accept it.
        Rect rc = getPaintRect();

        try {
            drawNeon(new Canvas(target), (target.getWidth() - rc.width()) / 2f,
                                         (target.getHeight() - rc.height()) / 2f);
        } catch (OutOfMemoryError e) {
            return R.string.outOfMemErr;
        }
        return 0;
    }

    /**
     * After this, onDraw has no cache and paints the text directly on every frame.
     */
    void clearBitmap() {
        if (neonBmp != null) neonBmp.recycle();
        if (brightBmp != null) brightBmp.recycle();
        if (overlayBmp != null) overlayBmp.recycle();
        neonBmp = brightBmp = overlayBmp = null;
        invalidate();
    }

    /**
     * getPaintRect runs before the text size is read, so the size reflects the current layout. Any
     * character outside the Basic Multilingual Plane counts, found by its high surrogate.
     */
    boolean hasLargeEmoji() {
        if (lines == null || getPaintRect().isEmpty() || neonPaint.getTextSize() <= EMOJI_SIZE_MAX)
            return false;
        for (String line : lines) {
            for (int i = 0; i < line.length(); i++) {
                if (Character.isHighSurrogate(line.charAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 or a string id of the error, like createBitmap. The animator is linked before any
     * failure return, and it is started only after the overlay fields are ready, because its
     * updates read them.
     */
    int startAnimator(NeonAnimator animator, boolean updateImage) {
        int errorID;

        animator.neonView = this;
        neonAnimator = animator;
        if (neonBmp == null && (errorID = createBitmap()) != 0) return errorID;

        if (updateImage || brightBmp == null) {
            // For a pulse, overlayBmp is the same object as brightBmp, so it is recycled
            // separately only when it is a different bitmap.
            if (overlayBmp != null && overlayBmp != brightBmp) overlayBmp.recycle();
            if (brightBmp != null) brightBmp.recycle();
            overlayBmp = brightBmp = null;
            try {
                // the text added onto itself glows brighter
                brightBmp = neonBmp.copy(Bitmap.Config.ARGB_8888, true);
                Paint paint = new Paint();
                // ADD sums source and destination per channel, clamped at full value, so a channel
                // of 100 becomes 200 and one of 200 becomes 255.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                new Canvas(brightBmp).drawBitmap(neonBmp, 0, 0, paint);
            } catch (OutOfMemoryError e) {
                return R.string.outOfMemErr;
            }
        }

        if (animator instanceof GlowPulse) {
            // the pulse fades the whole bright copy in and out
            overlayBmp = brightBmp;
            // The pulse overlay covers the whole bitmap at offset 0,0 and starts invisible.
            overlayRect.set(0, 0, brightBmp.getWidth(), brightBmp.getHeight());
            overlayPaint.setAlpha(0);
        } else {
            // the sweep crops brightBmp into a new overlay on every frame
            if (overlayBmp != null && overlayBmp != brightBmp) overlayBmp.recycle();
            overlayBmp = null;
            overlayPaint.setAlpha(255);
        }
        // The animator is started only here, after the overlay fields are set.
        animator.animator.start();
        return 0;
    }

    /**
     * neonBmp and neonAnimator survive this call, so a later start reuses the cached text. The
     * translation is reset because an animation may have moved the view sideways.
     */
    void clearAnimator() {
        if (neonAnimator != null) neonAnimator.animator.cancel();
        if (overlayBmp != null && overlayBmp != brightBmp) overlayBmp.recycle();
        if (brightBmp != null) brightBmp.recycle();
        overlayBmp = brightBmp = null;
        setTranslationX(0);
        invalidate();
    }

    /**
     * The view's own Animation is cleared as well as the animator, and the animator reference is
     * dropped so it is no longer kept.
     */
    void stopAnimation() {
        clearAnimation();
        clearAnimator();
        neonAnimator = null;
    }
}
