/*
 * Checks the order status worker against a local pay server stub. An unpaid order is queried
 * twice, one interval apart, then reported once as failed. A paid order is queried once and never
 * reported. A server error still leads to a retry and a report, and order text that is not JSON
 * makes no query. The worker runs on its own looper, which Robolectric pauses, while HTTP answers
 * come back on HttpUtils' pool threads, so the tests mix looper idling with real-time polling.
 */
package com.obmenia.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obmenia.logreport.LogReportUtils;
import com.obmenia.sdk.net.status.BaseInfo;
import com.obmenia.sdk.utils.HttpUtils;
import com.obmenia.stubs.PayServerStub;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BeWorkerTest {
    private static final String ORDER = "order-1";
    /**
     * orderID matches ORDER, and paymentChannel is the value the report is expected to carry.
     */
    private static final String ORDER_JSON = "{\"orderID\":\"order-1\",\"paymentChannel\":\"alipay\"}";
    private PayServerStub server;
    private BeWorker worker;
    private ShadowLooper looper;

    @Before
    public void setUp() throws Exception {
        server = new PayServerStub();
        BaseInfo.gAppId = "app-7";
        // Both addresses are static and read when a request is built, so each test points them at
        // its own stub.
        HttpUtils.payUrl = server.url("/pay");
        LogReportUtils.reportUrl = server.url("/report");
        worker = new BeWorker("pay-check");
        worker.start();
        looper = shadowOf(worker.getLooper());
        // Runs any start-up work queued on the worker's looper before the first check.
        looper.idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void unpaidOrderIsQueriedTwiceThenReportedOnce() throws Exception {
        check(ORDER_JSON);
        await(() -> server.queries.size() == 1);
        Map<String, String> query = server.queries.get(0);
        // A query carries op=Payquery, the order id as oi and the app id as gmi.
        assertEquals("Payquery", query.get("op"));
        assertEquals(ORDER, query.get("oi"));
        assertEquals("app-7", query.get("gmi"));

        nextTurn();
        await(() -> server.queries.size() == 2);
        await(() -> server.reports.size() == 1);
        Map<String, String> report = server.reports.get(0);
        assertEquals(ORDER, report.get("oi"));
        assertEquals("alipay", report.get("paymentChannel"));
        // success is sent as the text "false".
        assertEquals("false", report.get("success"));

        // One more turn adds neither a query nor a report.
        nextTurn();
        settle();
        assertEquals(2, server.queries.size());
        assertEquals(1, server.reports.size());
    }

    @Test
    public void paidOrderIsQueriedOnceAndNotReported() throws Exception {
        server.markPaid(ORDER);
        check(ORDER_JSON);
        await(() -> server.queries.size() == 1);
        settle();
        // Twenty seconds of looper time, so any check that had been rescheduled would run.
        looper.idleFor(Duration.ofSeconds(20));
        settle();
        assertEquals(1, server.queries.size());
        assertEquals(0, server.reports.size());
    }

    @Test
    public void serverErrorStillRetriesAndReports() throws Exception {
        // The test treats this path as a server error for every query.
        HttpUtils.payUrl = server.url("/missing");
        check(ORDER_JSON);
        awaitScheduled();
        assertEquals(0, server.reports.size());
        nextTurn();
        await(() -> server.reports.size() == 1);
    }

    @Test
    public void unparsableOrderMakesNoQuery() throws Exception {
        // The text is not JSON at all, so the worker makes no query even after a long stretch of
        // looper time.
        check("not json");
        settle();
        looper.idleFor(Duration.ofSeconds(20));
        settle();
        assertEquals(0, server.queries.size());
    }

    private void check(String json) {
        worker.checkOrderResult(ORDER.hashCode(), json, 0);
        looper.idle();
    }

    /** Waits for the answer to reschedule the order, then moves the clock to that turn. */
    private void nextTurn() throws InterruptedException {
        // The reschedule happens only after the HTTP answer arrives on another thread, so the
        // clock is not moved until it has.
        awaitScheduled();
        looper.idleFor(Duration.ofMillis(BeWorker.LIMIT_CHECK_ORDER_UNIT_TIME));
    }

    private void awaitScheduled() throws InterruptedException {
        // A zero next-task time means nothing is scheduled. A non-zero time shows the answer has
        // queued the next check.
        await(() -> !looper.getNextScheduledTaskTime().isZero());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, for about five seconds. The final assert makes a
        // timeout fail the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Gives a request that should not come the time to arrive. */
    private static void settle() throws InterruptedException {
        Thread.sleep(300);
    }
}
