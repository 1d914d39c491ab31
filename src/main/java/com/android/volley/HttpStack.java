package com.android.volley;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * One blocking call per request; implementations add the extra headers to the request's own
 * headers and return the raw response.
 */
public interface HttpStack {

    /**
     * 发送一个http请求
     *
     * @param request         请求
     * @param additionalHeads 额外的头部信息
     * @return 一个http的response
     * @throws IOException
     */
    HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeads) throws IOException;

}
