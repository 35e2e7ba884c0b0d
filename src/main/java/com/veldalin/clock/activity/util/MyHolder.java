package com.veldalin.clock.activity.util;

/**
 * 列表行的视图持有者（HistoryRecordList 只声明了这个类型的字段）
 */
public class MyHolder {
}
