/*
 * Login result callback: success and failure each get a string.
 */
package com.lib.smartlib.callback;

public interface ILoginCallback {

    void onSuccess(String json);
    void onFailure(String json);
}
