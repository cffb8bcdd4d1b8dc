/*
 * Declares two no-argument callbacks, one for completion and one for success.
 */
package com.norsator.interfaces;

public interface OnFinishedListener {
    void onFinish();
    void onSuccess();
}
