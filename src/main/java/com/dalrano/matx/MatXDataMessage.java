/*
 * Pairs a device code with a two-dimensional int matrix; the array reference is stored and
 * returned as is, not copied.
 */
package com.dalrano.matx;

public class MatXDataMessage{
    private int deviceCode;
    private int data[][];

    public MatXDataMessage(int deviceCode, int[][] data) {
        this.deviceCode = deviceCode;
        this.data = data;
    }

    public int getDeviceCode() {
        return deviceCode;
    }

    public int[][] getData() {
        return data;
    }
}
