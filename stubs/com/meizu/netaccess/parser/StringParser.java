// Stand-in for com.meizu.netaccess.parser.StringParser of the netaccess HTTP library that the tree
// holds only in part: the default response parser, which reads the whole body as text.
package com.meizu.netaccess.parser;

import com.squareup.okhttp.Response;

import java.io.IOException;

public final class StringParser implements IResponseParser<String> {

    /** The body as a string, or null when it cannot be read. */
    @Override
    public String parse(Response resp) {
        try {
            return resp.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
