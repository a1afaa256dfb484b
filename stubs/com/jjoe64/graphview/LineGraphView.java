// Stand-in for GraphView 3.x (com.jjoe64.graphview), written from GraphTab's calls: draws each
// series as a line, with dots on the points and the area under it filled when asked.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

public class LineGraphView extends GraphView {

    private boolean drawDataPoints;
    private float dataPointsRadius = 10;
    private boolean drawBackground;
    private int backgroundColor = Color.argb(100, 20, 40, 60);

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    public void setDrawDataPoints(boolean drawDataPoints) {
        this.drawDataPoints = drawDataPoints;
    }

    public void setDataPointsRadius(float radius) {
        dataPointsRadius = radius;
    }

    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
    }

    /** The fill colour under the line (not the view's background). */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewSeries s) {
        List<GraphViewDataInterface> values = s.values;
        if (values.isEmpty()) {
            return;
        }
        Path line = new Path();
        for (int i = 0; i < values.size(); i++) {
            float x = px(values.get(i).getX()), y = py(values.get(i).getY());
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        float bottom = gTop + gHeight;
        if (drawBackground) {
            Path fill = new Path(line);
            fill.lineTo(px(values.get(values.size() - 1).getX()), bottom);
            fill.lineTo(px(values.get(0).getX()), bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s.style.thickness);
        paint.setColor(s.style.color);
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        if (drawDataPoints) {
            for (GraphViewDataInterface p : values) {
                canvas.drawCircle(px(p.getX()), py(p.getY()), dataPointsRadius, paint);
            }
        }
    }
}
