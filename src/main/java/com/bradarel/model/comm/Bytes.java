/*
 * Annotation kept at runtime that marks a member's slot (position) and byte width (size) in a
 * binary message, so it can be read through reflection.
 */
package com.bradarel.model.comm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>文件名:	Bytes.java
 * <p>功能说明: 消息体标注
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface Bytes {
	
	int position();				// 位置[从1开始]
	int size() default 0;		// 长度
	
}
