/*
 * Simulates card authorization. It reads the order amount from the launching intent, waits 5
 * seconds on the main looper, and then returns a success result with the same amount before
 * closing itself.
 */
package com.dorvovan.apiv3demo.mdb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.dorvovan.mdbclient.constant.TransResult;

import com.dorvovan.mdbDemo.R;

public class AuthorizationActivity extends Activity {
    private Handler mTimerHandler;
    private String transAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authrozation);

        transAmount = getIntent().getStringExtra("order_amount");

        mTimerHandler = new Handler(getMainLooper());
        //模拟5s授权成功
        mTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setTransResult(TransResult.TRADE_SUCCESS, transAmount);
            }
        }, 5 * 1000);
    }

    private void setTransResult(TransResult code, String transAmount) {
        Intent intent = new Intent();
        // The result is sent as the enum ordinal, so the receiver must map it back with
        // `TransResult.values()`.
        intent.putExtra("TransResult", code.ordinal());
        intent.putExtra("TransAmount", transAmount);
        // Result code 2, not `RESULT_OK`, is what the caller must check in `onActivityResult`.
        setResult(2, intent);
        finish();
    }
}
