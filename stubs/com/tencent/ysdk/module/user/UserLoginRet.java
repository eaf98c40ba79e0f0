// Stand-in for Tencent YSDK's UserLoginRet, a sign-in service that no registry serves.
package com.tencent.ysdk.module.user;

public class UserLoginRet {
    // 0 when a login is recorded, non-zero when none is.
    public int flag;
    public int platform;
}
