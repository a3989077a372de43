/*
 * Declares adding, looking up and removing Callback listeners keyed by name and task.
 */
package com.lorrara.common;

public interface INetOperation {
    void addListener(String name, String task, Callback callback);

    Callback getCallback(String task);

    void removeListener(String name, String task, Callback callback);
}
