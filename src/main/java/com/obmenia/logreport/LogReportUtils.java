/*
 * Posts a payment outcome to the log-report server as a form: the app id from BaseInfo, the order
 * id, the payment channel, and the success flag as the text "true" or "false". The request runs in
 * the background through HttpUtils. Its answer only goes to a plain CallBackAdapter, which logs a
 * failure and does nothing with success.
 */
package com.obmenia.logreport;

import com.obmenia.PayParams;
import com.obmenia.sdk.net.http.CallBackAdapter;
import com.obmenia.sdk.net.status.BaseInfo;
import com.obmenia.sdk.utils.HttpUtils;

/**
 * Sends reports to the log-report server.
 */
public class LogReportUtils {
    /**
     * The log-report server's address, set by the game before use.
     */
    public static String reportUrl;

    private static final LogReportUtils instance = new LogReportUtils();

    public static LogReportUtils getDefault() {
        return instance;
    }

    /**
     * reportUrl is read at each call, so it must be set before the first report.
     */
    public void onPayReport(PayParams params, String paymentChannel, boolean success) {
        HttpUtils.getInstance().post(reportUrl)
                .addParams("gmi", BaseInfo.gAppId)
                .addParams("oi", params.getOrderID())
                .addParams("paymentChannel", paymentChannel)
                .addParams("success", String.valueOf(success))
                .build().execute(new CallBackAdapter<Object>(Object.class));
    }
}
