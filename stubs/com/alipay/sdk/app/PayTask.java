/*
 * Stand-in for Alipay's payment SDK (a billing service that can't be had here). payV2 answers
 * unpaid: resultStatus "6001" with its memo. Only a test's own call to answerNext may set another
 * answer, for the next payment alone.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String nextStatus;
    private static String nextMemo;

    public PayTask(Activity activity) {
    }

    /** For tests: the answer of the next payV2 call. */
    public static synchronized void answerNext(String resultStatus, String memo) {
        nextStatus = resultStatus;
        nextMemo = memo;
    }

    /**
     * Unlike Alipay's payV2, which opens the payment page and waits for the user, this answers at
     * once and ignores showLoading.
     */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", nextStatus == null ? "6001" : nextStatus);
        result.put("memo", nextStatus == null ? "用户中途取消" : nextMemo);
        result.put("result", nextStatus == null ? "" : orderInfo);
        nextStatus = null;
        nextMemo = null;
        return result;
    }
}
