/*
 * Produces the OkHttp Request that a requestor describes.
 */
package com.meizu.netaccess.requestor;

import com.squareup.okhttp.Request;

public interface IRequestor {
    Request buildRequest();
}
