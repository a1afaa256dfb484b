// Stand-in for GraphView 3.x (com.jjoe64.graphview), written from GraphTab's calls: one data point.
package com.jjoe64.graphview;

public interface GraphViewDataInterface {
    double getX();

    double getY();
}
