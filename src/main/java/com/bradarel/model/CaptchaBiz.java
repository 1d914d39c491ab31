/*
 * Holds a server reply that carries a captcha: a result code, a message, and the captcha's
 * lifetime, phone, token and image.
 */
package com.bradarel.model;

/**
 * <p>文件描述：过程验证码数据。</p>
 */
public class CaptchaBiz {
    public int result;//结果
    public String resultDesc;//消息
    public Captcha data;//过程验证码数据

    /**
     * 过程验证码数据。
     */
    public static final class Captcha {
        public long timeToLive;//有效时长
        public String phone;
        public String codeToken;
        public String codeImage;

        public Captcha() {
        }
    }

    public CaptchaBiz() {
    }
}
