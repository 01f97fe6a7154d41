/*
 * Checks that GetRequestor encodes query values so that characters with meaning in a URL arrive
 * intact.
 */
package com.meizu.netaccess.requestor;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** The query string that GetRequestor builds from its params. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GetRequestorTest {

    @Test
    public void valueWithAmpersandEqualsAndHashReachesServerWhole() {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "Tom & Jerry = #1");
        GetRequestor requestor = new GetRequestor("http://127.0.0.1/home/search", params, null);
        // Unencoded, & would start another parameter and # the fragment; queryParameter decodes,
        // so the value reads back whole only if it was encoded.
        assertEquals("Tom & Jerry = #1", requestor.buildRequest().httpUrl().queryParameter("name"));
    }
}
