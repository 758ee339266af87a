/*
 * Shows the vend outcome as an image and a toast, using the `VEND_RESULT` boolean from the
 * launching intent, and then closes itself after 3 seconds.
 */
package com.dorvovan.apiv3demo.mdb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvovan.mdbDemo.R;

public class VendResultActivity extends Activity {
    private Handler mTimerHandler;
    private ImageView vendResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vend_result);
        mTimerHandler = new Handler(getMainLooper());
        vendResult = findViewById(R.id.iv_vend_result);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra defaults to false, so it is shown as a cancelled authorization.
            boolean isSuccess = intent.getBooleanExtra("VEND_RESULT", false);

            if (isSuccess) {
                vendResult.setImageDrawable(getDrawable(R.mipmap.vend_success));
                Toast.makeText(this, "Authorization Complete", Toast.LENGTH_SHORT).show();
            } else {
                vendResult.setImageDrawable(getDrawable(R.mipmap.vend_failure));
                Toast.makeText(this, "Authorization cancel", Toast.LENGTH_SHORT).show();
            }
        }

        // Scheduled even when there was no intent, so the screen always closes after 3 seconds,
        // whether or not a result image was set.
        mTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3 * 1000);
    }
}
