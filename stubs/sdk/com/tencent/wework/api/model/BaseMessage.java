/*
 * Stands for: the WeCom SDK's message base class (com.tencent.wework.api.model).
 */
package com.tencent.wework.api.model;

public abstract class BaseMessage {
}
