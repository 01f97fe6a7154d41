/*
 * Turns an OkHttp Response into a value of type T.
 */
package com.meizu.netaccess.parser;

import com.squareup.okhttp.Response;

public interface IResponseParser <T>{
    public T parse(Response resp);
}
