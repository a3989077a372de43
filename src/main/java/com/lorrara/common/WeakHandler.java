/*
 * Handler that holds its target only weakly and forwards each message, with that target, to a
 * Runner.
 */
package com.lorrara.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler<T> extends Handler {

    private final WeakReference<T> reference;

    public interface Runner<T> {
        void processMessage(T userObject, Message msg);
    }

    public WeakHandler(T userObject, Runner<T> r) {
        reference = new WeakReference<>(userObject);
        runner = r;
    }

    private final Runner<T> runner;

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive after the target was garbage collected are dropped.
        T userObject = reference.get();
        if (userObject == null)  {
            return;
        } else {
            runner.processMessage(userObject, msg);
        }
    }
}
