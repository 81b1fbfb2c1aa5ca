// Stand-in for Huawei scan kit HmsScanBase: the code type constants.
package com.huawei.hms.ml.scan;

public class HmsScanBase {
    public static final int QRCODE_SCAN_TYPE = 1;
}
