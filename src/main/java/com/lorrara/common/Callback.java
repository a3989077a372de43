/*
 * Two-way result listener: onSuccess receives the value, onFailed receives an Error.
 */
package com.lorrara.common;

public interface Callback<T> {
    void onSuccess(T t);
    void onFailed(Error error);
}
