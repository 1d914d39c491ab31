package com.bradarel.model.biz;

import java.util.Date;

/**
 * One operation log row: a file or folder (the BaseBizExInfo part) with the operation done on it
 * ("create", "edit", "delete", ...), when and by whom. Read from the log list replies
 * (WebServiceManager.getMyLastVisit / getLogList*) and cached by db.LogBizDao.
 */
public class LogBizInfo extends BaseBizExInfo {
    private static final long serialVersionUID = 1L;
    private String operate;
    private Date operateTime;
    private int operatorId;
    private String operatorName;
    /** The list the row was read for: 1 my own operations, 2 my colleagues' (as LogBizDao keeps them). */
    private int type;

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public void setType(int type) {
        this.type = type;
    }
}
