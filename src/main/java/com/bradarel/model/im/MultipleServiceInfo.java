/*
 * Holds a single service code string.
 */
package com.bradarel.model.im;

public class MultipleServiceInfo {
    public String code; //同一组织下除组织自身外服务code MS-Demo
}
