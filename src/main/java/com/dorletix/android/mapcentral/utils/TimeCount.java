package com.dorletix.android.mapcentral.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.dorletix.android.mapcentral.R;

/**
 * Countdown on the "get code" button: while it runs the button is disabled and shows the seconds
 * left; at the end its own text comes back and it can be tapped again.
 */
public class TimeCount extends CountDownTimer {
    private final TextView textView;
    private final CharSequence originalText;

    public TimeCount(long millisInFuture, long countDownInterval, TextView textView) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
        this.originalText = textView.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setEnabled(false);
        // Rounded up, so 59.4 s left shows 60 and the last tick shows 1.
        int seconds = (int) ((millisUntilFinished + 999) / 1000);
        textView.setText(textView.getContext().getString(R.string.vcode_resend_countdown, seconds));
    }

    @Override
    public void onFinish() {
        textView.setText(originalText);
        textView.setEnabled(true);
    }
}
