package com.bradarel.model;

import com.bradarel.model.biz.DocVersionBizInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getFileVersionList: result plus the file's versions.
 */
public class DocVersionBiz {
    private Result result;
    private List<DocVersionBizInfo> list;

    public Result getResult() { return result; }

    public List<DocVersionBizInfo> getList() { return list == null ? new ArrayList<>() : list; }
}
