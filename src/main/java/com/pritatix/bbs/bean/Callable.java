/*
 * Callback that receives one result of type T when work finishes.
 */
package com.pritatix.bbs.bean;

public interface Callable<T> {
    void call(T result);
}
