/*
 * Callback taking a bare object; EventDispatcher.notifyCallbacks passes each event's source.
 */
package com.norrilin;

// 回掉函数的预留接口
public interface ObjectListener {
    void onEvent(Object obj);
}
