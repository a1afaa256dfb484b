// Stand-in for GraphView 3.x (com.jjoe64.graphview), written from GraphTab's calls: a named list
// of points with its line style; appending or resetting redraws the graphs that show it.
package com.jjoe64.graphview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphViewSeries {

    public static class GraphViewSeriesStyle {
        int color = 0xff0077cc;
        int thickness = 3;
        ValueDependentColor valueDependentColor;

        public GraphViewSeriesStyle() {
        }

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }

        public void setValueDependentColor(ValueDependentColor valueDependentColor) {
            this.valueDependentColor = valueDependentColor;
        }
    }

    final String description;
    final GraphViewSeriesStyle style;
    final List<GraphViewDataInterface> values = new ArrayList<GraphViewDataInterface>();
    final List<GraphView> graphViews = new ArrayList<GraphView>();

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewDataInterface[] values) {
        this.description = description;
        this.style = style != null ? style : new GraphViewSeriesStyle();
        this.values.addAll(Arrays.asList(values));
    }

    /** Adds a point after the last one, drops the oldest beyond maxDataCount and, when asked, scrolls the graphs to it. */
    public void appendData(GraphViewDataInterface value, boolean scrollToEnd, int maxDataCount) {
        values.add(value);
        while (values.size() > maxDataCount) {
            values.remove(0);
        }
        for (GraphView g : graphViews) {
            if (scrollToEnd) {
                g.scrollToEnd(value.getX());
            }
            g.invalidate();
        }
    }

    public void resetData(GraphViewDataInterface[] values) {
        this.values.clear();
        this.values.addAll(Arrays.asList(values));
        for (GraphView g : graphViews) {
            g.invalidate();
        }
    }
}
