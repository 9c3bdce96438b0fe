/*
 * Runs repeated payment-order status checks on a background looper thread. A caller posts an
 * order's JSON through the public checkOrderResult, keyed by the order ID's hash code.
 * handleMessage counts deliveries per key in checkCounter and runs an HTTP Payquery for that
 * order. A failed or errored query schedules the next check after LIMIT_CHECK_ORDER_UNIT_TIME,
 * while a success or an exhausted count posts a message that removes the counter. The map is only
 * touched in handleMessage on this thread; the HTTP callbacks only post messages.
 */
package com.obmenia.sdk.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.obmenia.PayParams;
import com.obmenia.logreport.LogReportUtils;
import com.obmenia.sdk.log.Log;
import com.obmenia.sdk.model.WebPayPayquery;
import com.obmenia.sdk.net.http.CallBackAdapter;
import com.obmenia.sdk.net.status.BaseInfo;
import com.obmenia.sdk.utils.HttpUtils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class BeWorker extends HandlerThread implements Handler.Callback {
    private final int MSG_REMOVE_COUNTER = 1;
    /**
     * Most deliveries per order that still run a query. A third delivery is dropped.
     */
    private final int LIMIT_CHECK_ORDER_TIME = 2;
    public static final long LIMIT_CHECK_ORDER_UNIT_TIME = 5 * 1000;
    private Handler worker;
    /**
     * Deliveries per order key, as the decimal string of the message what. Only handleMessage
     * reads and writes it.
     */
    private HashMap<String, AtomicInteger> checkCounter;
    /**
     * volatile so that isStarted, called from another thread, sees the value set in start.
     */
    private volatile boolean started = false;

    public BeWorker(String name) {
        super(name);
    }

    @Override
    public synchronized void start() {
        try {
            super.start();
            started = true;
        } catch (Exception e) {}

    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean quit() {
        return false;
    }

    @Override
    public boolean quitSafely() {
        return false;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler exists only once the looper is ready. Until then the public checkOrderResult
        // does nothing.
        if (worker == null) {
            worker = new Handler(getLooper(), this);
        }
        if (checkCounter == null) {
            checkCounter = new HashMap<>();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REMOVE_COUNTER:
                // arg1 carries the same hash that was used as the check message's what, so both
                // produce the same key.
                checkCounter.remove(String.valueOf(msg.arg1));
                break;
            default:
                if (msg.obj != null) {
                    String key = String.valueOf(msg.what);
                    String json = msg.obj.toString();
                    // Trace for one order: the first delivery sets the count to 1 and queries with
                    // checkTime 1. The next sets it to 2 and queries with 2. The third reaches 3,
                    // which is above the limit, so it removes the counter without querying.
                    AtomicInteger times = checkCounter.get(key);
                    if (times == null) {
                        checkCounter.put(key, new AtomicInteger(1));
                        checkOrderResult(json, 1);
                    } else {
                        int i = times.incrementAndGet();
                        if (i > LIMIT_CHECK_ORDER_TIME) {
                            removeCounter(msg.what);
                        } else {
                            checkOrderResult(json, times.get());
                        }
                    }
                }
                break;
        }


        return true;
    }


    public void checkOrderResult(int hashCode, String jsonStr, long delay) {
        if (worker != null) {
            // Any pending check for the same order is dropped first, so at most one delayed check
            // per order is queued.
            worker.removeMessages(hashCode);
            Message msg = Message.obtain(worker);
            msg.what = hashCode;
            msg.obj = jsonStr;
            worker.sendMessageDelayed(msg, delay);
        }
    }


    private void removeCounter(int what) {
        if (worker != null) {
            // Removes a queued check for the order before the counter itself is deleted.
            worker.removeMessages(what);
            Message msg = Message.obtain(worker);
            msg.what = MSG_REMOVE_COUNTER;
            msg.arg1 = what;
            msg.sendToTarget();
        }
    }

    private void checkOrderResult(final String json, final int checkTime) {
        JSONObject payJson = null;
        try {
            payJson = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // JSON that does not parse ends the check, and no retry is scheduled.
        if (payJson == null) {
            return;
        }
        final PayParams params = new PayParams().fromJson(payJson);
        // optString gives an empty string when the field is missing.
        final String paymentChannel = payJson.optString("paymentChannel");
        // Logs checkTime + 1, so the logged number runs one ahead of the counter.
        Log.e("第" + (checkTime + 1) + " 次失败查询, 订单id: " + params.getOrderID());
        HttpUtils.getInstance().postPay_URL().addParams("op","Payquery")
                .addParams("oi", params.getOrderID())
                .addParams("gmi", BaseInfo.gAppId)
                .build().execute(new CallBackAdapter<WebPayPayquery>(WebPayPayquery.class) {
            @Override
            protected void onNext(WebPayPayquery data) {
                boolean isSuccess = false;
                if (data.getInfo() != null) {
                    String success = data.getInfo().getSuccess();
                    // Only a success value of "1" stops the checks. Any other value counts as a
                    // failure.
                    if (success.equals("1")) {
                        isSuccess = true;// 终止循环查询
                    }
                }
                if (isSuccess) {
                    removeCounter(params.getOrderID().hashCode());
                } else {
                    doCheckAfterFail(checkTime, params, paymentChannel, json);
                }
            }

            @Override
            protected void onError(int errorCode, String msg, String total) {
                super.onError(errorCode, msg, total);
                doCheckAfterFail(checkTime, params, paymentChannel, json);
            }
        });
    }

    private void doCheckAfterFail(int checkTime, PayParams params, String paymentChannel, String json) {
        // The failure report is sent once, after the second failed query. A further check is still
        // scheduled, and its delivery ends the cycle in handleMessage.
        if (checkTime == LIMIT_CHECK_ORDER_TIME) {
            // 上报
            LogReportUtils.getDefault().onPayReport(params, paymentChannel, false);
        }
        checkOrderResult(params.getOrderID().hashCode(), json, LIMIT_CHECK_ORDER_UNIT_TIME);
    }
}
