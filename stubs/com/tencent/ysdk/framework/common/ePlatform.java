// Stand-in for Tencent YSDK's ePlatform, a sign-in service that no registry serves.
package com.tencent.ysdk.framework.common;

public enum ePlatform {
    None, WX, QQ;

    public static ePlatform getEnum(int value) {
        return value >= 0 && value < values().length ? values()[value] : None;
    }
}
