/*
 * Carries the single push token that an unregister request sends.
 */
package com.bradarel.model.param;

/** 信鸽推送解除注册 */
public class XinGeUnRegisterRequestParamInfo {
    public String token;
}
