/*
 * Listener contract for selection-state changes and select-all or select-none toggles.
 */
package com.caltadex.philips.vtr5103.impl;

public interface UpdateTopListener {
    // 选择的状态变化回调
    void updateTop(boolean change);

    // 点击全选/全不选.
    void selectAll(boolean isSelect);
}
