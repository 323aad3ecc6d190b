/*
 * Holds one device's identity as strings (firmware, software, serial number and MAC address),
 * keyed by a device code, plus the matrix row and column counts.
 */
package com.dalrano.matx;

public class MatXInfoMessage {
    private int deviceCode;
    private String firm;
    private String soft;
    private String sn;
    private String macAddr;  //6bytes

    /**
     * Matrix dimensions, the only fields that can change after construction.
     */
    private int row;
    private int col;

    /**
     * Leaves row and col at 0 until setRow and setCol are called.
     */
    public MatXInfoMessage(int deviceCode, String firm, String soft, String sn, String macAddr) {
        this.deviceCode = deviceCode;
        this.firm = firm;
        this.soft = soft;
        this.sn = sn;
        this.macAddr = macAddr;
    }

    /**
     * Sets every field at once, including the matrix size.
     */
    public MatXInfoMessage(int deviceCode, String firm, String soft, String sn, String macAddr, int row, int col) {
        this.deviceCode = deviceCode;
        this.firm = firm;
        this.soft = soft;
        this.sn = sn;
        this.macAddr = macAddr;
        this.row = row;
        this.col = col;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getDeviceCode() {
        return deviceCode;
    }

    public String getFirm() {
        return firm;
    }

    public String getSoft() {
        return soft;
    }

    public String getSn() {
        return sn;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
