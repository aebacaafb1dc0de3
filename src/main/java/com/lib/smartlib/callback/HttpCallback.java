/*
 * Two-method callback where success and failure each receive a string.
 */
package com.lib.smartlib.callback;

public interface HttpCallback {
    void onSuccess(String json);
    void onFailure(String json);
}
