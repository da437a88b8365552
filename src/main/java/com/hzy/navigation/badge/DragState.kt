package com.hzy.navigation.badge

/**
 * Cancel plays the restore animation. Release or dragging out of range plays the burst.
 */
enum class DragState {
    // 开始
    STATE_START,

    // 绘制中
    STATE_DRAGGING,

    // 拖拽超出指定范围
    STATE_DRAGGING_OUT_OF_RANGE,

    // 拖拽取消之后 执行还原动画
    STATE_CANCELED,

    // 拖拽释放或拖拽超出范围时，执行爆炸动画
    STATE_SUCCEED
}
