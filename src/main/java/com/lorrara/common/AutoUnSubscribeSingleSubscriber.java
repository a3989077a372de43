/*
 * Single subscriber that unsubscribes itself before handing the value or error to the subclass
 * hooks runSuccess and runError.
 */
package com.lorrara.common;

import rx.SingleSubscriber;

public abstract class AutoUnSubscribeSingleSubscriber<T> extends SingleSubscriber<T> {
    @Override
    public void onSuccess(T value) {
        unsubscribe();
        runSuccess(value);
    }

    @Override
    public void onError(Throwable error) {
        unsubscribe();
        runError(error);
    }

    protected abstract void runSuccess(T value);

    protected abstract void runError(Throwable error);

}
