/*
 * Receives API results, and carries finish and cancel flags that MyResponseHandler checks before
 * reporting anything.
 */
package com.valredex.hongkongcard.api;

public abstract class MyCallback {
    private boolean isFinish = false;
    private boolean isCancel = false;

    public void setIsFinish(boolean isFinish) {
        this.isFinish = isFinish;
    }

    public boolean isFinish() {
        return isFinish;
    }

    /**
     * Cancelling also marks the callback finished.
     */
    public void cancel() {
        this.isFinish = true;
        this.isCancel = true;
    }

    public boolean isCanceled() {
        return isCancel;
    }

    public abstract void onSuccess(Object resp);
    public abstract void onError(int errorCode, String errorMessage);
}
