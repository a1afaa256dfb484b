// Stand-in for GraphView 3.x (com.jjoe64.graphview), written from GraphTab's calls: a label text
// for an axis value; null leaves the value to the graph's own number format.
package com.jjoe64.graphview;

public interface CustomLabelFormatter {
    String formatLabel(double value, boolean isValueX);
}
