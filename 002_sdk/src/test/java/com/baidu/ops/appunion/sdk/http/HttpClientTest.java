/*
 * Tests HttpClient.get against the test host. Parameters are encoded into the query string, and
 * the ResponseHandler gets onStart and then exactly one of onSuccess or onFailure. The answer
 * arrives asynchronously, so each check polls until two callbacks have been recorded.
 */
package com.baidu.ops.appunion.sdk.http;

import static org.junit.Assert.assertEquals;

import com.baidu.ops.appunion.sdk.TestHost;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    @Rule
    public final TestHost host = new TestHost();
    /**
     * The handler fills this list while the test polls it, which may happen on different threads,
     * so the list is a concurrent one.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Each callback is recorded as a string, so one assertion on the list checks both which
     * callbacks ran and their order.
     */
    private ResponseHandler recorder() {
        return new ResponseHandler() {
            @Override
            public void onStart() {
                calls.add("start");
            }

            @Override
            public void onSuccess(String response) {
                calls.add("success " + response);
            }

            @Override
            public void onFailure(Throwable error, String response) {
                calls.add("failure " + error.getMessage());
            }
        };
    }

    @Test
    public void aGetJoinsItsParamsAndAnswersOnSuccessOrOnFailure() throws Exception {
        // "a b&c" needs both the space and the & encoded; a bare & would cut the value to "a b"
        // and start a new parameter "c".
        new HttpClient().get(host.url("/bill?id=1"), Collections.singletonMap("name", "a b&c"), recorder());
        // Two entries means onStart plus one outcome.
        TestHost.waitFor("the answer", () -> calls.size() == 2);
        assertEquals("[start, success ok]", calls.toString());
        assertEquals("a b&c", host.await("/bill").getRequestUrl().queryParameter("name"));

        // Cleared so that the second request's two callbacks are counted from zero.
        calls.clear();
        // A null parameter map is accepted.
        new HttpClient().get(host.url("/missing"), null, recorder());
        TestHost.waitFor("the answer", () -> calls.size() == 2);
        // A 404 goes to onFailure, with an error whose message is "HTTP 404".
        assertEquals("[start, failure HTTP 404]", calls.toString());
    }
}
