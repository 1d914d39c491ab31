/*
 * Login request carrying an authorization code and its type, with client type and device details.
 */
package com.bradarel.model.param;

public class LoginAuthorizedCodeParamInfo {
    public String authorizedCode;
    public String authorizedType;
    public int clientType;
    public String deviceToken;
    public String deviceName;
    public String deviceSerialNumber;
    public String hostname;

}
