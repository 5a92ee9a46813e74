/*
 * A CountDownTimer that keeps a send-code button disabled and shows the seconds left, then enables
 * it again with a retry label.
 */
package app.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Counts down on a send-code button, which stays disabled until the time is up.
 */
public class CodeCountDownTimer extends CountDownTimer {
    private final Button button;

    public CodeCountDownTimer(Context context, Button button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.button = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Disabled again on every tick, so the button stays off for the whole countdown.
        button.setEnabled(false);
        // Integer division floors the remaining time: 59400 ms shows 59.
        button.setText(millisUntilFinished / 1000 + "秒后重新获取");
    }

    @Override
    public void onFinish() {
        button.setEnabled(true);
        button.setText("重新获取验证码");
    }
}
