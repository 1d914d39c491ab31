/*
 * Runtime annotation giving each wire field an ordinal position and a byte width; the String
 * fields here leave size at its default of zero.
 */
package com.bradarel.service.core.comm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD,ElementType.PARAMETER,ElementType.METHOD})
public @interface Bytes {
    int position();
    int size() default 0;
}
