package com.jalletra.cargomanager.event;

/**
 * Event codes passed to CargoStatusManager. The numbers have gaps (4 to 5, 8 to 15, 18 to 51), so
 * map an int back to a constant by getValue, never by ordinal.
 */
public enum CargoStatusEvent {
    PUBLISH_SUCC(1),    //发布货源成功
    FAIL(2),
    CLOSE_SUCC(3),    //关闭货源成功
    UPDATE_SUCC(4),    //修改货源成功

    STATUS_ONE_NUM(5), //状态一的数量
    STATUS_TWO_NUM(6), //状态二的数量
    STATUS_THREE_NUM(7), //状态三的数量
    STATUS_FOUR_NUM(8), //状态四的数量

    STATUS_DOWN_ONE(15), //下拉状态1数据
    STATUS_DOWN_TWO(16), //下拉状态2数据
    STATUS_DOWN_THREE(17), //下拉状态3数据
    STATUS_DOWN_FOUR(18), //下拉状态4数据

    JUMP_PUBILISH_PRODUCT(51), //跳到货物发布页面
    JUMP_ALL_CARGO_MANAGEMENT(52), //跳到全部货物管理按钮
    JUMP_STATUS_ONE(53), //跳到状态1的按钮
    JUMP_STATUS_TWO(54), //跳到状态2的按钮
    JUMP_STATUS_THREE(55), //跳到状态3的按钮
    JUMP_STATUS_FOUR(56), //跳到状态4的按钮

    UPDATE_CARGO_MANAGEMENT_ALL(60),//更新首页全部的货物管理

    ERROR(503), //错误处理
    DEFAULT_VALUE(99999);

    private int value;

    public int getValue() {
        return value;
    }

    CargoStatusEvent(int value) {
        this.value = value;
    }
}
