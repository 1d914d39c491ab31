package com.bradarel.activity.base;

/**
 * 滑动返回接口
 */
interface SwipeBack {
    /**
     * 获取滑动组件
     *
     * @return 组件
     */
    SwipeBackLayout getSwipeBackLayout();

    /**
     * 设置是否启用滑动
     *
     * @param enable true: 启用滑动
     */
    void setSwipeBackEnable(boolean enable);

    /**
     * 滚动到消失Activity
     */
    void scrollToFinishActivity();

    /**
     * 结束Activity
     */
    void onFinish();
}
