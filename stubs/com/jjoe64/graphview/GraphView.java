// Stand-in for GraphView 3.x (com.jjoe64.graphview), written from GraphTab's calls: a view that
// draws a title, its series inside the y range (manual bounds or the data's) and the x viewport,
// vertical labels (given top to bottom, or numbers), x labels through the label formatter, a grid
// and, when shown, a legend. Dragging scrolls the viewport and pinching scales it when allowed.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This stub extends View and draws everything itself. The library's GraphView is a LinearLayout
 * that holds child views for its labels and its plot.
 */
public abstract class GraphView extends View {

    public static class GraphViewData implements GraphViewDataInterface {
        private final double x;
        private final double y;

        public GraphViewData(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public double getX() {
            return x;
        }

        @Override
        public double getY() {
            return y;
        }
    }

    /**
     * Only MIDDLE exists in this stub. The library's enum also has TOP and BOTTOM.
     */
    public enum LegendAlign {
        MIDDLE
    }

    private final String title;
    final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    private GraphViewStyle style = new GraphViewStyle(Color.DKGRAY, Color.DKGRAY, Color.LTGRAY);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double viewportStart, viewportSize;
    private boolean scrollable;
    private ScaleGestureDetector scaleDetector;
    private float lastTouchX;
    private CustomLabelFormatter labelFormatter;
    private boolean manualYAxis;
    private double manualMaxY, manualMinY;
    private String[] verticalLabels;
    private boolean showLegend;
    private LegendAlign legendAlign;

    // The plot area and the value window of the current drawing, used by px() and py().
    float gLeft, gTop, gWidth, gHeight;
    private double xStart, xSize, yMin, ySize;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title == null ? "" : title;
        // A thin bar along the bottom shows where the viewport lies in the data; it stays on when
        // scroll bar fading is turned off.
        setHorizontalScrollbarThumbDrawable(new ColorDrawable(Color.GRAY));
        setHorizontalScrollBarEnabled(true);
    }

    @Override
    protected int computeHorizontalScrollRange() {
        double[] r = dataRangeX();
        return (int) (1000 * Math.max(r[1] - r[0], viewportSize));
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return viewportSize > 0 ? (int) (1000 * viewportSize) : computeHorizontalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return viewportSize > 0 ? (int) (1000 * Math.max(0, viewportStart - dataRangeX()[0])) : 0;
    }

    /** Draws one series inside the plot area, placing points with px() and py(). */
    protected abstract void drawSeries(Canvas canvas, GraphViewSeries s);

    float px(double x) {
        return gLeft + (float) ((x - xStart) / xSize) * gWidth;
    }

    float py(double y) {
        return gTop + gHeight - (float) ((y - yMin) / ySize) * gHeight;
    }

    public void addSeries(GraphViewSeries s) {
        series.add(s);
        s.graphViews.add(this);
        invalidate();
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    public void setGraphViewStyle(GraphViewStyle style) {
        this.style = style;
        invalidate();
    }

    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
        invalidate();
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setScalable(boolean scalable) {
        // Here, scaling leaves scrollable as setScrollable() set it. In the library, turning
        // scaling on also turns scrolling on.
        scaleDetector = !scalable ? null : new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        double[] d2 = dataRangeX();
                        double center = viewportStart + viewportSize / 2;
                        viewportSize = Math.min(viewportSize / d.getScaleFactor(), d2[1] - d2[0]);
                        moveViewport(center - viewportSize / 2 - viewportStart);
                        return true;
                    }
                });
    }

    public void setCustomLabelFormatter(CustomLabelFormatter formatter) {
        labelFormatter = formatter;
    }

    public void setManualYAxis(boolean manual) {
        manualYAxis = manual;
    }

    public void setManualYAxisBounds(double max, double min) {
        manualMaxY = max;
        manualMinY = min;
    }

    public void setVerticalLabels(String[] labels) {
        verticalLabels = labels;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public void setLegendAlign(LegendAlign align) {
        legendAlign = align;
    }

    /** Moves the viewport so that it ends at x when x lies past its end. */
    void scrollToEnd(double x) {
        if (viewportSize > 0 && x > viewportStart + viewportSize) {
            viewportStart = x - viewportSize;
        }
    }

    private double[] dataRangeX() {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) {
            for (GraphViewDataInterface p : s.values) {
                min = Math.min(min, p.getX());
                max = Math.max(max, p.getX());
            }
        }
        return min > max ? new double[] {0, 1} : new double[] {min, max};
    }

    /** Shifts the viewport by dx, kept within the data. */
    private void moveViewport(double dx) {
        double[] r = dataRangeX();
        viewportStart = Math.max(r[0], Math.min(viewportStart + dx, r[1] - viewportSize));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewportSize <= 0 || (!scrollable && scaleDetector == null)) {
            return super.onTouchEvent(event);
        }
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        if (scrollable && event.getPointerCount() == 1
                && (scaleDetector == null || !scaleDetector.isInProgress())) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && gWidth > 0) {
                moveViewport((lastTouchX - event.getX()) / gWidth * viewportSize);
            }
            lastTouchX = event.getX();
        }
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    private String format(double value, boolean isValueX, double range) {
        String s = labelFormatter == null ? null : labelFormatter.formatLabel(value, isValueX);
        if (s != null) {
            return s;
        }
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(range < 2 ? 2 : range < 20 ? 1 : 0);
        return nf.format(value);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int height = (int) (200 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                resolveSize(height, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float ts = style.textSize > 0 ? style.textSize : TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        float pad = ts / 2;
        paint.setTextSize(ts);
        paint.setStyle(Paint.Style.FILL);

        double[] rx = dataRangeX();
        xStart = viewportSize > 0 ? viewportStart : rx[0];
        xSize = viewportSize > 0 ? viewportSize : Math.max(rx[1] - rx[0], 1);
        if (manualYAxis) {
            yMin = manualMinY;
            ySize = manualMaxY - manualMinY;
        } else {
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (GraphViewSeries s : series) {
                for (GraphViewDataInterface p : s.values) {
                    min = Math.min(min, p.getY());
                    max = Math.max(max, p.getY());
                }
            }
            yMin = min > max ? 0 : min;
            ySize = min >= max ? 1 : max - min;
        }

        String[] vLabels = verticalLabels;
        if (vLabels == null) {
            vLabels = new String[style.numVerticalLabels > 1 ? style.numVerticalLabels : 5];
            for (int i = 0; i < vLabels.length; i++) {
                vLabels[i] = format(yMin + ySize - i * ySize / (vLabels.length - 1), false, ySize);
            }
        }
        float labelsWidth = style.verticalLabelsWidth;
        if (labelsWidth <= 0) {
            for (String l : vLabels) {
                labelsWidth = Math.max(labelsWidth, paint.measureText(l));
            }
        }
        gLeft = labelsWidth + 2 * pad;
        gTop = title.length() > 0 ? ts + 2 * pad : pad;
        gWidth = getWidth() - gLeft - pad;
        gHeight = getHeight() - gTop - ts - 2 * pad;
        if (gWidth <= 0 || gHeight <= 0) {
            return;
        }

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(style.horizontalLabelsColor);
        canvas.drawText(title, getWidth() / 2f, ts + pad / 2, paint);

        paint.setStrokeWidth(1);
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < vLabels.length; i++) {
            float y = gTop + (vLabels.length == 1 ? 0 : i * gHeight / (vLabels.length - 1));
            paint.setColor(style.gridColor);
            canvas.drawLine(gLeft, y, gLeft + gWidth, y, paint);
            paint.setColor(style.verticalLabelsColor);
            canvas.drawText(vLabels[i], labelsWidth + pad, y + ts / 3, paint);
        }

        int nh = style.numHorizontalLabels;
        if (nh < 2) {
            // As many labels as fit side by side, from 2 to 5.
            float widest = 0;
            for (int i = 0; i < 5; i++) {
                widest = Math.max(widest, paint.measureText(format(xStart + i * xSize / 4, true, xSize)));
            }
            nh = (int) Math.max(2, Math.min(5, gWidth / (widest + 2 * pad) + 1));
        }
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < nh; i++) {
            double x = xStart + i * xSize / (nh - 1);
            float cx = px(x);
            if (style.gridStyle != GraphViewStyle.GridStyle.HORIZONTAL) {
                paint.setColor(style.gridColor);
                canvas.drawLine(cx, gTop, cx, gTop + gHeight, paint);
            }
            String l = format(x, true, xSize);
            float half = paint.measureText(l) / 2;
            paint.setColor(style.horizontalLabelsColor);
            canvas.drawText(l, Math.max(half, Math.min(cx, getWidth() - half)), getHeight() - pad, paint);
        }

        canvas.save();
        canvas.clipRect(gLeft, gTop, gLeft + gWidth, gTop + gHeight);
        for (GraphViewSeries s : series) {
            drawSeries(canvas, s);
        }
        canvas.restore();

        if (showLegend && !series.isEmpty()) {
            drawLegend(canvas, ts);
        }
    }

    private void drawLegend(Canvas canvas, float ts) {
        float b = style.legendBorder, textWidth = 0;
        for (GraphViewSeries s : series) {
            textWidth = Math.max(textWidth, paint.measureText(s.description));
        }
        float w = 2 * b + ts * 1.5f + textWidth;
        float h = 2 * b + series.size() * ts + (series.size() - 1) * style.legendSpacing;
        float left = gLeft + gWidth - w - b;
        float top = legendAlign == LegendAlign.MIDDLE ? gTop + (gHeight - h) / 2 : gTop + b;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(180, 255, 255, 255));
        canvas.drawRect(left, top, left + w, top + h, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < series.size(); i++) {
            GraphViewSeries s = series.get(i);
            float y = top + b + i * (ts + style.legendSpacing);
            paint.setColor(s.style.color);
            canvas.drawRect(left + b, y, left + b + ts, y + ts, paint);
            paint.setColor(style.verticalLabelsColor);
            canvas.drawText(s.description, left + b + ts * 1.5f, y + ts * 0.85f, paint);
        }
    }
}
