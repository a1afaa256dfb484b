// Stand-in for GraphView 3.x (com.jjoe64.graphview), written from GraphTab's calls: the colour of
// one bar, chosen from its data point.
package com.jjoe64.graphview;

public interface ValueDependentColor {
    int get(GraphViewDataInterface data);
}
