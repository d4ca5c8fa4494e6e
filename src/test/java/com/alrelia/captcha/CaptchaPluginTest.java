/*
 * Drives the captcha plugin by feeding text lines to a Host and comparing the exact list of
 * answers each run gives back. Each test first sends a verify call, then page events, taps and
 * waits. The host keeps the open dialog between runs, so a later run in the same test continues
 * where the earlier one stopped. Only the answers produced by that run's own lines are returned.
 */
package com.alrelia.captcha;

import static org.junit.Assert.assertEquals;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class CaptchaPluginTest {
    /**
     * The page line repeats the verify URL unchanged, port and query included.
     */
    private static final String VERIFY = "captcha verify {\"url\":\"https://verify.example:8443/page?a=1\"}";
    private static final String PAGE = "dialog page https://verify.example:8443/page?a=1";

    private final Host host = new Host();

    @Test
    public void doneAnswersSuccessOnceAndCloses() {
        // While the dialog is open, each line answers with the page line. The bare "page done"
        // resolves nothing. Only "page done tok1" resolves success with its token and then closes
        // the dialog, so the success answer appears just once.
        assertEquals(List.of(PAGE, PAGE, PAGE, "resolve {\"kind\":\"success\",\"param\":\"tok1\"}", "dialog closed"),
                host.run(VERIFY, "page ready", "page done", "page done tok1"));
    }

    @Test
    public void closeOrOutsideTouchAnswersCancel() {
        assertEquals(List.of(PAGE, "resolve {\"kind\":\"cancel\"}", "dialog closed"), host.run(VERIFY, "tap close"));
        assertEquals(List.of(PAGE, "resolve {\"kind\":\"cancel\"}", "dialog closed"), host.run(VERIFY, "tap outside"));
    }

    @Test
    public void failureLayerAfterTimeoutOrErrorAndRetryRestartsTheTimer() {
        // Trace: "wait 14" still shows the page, and "wait 1" brings the failure layer, so the
        // limit is reached at 15. "tap retry" restarts the count, which is why a second 14 plus 1
        // is needed. "page error" shows the failure layer at once.
        assertEquals(List.of(PAGE, PAGE, "dialog failure", PAGE, PAGE, "dialog failure", PAGE, "dialog failure"),
                host.run(VERIFY, "wait 14", "wait 1", "tap retry", "wait 14", "wait 1", "tap retry", "page error"));
        // Ready cancels the timer.
        assertEquals(List.of(PAGE, PAGE, PAGE), host.run("tap retry", "page ready", "wait 60"));
    }

    @Test
    public void pageFailIsOnlyLogged() {
        // The failure text is 40 digits long, but only the first 32 reach the log, and the call
        // itself answers nothing beyond the page line.
        assertEquals(List.of(PAGE, PAGE), host.run(VERIFY, "page fail 0123456789012345678901234567890123456789"));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("CaptchaPlugin").get(0);
        assertEquals("captcha page failed: 01234567890123456789012345678901", item.msg);
    }

    @Test
    public void onlySameOriginNavigationIsAllowed() {
        // Each "page go" answers its decision and then the page line. The URL without the port and
        // the URL with another host are both blocked, so scheme, host and port must all match.
        assertEquals(List.of(PAGE, "allowed", PAGE, "blocked", PAGE, "blocked", PAGE),
                host.run(VERIFY, "page go https://verify.example:8443/next", "page go https://verify.example/next",
                        "page go https://other.example:8443/page"));
    }

    @Test
    public void verifyWithoutUrlIsRejected() {
        // With no url in the arguments the call rejects, and no page line follows.
        assertEquals(List.of("reject property url has not been initialized"), host.run("captcha verify {}"));
    }
}
