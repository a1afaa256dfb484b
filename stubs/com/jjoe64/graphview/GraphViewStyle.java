// Stand-in for GraphView 3.x (com.jjoe64.graphview), written from GraphTab's calls: colours and
// sizes of labels, grid and legend. Sizes are in pixels; a text size, label width or count of 0
// means "work it out from the display, the labels and the data".
package com.jjoe64.graphview;

public class GraphViewStyle {

    public enum GridStyle {
        HORIZONTAL
    }

    int verticalLabelsColor;
    int horizontalLabelsColor;
    int gridColor;
    float textSize;
    GridStyle gridStyle;
    int numVerticalLabels;
    int numHorizontalLabels;
    int verticalLabelsWidth;
    int legendSpacing = 10;
    int legendBorder = 10;

    public GraphViewStyle(int vLabelsColor, int hLabelsColor, int gridColor) {
        this.verticalLabelsColor = vLabelsColor;
        this.horizontalLabelsColor = hLabelsColor;
        this.gridColor = gridColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setGridStyle(GridStyle gridStyle) {
        this.gridStyle = gridStyle;
    }

    public void setNumVerticalLabels(int numVerticalLabels) {
        this.numVerticalLabels = numVerticalLabels;
    }

    public void setNumHorizontalLabels(int numHorizontalLabels) {
        this.numHorizontalLabels = numHorizontalLabels;
    }

    public void setVerticalLabelsWidth(int verticalLabelsWidth) {
        this.verticalLabelsWidth = verticalLabelsWidth;
    }

    public void setLegendSpacing(int legendSpacing) {
        this.legendSpacing = legendSpacing;
    }

    public void setLegendBorder(int legendBorder) {
        this.legendBorder = legendBorder;
    }
}
