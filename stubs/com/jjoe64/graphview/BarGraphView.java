// Stand-in for GraphView 3.x (com.jjoe64.graphview), written from GraphTab's calls: draws each
// series as bars rising from the bottom of the y range, centred on their x values.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

public class BarGraphView extends GraphView {

    public BarGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewSeries s) {
        List<GraphViewDataInterface> values = s.values;
        int n = values.size();
        if (n == 0) {
            return;
        }
        // Bars take 80% of the average gap between neighbouring points.
        double step = n > 1 ? (values.get(n - 1).getX() - values.get(0).getX()) / (n - 1) : 1;
        float half = Math.abs(px(step) - px(0)) * 0.4f;
        paint.setStyle(Paint.Style.FILL);
        for (GraphViewDataInterface p : values) {
            paint.setColor(s.style.valueDependentColor != null
                    ? s.style.valueDependentColor.get(p) : s.style.color);
            float x = px(p.getX());
            canvas.drawRect(x - half, py(p.getY()), x + half, gTop + gHeight, paint);
        }
    }
}
