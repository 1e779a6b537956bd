package com.milavo.uclass21;

/**
 * A pen found by a scan.
 */
public class DeviceInfo {
    public String sppAddress;
    public String leAddress;
    public String deviceName;
    public boolean isLe;
    public String uuidVer;
    public int colorCode;
    public int companyCode;
    public int productCode;
}
