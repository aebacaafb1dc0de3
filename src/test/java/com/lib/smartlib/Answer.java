package com.lib.smartlib;

import com.lib.smartlib.callback.HttpCallback;
import com.lib.smartlib.callback.ILoginCallback;

/** Keeps the answer that a login or HTTP call hands its callback. */
public class Answer implements ILoginCallback, HttpCallback {
    public volatile String success;
    public volatile String failure;

    @Override
    public void onSuccess(String json) {
        success = json;
    }

    @Override
    public void onFailure(String json) {
        failure = json;
    }

    public boolean arrived() {
        return success != null || failure != null;
    }
}
