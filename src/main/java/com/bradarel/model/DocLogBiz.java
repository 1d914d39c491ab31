package com.bradarel.model;

import com.bradarel.model.biz.DocLogBizInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getFileLogListFrom / getFolderLogListFrom: result plus one page of log rows.
 */
public class DocLogBiz {
    private Result result;
    private List<DocLogBizInfo> list;

    public Result getResult() { return result; }

    public List<DocLogBizInfo> getList() { return list == null ? new ArrayList<>() : list; }
}
