/*
 * Draws a line chart of Point values with a shaded area beneath the line, axes at the minimum X
 * and Y, and text labels with notches. setValues and setBoundaries fill the shared
 * minX/maxX/minY/maxY range through adjustBoundaries, and setLabels supplies the label maps;
 * nothing is drawn until isReady holds. On each onDraw, reset clears the paths and paint. compute
 * then measures the label space, derives scaleX and scaleY from the space left over, and rebuilds
 * the paths. The draw methods paint in a fixed order and use calcX and calcY to map data values to
 * pixels.
 */
package com.lanrevo.mealplanner.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lanrevo.mealplanner.library.R;

import java.util.HashMap;
import java.util.Map;

public class ChartView extends View {

    /**
     * Tag used for the warning logged when onDraw runs before the chart has data and bounds.
     */
    private static final String TAG = "Nestle." + ChartView.class.getSimpleName();

    /**
     * Half-width of the range used when a bound is unset, and the amount added to each side of a
     * collapsed range.
     */
    private static final float DEFAULT_WINDOW = 1.0f;
    /**
     * A range narrower than this counts as empty and is widened by DEFAULT_WINDOW on each side.
     */
    private static final float DEFAULT_ALLOWANCE = 0.001f;

    /**
     * Offset from the control edge the chart will be drawn from. All elements will be shifted
     * accordingly.
     */
    private float offset;

    private int labelColor;
    private float labelSize;
    /**
     * Gap between a label and its notch
     */
    private float labelOffset;

    private int notchColor;
    private float notchStroke;
    /**
     * Distance a notch extends to each side of the axis
     */
    private float notchLength;

    private int axisColor;
    /**
     * Offset from the corner of the axis
     */
    private float axisOffset;
    private float axisStroke;

    private int dataColor;
    private float dataStroke;
    private float dataPointSize;

    private int dataBackground;

    /**
     * Label text mapped to the data value it marks; vertical labels sit left of the Y axis at that
     * Y value, horizontal labels sit below the X axis at that X value.
     */
    private Map<String, Float> vLabels;
    private Map<String, Float> hLabels;
    /**
     * Points are drawn in array order, so the line only runs left to right if the caller sorts by
     * x; null entries are skipped everywhere.
     */
    private Point[] values;

    /**
     * Rebuilt by compute on every draw: dataPath is the polyline, fillPath is the same polyline
     * dropped to the X axis at both ends for the shaded area.
     */
    private Path dataPath;
    private Path fillPath;

    private Paint paint;
    private Rect bounds;

    /**
     * Chart range in data units; null means not yet set, and adjustBoundaries replaces every null
     * with a default.
     */
    private Float minX, maxX, minY, maxY;

    private float areaWidth, areaHeight;
    private float scaleX, scaleY;

    /**
     * Largest vertical label width and horizontal label height in pixels seen so far; compute only
     * grows them, and setLabels sets them back to zero.
     */
    private int vLabelWidth, hLabelHeight;

    public ChartView(Context context) {
        super(context);
        init(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Starts from resource defaults; attributes given in XML override each value individually.
     */
    private void init(Context context, AttributeSet attrs) {
        Resources res = context.getResources();
        offset = res.getDimension(R.dimen.chart_offset);

        labelColor = res.getColor(R.color.chart_label);
        labelSize = res.getDimension(R.dimen.chart_label_size);
        labelOffset = res.getDimension(R.dimen.chart_label_offset);

        notchColor = res.getColor(R.color.chart_notch);
        notchStroke = res.getDimension(R.dimen.chart_notch_stroke);
        notchLength = res.getDimension(R.dimen.chart_notch_length);

        axisColor = res.getColor(R.color.chart_axis);
        axisOffset = res.getDimension(R.dimen.chart_axis_offset);
        axisStroke = res.getDimension(R.dimen.chart_axis_stroke);

        dataColor = res.getColor(R.color.chart_data);
        dataStroke = res.getDimension(R.dimen.chart_data_stroke);
        dataPointSize = res.getDimension(R.dimen.chart_data_point_size);

        dataBackground = res.getColor(R.color.chart_data_background);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChartView, 0, 0);

            offset = a.getDimension(R.styleable.ChartView_offset, offset);

            labelColor = a.getColor(R.styleable.ChartView_labelColor, labelColor);
            labelSize = a.getDimension(R.styleable.ChartView_labelSize, labelSize);
            labelOffset = a.getDimension(R.styleable.ChartView_labelOffset, labelOffset);

            notchColor = a.getColor(R.styleable.ChartView_notchColor, notchColor);
            notchStroke = a.getDimension(R.styleable.ChartView_notchStroke, notchStroke);
            notchLength = a.getDimension(R.styleable.ChartView_notchLength, notchLength);

            axisColor = a.getColor(R.styleable.ChartView_axisColor, axisColor);
            axisOffset = a.getDimension(R.styleable.ChartView_axisOffset, axisOffset);
            axisStroke = a.getDimension(R.styleable.ChartView_axisStroke, axisStroke);

            dataColor = a.getColor(R.styleable.ChartView_dataColor, dataColor);
            dataStroke = a.getDimension(R.styleable.ChartView_dataStroke, dataStroke);
            dataPointSize = a.getDimension(R.styleable.ChartView_dataPointSize, dataPointSize);

            dataBackground = a.getColor(R.styleable.ChartView_dataBackground, dataBackground);

            a.recycle();
        }

        // Allocated once and reused on every draw to avoid allocating inside onDraw.
        paint = new Paint();
        bounds = new Rect();
        fillPath = new Path();
        dataPath = new Path();
    }

    /**
     * Assigns values to the chart view. The array is copied, so in order to assign a new set of
     * values the new array must be set with this method.
     * <p/>
     * Please note that this method also widens the boundaries of the chart to fit the values.
     */
    public void setValues(Point[] values) {
        if (values == null) {
            this.values = new Point[0];
        } else {
            // Only the array is copied; the Point objects are shared, so changing a Point's fields
            // changes the chart at the next redraw.
            this.values = new Point[values.length];
            System.arraycopy(values, 0, this.values, 0, values.length);
        }
        // All four bounds may move outward to include every point, but never inward: with maxX at
        // 10, a point at x=12 raises it to 12, while a point at x=3 leaves it.
        adjustBoundaries(true, true, true, true);
    }

    /**
     * A non-null bound is kept as given even if points fall outside it; a null bound is computed
     * from the current values, or defaults to -1 or 1 when there are none.
     */
    public void setBoundaries(Float minX, Float maxX, Float minY, Float maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        adjustBoundaries(minX == null, maxX == null, minY == null, maxY == null);
    }

    /**
     * True when no minimum is set yet or value lies below it; checkMax is the mirror for maxima.
     */
    private boolean checkMin(Float field, Float value) {
        return field == null || field > value;
    }

    private boolean checkMax(Float field, Float value) {
        return field == null || field < value;
    }

    /**
     * Each flag enables one bound to be extended by the non-null points. Unset bounds then fall
     * back to -1 or 1, and a collapsed range is widened so that compute never divides by about
     * zero.
     */
    public void adjustBoundaries(boolean adjustMinX, boolean adjustMaxX, boolean adjustMinY, boolean adjustMaxY) {
        if (values != null) {
            for (Point p : values) {
                if (p != null) {
                    if (adjustMinX && checkMin(minX, p.x)) {
                        minX = p.x;
                    }
                    if (adjustMaxX && checkMax(maxX, p.x)) {
                        maxX = p.x;
                    }
                    if (adjustMinY && checkMin(minY, p.y)) {
                        minY = p.y;
                    }
                    if (adjustMaxY && checkMax(maxY, p.y)) {
                        maxY = p.y;
                    }
                }
            }
        }

        if (minX == null) {
            minX = -DEFAULT_WINDOW;
        }
        if (maxX == null) {
            maxX = DEFAULT_WINDOW;
        }
        if (minY == null) {
            minY = -DEFAULT_WINDOW;
        }
        if (maxY == null) {
            maxY = DEFAULT_WINDOW;
        }

        // widen a (nearly) empty range so the scale stays finite
        float diff = maxX - minX;
        if (Math.abs(diff) < DEFAULT_ALLOWANCE) {
            // Example: minX = maxX = 5 gives diff 0 and sign 1, so the range becomes 4..6; an
            // inverted near-empty range widens in its own direction.
            float sign = diff < 0 ? -1f : 1f;
            maxX = maxX + sign * DEFAULT_WINDOW;
            minX = minX - sign * DEFAULT_WINDOW;
        }
        diff = maxY - minY;
        if (Math.abs(diff) < DEFAULT_ALLOWANCE) {
            float sign = diff < 0 ? -1f : 1f;
            maxY = maxY + sign * DEFAULT_WINDOW;
            minY = minY - sign * DEFAULT_WINDOW;
        }
    }

    /**
     * Both maps must be non-null, because the HashMap copy constructor rejects null; they are
     * copied, so later changes to the caller's maps have no effect.
     */
    public void setLabels(Map<String, Float> hLabels, Map<String, Float> vLabels) {
        this.hLabels = new HashMap<String, Float>(hLabels);
        this.vLabels = new HashMap<String, Float>(vLabels);
        // The label space is measured again for these labels on the next draw.
        vLabelWidth = 0;
        hLabelHeight = 0;
    }

    /**
     * Bounds are filled by either setter, but values only by setValues, so setBoundaries alone
     * leaves the view not ready.
     */
    public boolean isReady() {
        return minX != null && maxX != null && minY != null && maxY != null && values != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isReady()) {
            Log.w(TAG, "No data");
            return;
        }

        // The paths must be cleared before compute appends to them, or segments from earlier
        // frames would accumulate.
        reset();
        compute();

        // drawing order is important
        drawLabelsAndNotches(canvas);
        drawValues(canvas);
        drawAxis(canvas);
        // Each step paints over the previous one: the axes cover the edge of the fill and the
        // circles sit on top. The circles take the paint colour left by drawAxis.
        drawDataPoints(canvas);
    }

    private void reset() {
        fillPath.reset();
        dataPath.reset();

        paint.reset();
    }

    /**
     * Relies on reset having cleared the paint, so text size and alignment are set again here
     * before measuring labels.
     */
    private void compute() {
        areaWidth = this.getWidth();
        areaHeight = this.getHeight();

        paint.setAntiAlias(true);
        paint.setTextSize(labelSize);

        if (vLabels != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            for (Map.Entry<String, Float> label : vLabels.entrySet()) {
                String text = label.getKey();
                paint.getTextBounds(text, 0, text.length(), bounds);
                if (vLabelWidth < bounds.width()) {
                    vLabelWidth = bounds.width();
                }
            }
        }
        if (hLabels != null) {
            paint.setTextAlign(Paint.Align.CENTER);
            for (Map.Entry<String, Float> label : hLabels.entrySet()) {
                String text = label.getKey();
                paint.getTextBounds(text, 0, text.length(), bounds);
                if (hLabelHeight < bounds.height()) {
                    hLabelHeight = bounds.height();
                }
            }
        }

        // Space left after both margins, the label width, the label gap and a notch on each side
        // is divided by the data range. Example: width 400, offset 10, labelOffset 4, vLabelWidth
        // 30, notchLength 3 and X range 0..10 give (400-20-4-30-6)/10 = 34 px per unit.
        scaleX = (areaWidth - offset * 2 - labelOffset - vLabelWidth - notchLength * 2) / (maxX - minX);
        scaleY = (areaHeight - offset * 2 - labelOffset - hLabelHeight - notchLength * 2) / (maxY - minY);

        if (values != null) {
            // Null points are skipped, as adjustBoundaries skips them.
            int first = 0;
            while (first < values.length && values[first] == null) {
                first++;
            }
            // With no non-null points both paths stay empty.
            if (first < values.length) {
                float x = calcX(values[first].x);
                float y = calcY(values[first].y);
                // The fill begins on the X axis below the first point, so closing the path for
                // filling encloses the area under the line.
                fillPath.moveTo(x, calcY(minY));
                fillPath.lineTo(x, y);

                dataPath.moveTo(x, y);
                for (int i = first + 1; i < values.length; i++) {
                    if (values[i] == null) {
                        continue;
                    }
                    x = calcX(values[i].x);
                    y = calcY(values[i].y);

                    fillPath.lineTo(x, y);
                    dataPath.lineTo(x, y);
                }
                // x holds the last non-null point's position, so the fill drops back to the axis
                // under it.
                fillPath.lineTo(x, calcY(minY));
            }
        }
    }

    private void drawLabelsAndNotches(Canvas canvas) {
        paint.setStrokeWidth(notchStroke);

        if (hLabels != null) {
            paint.setTextAlign(Paint.Align.CENTER);
            for (Map.Entry<String, Float> label : hLabels.entrySet()) {
                String text = label.getKey();
                float point = label.getValue();
                paint.getTextBounds(text, 0, text.length(), bounds);
                float x = calcX(point);
                float y = calcY(minY);

                paint.setColor(labelColor);
                // Text is centred on the notch, with its baseline below the axis by the notch
                // length, the label gap and the tallest label height.
                canvas.drawText(text, x, y + hLabelHeight + labelOffset + notchLength, paint);

                paint.setColor(notchColor);
                canvas.drawLine(x, y - notchLength, x, y + notchLength, paint);
            }
        }
        if (vLabels != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            for (Map.Entry<String, Float> label : vLabels.entrySet()) {
                String text = label.getKey();
                float point = label.getValue();
                paint.getTextBounds(text, 0, text.length(), bounds);
                float x = calcX(minX);
                float y = calcY(point);

                paint.setColor(labelColor);
                // Right-aligned text ends left of the notch; subtracting exactCenterY, which is
                // negative for text above the baseline, centres the text vertically on the tick.
                canvas.drawText(text, x - labelOffset - notchLength, y - bounds.exactCenterY(), paint);

                paint.setColor(notchColor);
                canvas.drawLine(x - notchLength, y, x + notchLength, y, paint);
            }
        }
    }

    private void drawValues(Canvas canvas) {
        if (values != null) {
            if (values.length > 0) {
                paint.setColor(dataColor);
                paint.setStrokeWidth(dataStroke);

                // The gradient runs from dataBackground to dataBackground, so the area under the
                // line is filled evenly in that colour.
                paint.setShader(new LinearGradient(0, 0, 0, areaHeight, dataBackground, dataBackground, Shader.TileMode.MIRROR));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(fillPath, paint);
                // The shader is cleared before stroking so the line itself is drawn in dataColor.
                paint.setShader(null);

                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(dataPath, paint);
            }
        }
    }

    private void drawAxis(Canvas canvas) {
        paint.setColor(axisColor);
        paint.setStrokeWidth(axisStroke);

        // Both axes pass through the minimum data values and extend to axisOffset short of the
        // outer margin at each end.
        canvas.drawLine(calcX(minX), offset + axisOffset, calcX(minX), areaHeight - offset - axisOffset, paint);
        canvas.drawLine(offset + axisOffset, calcY(minY), areaWidth - offset - axisOffset, calcY(minY), paint);
    }

    /**
     * Sets no colour, so the circles use whatever colour the paint holds when this runs.
     */
    private void drawDataPoints(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        if (values != null) {
            if (values.length > 0) {
                for (Point p : values) {
                    if (p == null) {
                        continue;
                    }
                    float x = calcX(p.x);
                    float y = calcY(p.y);

                    canvas.drawCircle(x, y, dataPointSize, paint);
                }
            }
        }
    }

    /**
     * Maps a data value to a pixel column: minX lands just right of the label column and notch,
     * and maxX lands at width minus offset minus notchLength, 387 px in the scaleX example.
     */
    private float calcX(float value) {
        return offset + vLabelWidth + labelOffset + notchLength + scaleX * (value - minX);
    }

    /**
     * Screen Y grows downward, so larger values are subtracted from the bottom position, where
     * minY sits above the label row.
     */
    private float calcY(float value) {
        return getHeight() - offset - hLabelHeight - labelOffset - notchLength - scaleY * (value - minY);
    }

    /**
     * Mutable data point in chart units; setValues stores references to these instances.
     */
    public static class Point {
        public float x;
        public float y;
    }
}
