package com.bradarel.core.socket.dispatch.comm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * TCP 数据解析.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface Bytes {

    /**
     * 数据位置.
     */
    int position();

    /**
     * 存放数据长度的字段名.
     */
    String length() default "";

    /**
     * 固定字节数.
     */
    int size() default 0;
}
