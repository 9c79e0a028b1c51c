/*
 * Receives the Result of an asynchronous request; shown callers null-check it.
 */
package com.selvolor.net;

import com.selvolor.entity.Result;

public interface Callback {
    void onResponse(Result result);
}
