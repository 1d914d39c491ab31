/*
 * Pairs a Result with one page of BaseBizExInfo entries and their count.
 */
package com.bradarel.model.param;

import com.bradarel.model.Result;
import com.bradarel.model.biz.BaseBizExInfo;

import java.util.ArrayList;

public class BaseSearchBizExList {
    public Result result;
    public Info info;

    public static class Info {
        public ArrayList<BaseBizExInfo> list;
        public int count;
    }
}
