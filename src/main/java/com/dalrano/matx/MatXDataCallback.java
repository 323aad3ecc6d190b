/*
 * Receives a device code together with that device's two-dimensional data matrix.
 */
package com.dalrano.matx;

public interface MatXDataCallback {
    void receiveData(int deviceCode, int[][] data);
}
