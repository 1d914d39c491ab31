/*
 * Stands for: the Lark SSO SDK's result (com.ss.android.larksso): the authorization code.
 */
package com.ss.android.larksso;

public class CallBackData {
    public String code;
}
