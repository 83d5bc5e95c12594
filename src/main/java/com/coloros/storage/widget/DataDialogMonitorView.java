/*
 * Sizes and paints a storage bar. onMeasure takes its width from the parent and fixes its height
 * at bar height plus label space. onDraw shrinks the canvas when the view is smaller than the
 * preferred bar, then paints the gradient strip, three labels and two vertical markers. Total size
 * and the low threshold are read from StorageUtils once, in the constructor. Free space is read
 * again on every draw.
 */
package com.coloros.storage.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemProperties;
import android.util.AttributeSet;
import android.util.Slog;
import android.view.View;

import com.color.util.ColorUnitConversionUtils;
import com.coloros.oppoguardelf.R;
import com.coloros.storage.StorageUtils;

/**
 * Horizontal storage bar: a gradient strip, a dashed marker placed from free space, a fixed marker
 * at 70% of the width, and labels above and below. The two-argument constructor, used when
 * inflating from XML and by the one-argument one, sets mContext, the draw filter and the thresholds
 * that onDraw reads.
 */
public class DataDialogMonitorView extends View {
    private static final String TAG = "DataDialogMonitorView";
    /**
     * Divisor that turns free bytes into the dashed marker's pixel offset from the right edge.
     */
    private long mDataLowThreshold;
    private long mShowTotalData;
    private Context mContext;
    private PaintFlagsDrawFilter mPaintFlagsDrawFilter;
    /**
     * Gates every debug log line in onDraw.
     */
    private boolean mOppoDebug = SystemProperties.getBoolean("persist.sys.assert.panic", false);
    /**
     * Field initializers run after the superclass constructor, so getContext() inside dipToPx is
     * already usable. onDraw multiplies this value by the scale, and the result carries over to
     * later draws.
     */
    private float mPictureWidth = dipToPx(260.0f);
    private float mPictureHeight = dipToPx(8.0f);
    /**
     * Label space is 20dp plus two 14.33dp rows. At density 3 this gives 60.5 + 2 × 43.49 ≈ 147.48
     * px.
     */
    private float mTextHeight = dipToPx(20.0f) + 2 * dipToPx(14.33f);
    private Drawable mPicture;

    private static final float DEFAULT_DENSITY = 3.0f;
    private static final int[] COLORS = {
            0xFF00DF4E,
            0xFFEED602,
            0xFFFB5229
    };

    /**
     * Gradient stops for COLORS: the first color at the left edge, the second at 69% of the width,
     * the third at the right edge.
     */
    private static final float[] POSITION = {0, 0.69f, 1};

    private static final int BOUNDARY_WIDTH = 54;

    private static final int DIAMETER_CIRCLE = 18;

    private static final int RADIUS_CIRCLE = 9;

    private static final long THRESHOLD_DATA_LOW = 800L * 1024L * 1024L;

    private static final float FLOAT_9 = 9.0f;
    private static final float FLOAT_5 = 5.0f;
    private static final float FLOAT_2 = 2.0f;

    private static final int BOUNDARY_BOTTOM = 52;

    private static final int COLOR_1 = 0xFF00DF4E;
    private static final int COLOR_2 = 0xFFEED602;
    private static final int COLOR_3 = 0xFFFB5229;
    private static final int INT_4 = 4;
    private static final int LINE_COLOR_1 = 0xBF999999;
    private static final int LINE_COLOR_2 = 0xFFFFFFFF;
    private static final int HEIGHT_LINE = 378;

    public DataDialogMonitorView(Context context) {
        this(context, null);
    }

    public DataDialogMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Enables anti-aliasing and bitmap filtering for everything drawn on the canvas once
        // onDraw installs this filter.
        mPaintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        long dataCapacity = StorageUtils.getDataCapacity();
        mShowTotalData = StorageUtils.getShowTotalData();
        mDataLowThreshold = StorageUtils.getDataLowThreshold();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The width is the spec size whatever the mode. The height is fixed. At density 3 it is
        // 24.5 + 147.48, which truncates to 171 px.
        setMeasuredDimension(widthSize, (int) ((mPictureHeight + mTextHeight)));
    }

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(mPaintFlagsDrawFilter);
        int availableWidth = getRight() - getLeft();
        int availableHeight = getBottom() - getTop();
        float scale = 1.0f;
        if (mOppoDebug) {
            Slog.d(TAG, "availableWidth = " + availableWidth + " availableHeight = " + availableHeight);
        }
        int cx = availableWidth / 2;
        int cy = availableHeight / 2;
        // Scales about the view centre. For example, a 600 px wide view against 780.5 px gives
        // min(600 / 784.5, height / 24.5) ≈ 0.765, provided the height ratio is larger.
        if (availableWidth < mPictureWidth || availableHeight < mPictureHeight) {
            scale = Math.min(availableWidth / (mPictureWidth + 4), availableHeight
                    / mPictureHeight);
            canvas.save();
            canvas.scale(scale, scale, cx, cy);
            if (mOppoDebug) {
                Slog.d(TAG, "should scale, scale = " + scale + ", mPictureWidth= "
                        + mPictureWidth + " mPictureHeight = " + mPictureHeight);
            }
        }
        mPictureWidth *= scale;
        mPictureHeight *= scale;
        // Every element is laid out against the full view width, not against mPictureWidth.
        float x = availableWidth;
        float y = cy - mPictureHeight / 2;
        // A negative value, including the -1 default when the property is absent, falls back to
        // StorageUtils.
        long dataFreeSpace = SystemProperties.getLong("sys.data.free.bytes", -1);
        if (dataFreeSpace < 0) {
            dataFreeSpace = StorageUtils.getDataFreeSpace();
        }
        if (mOppoDebug) {
            Slog.d(TAG, "mPictureWidth= " + mPictureWidth + " mPictureHeight = " + mPictureHeight + " dataFreeSpace = " + dataFreeSpace);
        }

        Paint paintBg = new Paint();
        paintBg.setAntiAlias(true);
        RectF oval = new RectF(0, y, x, y + mPictureHeight);
        LinearGradient linearGradient = new LinearGradient(0, y, x, y + mPictureHeight, COLORS, POSITION, Shader.TileMode.MIRROR);
        paintBg.setShader(linearGradient);
        // The strip is vertically centred in the view, with corner radii of 12 px horizontally and
        // 21 px vertically.
        canvas.drawRoundRect(oval,12.0f, 21.0f, paintBg);

        Paint growPaint = new Paint();
        growPaint.setTextSize(dipToPx(10f));
        growPaint.setTextAlign(Paint.Align.RIGHT);
        growPaint.setColor(getResources().getColor(R.color.battery_text_color_dark));
        int growTextTop = growPaint.getFontMetricsInt().top;
        // Right-aligned at the view's right edge, 15.165dp below the strip's bottom.
        canvas.drawText(mContext.getResources().getString(R.string.oppo_data_space_monitor_curve),
                x, y + mPictureHeight + dipToPx(15.165f), growPaint);

        Paint dashPaint = new Paint();
        dashPaint.setTextSize(dipToPx(10f));
        dashPaint.setTextAlign(Paint.Align.RIGHT);
        dashPaint.setColor(getResources().getColor(R.color.battery_text_color_dark));
        int dashTextBottom = dashPaint.getFontMetricsInt().bottom;
        String leftText = mContext.getResources().getString(R.string.oppo_data_used_space);
        // The marker offset from the right edge is 0.3 × width × free / threshold. With a 900 px
        // width and free space at half the threshold, the offset is 135 px, so the marker sits at
        // x = 765. At exactly the threshold, the marker lands at 70%, on the fixed marker.
        float dashX = (x * 0.30f) * dataFreeSpace;
        // If the offset exceeds 20dp, the label's right edge sits 20dp right of the marker.
        // Otherwise the label is pinned to the view's right edge so it stays inside.
        if ((dashX / mDataLowThreshold) > dipToPx(20f)){
            canvas.drawText(leftText, (x - (dashX / mDataLowThreshold)) + dipToPx(20f), y - dipToPx(12f), dashPaint);
        }else {
            canvas.drawText(leftText, x , y - dipToPx(12f), dashPaint);
        }

        Paint lowerPaint = new Paint();
        lowerPaint.setTextSize(dipToPx(10f));
        lowerPaint.setTextAlign(Paint.Align.LEFT);
        // If the color lookup throws, the paint keeps its default color and drawing continues.
        try {
            lowerPaint.setColor(getResources().getColor(R.color.battery_text_color_dark));
        }catch (Exception e){
            e.printStackTrace();
        }
        int lowerTextBottom = lowerPaint.getFontMetricsInt().bottom;
        // Left-aligned at x = 0 on the same baseline as the right-hand label. The size is given in
        // whole GiB.
        canvas.drawText(String.format(mContext.getResources().getString
                        (R.string.oppo_data_storage_size), byteToGB(mShowTotalData)),
                0, y + mPictureHeight + dipToPx(15.165f), lowerPaint);

        Paint firPaint = new Paint();
        firPaint.setAntiAlias(true);
        firPaint.setColor(LINE_COLOR_1);
        firPaint.setStyle(Paint.Style.STROKE);
        firPaint.setStrokeWidth(FLOAT_2);
        // Dashes are 4 px on and 4 px off, which repeats the same pair twice.
        firPaint.setPathEffect(new DashPathEffect(new float[] {INT_4, INT_4, INT_4, INT_4}, 0));
        Path firPath = new Path();
        // The dashed line runs from 12dp above the strip down to the strip's bottom, at the same x
        // the upper label is placed from.
        firPath.moveTo(x - (dashX / mDataLowThreshold), y - dipToPx(12));
        firPath.lineTo(x - (dashX / mDataLowThreshold), y + mPictureHeight);
        canvas.drawPath(firPath, firPaint);

        Paint secPaint = new Paint();
        secPaint.setAntiAlias(true);
        secPaint.setColor(LINE_COLOR_2);
        secPaint.setStyle(Paint.Style.STROKE);
        secPaint.setStrokeWidth(FLOAT_2);
        Path secPath = new Path();
        // Fixed white marker at 70% of the width, drawn only over the lower half of the strip.
        float secX = x * 0.7f;
        secPath.moveTo(secX, (y + mPictureHeight / 2));
        secPath.lineTo(secX, y + mPictureHeight);
        canvas.drawPath(secPath, secPaint);

    }

    /**
     * Returns an empty string when there is no context or when the unit conversion throws.
     */
    private String byteCountToDisplaySize(long bytes) {
        if (mContext != null) {
            ColorUnitConversionUtils utils = new ColorUnitConversionUtils(mContext);
            try {
                return utils.getUnitValue(bytes);
            } catch (Exception e) {
                Slog.e(TAG, "byteCountToDisplaySize e:" + e);
            }
        }
        return "";
    }

    private long byteToGB(long data) {
        // Integer division truncates, so 1.5 GiB becomes 1.
        return data / (1024L * 1024L * 1024L);
    }

    private float dipToPx(float dip) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Adds half a pixel with the sign of dip but never rounds, so the result stays fractional.
        // For example, 8dp at density 3 gives 24.5, and -2dp gives -6.5.
        return (dip >= 0 ? 1 : -1) * 0.5f + (dip * scale);
    }
}
