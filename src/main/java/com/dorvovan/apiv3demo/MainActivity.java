/*
 * The demo's launcher: one button per demo job. It is also the payment app side of the MDB
 * session: a sale request from the service opens the authorization screen and its result goes back
 * as the trade result; a vend result opens the vend result screen; the end of the session ends the
 * trade.
 */
package com.dorvovan.apiv3demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.dorvovan.mdbclient.constant.ThirdCallType;
import cn.dorvovan.mdbclient.constant.TransParam;

import com.dorvovan.apiv3demo.dex.DexLibUtils;
import com.dorvovan.apiv3demo.mdb.AuthorizationActivity;
import com.dorvovan.apiv3demo.mdb.MdbManager;
import com.dorvovan.apiv3demo.mdb.VendResultActivity;
import com.dorvovan.apiv3demo.pulse.PulseManager;
import com.dorvovan.apiv3demo.pulse.PulseMode;
import com.dorvovan.common.LogUtils;
import com.dorvovan.mdbDemo.R;
import com.dorvovan.mdbservice.IPaymentCallback;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final int REQUEST_AUTHORIZATION = 1;
    /** The result code AuthorizationActivity answers with. */
    private static final int RESULT_AUTHORIZED = 2;
    /** Credit offered with "begin session", a hex amount as remoteVend sends it. */
    private static final String SESSION_CREDIT = "00C8";
    /** The "pulse" button's train: 3 pulses of 100 ms with gaps of 200 ms. */
    private static final int PULSE_COUNT = 3;
    private static final int PULSE_GAP_MS = 200;
    private static final int PULSE_DURATION_MS = 100;

    private final IPaymentCallback paymentCallback = new IPaymentCallback.Stub() {
        @Override
        public void onPaymentRequest(String request) {
            // Binder calls arrive on a binder thread; screens are started on the main thread.
            runOnUiThread(() -> handlePaymentRequest(request));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_start_mdb).setOnClickListener(
                v -> MdbManager.initCashlessDevice(getApplicationContext(), paymentCallback));
        findViewById(R.id.btn_begin_session).setOnClickListener(v -> MdbManager.selectProduct(SESSION_CREDIT));
        findViewById(R.id.btn_cancel_session).setOnClickListener(v -> MdbManager.cancelProduct());
        findViewById(R.id.btn_remote_vend).setOnClickListener(v -> MdbManager.remoteVend());
        findViewById(R.id.btn_close_mdb).setOnClickListener(v -> MdbManager.closeMdbService());
        findViewById(R.id.btn_dex_read).setOnClickListener(
                v -> DexLibUtils.readAuditData(getApplicationContext(), "READ_AUDIT_DATA"));
        findViewById(R.id.btn_dex_config).setOnClickListener(
                v -> DexLibUtils.configAuditData(getApplicationContext(), "CONFIG_AUDIT_DATA"));
        findViewById(R.id.btn_pulse).setOnClickListener(v -> {
            PulseManager.init(getApplicationContext());
            PulseManager.initPulse(PulseMode.NC);
            PulseManager.multiPulse(PULSE_COUNT, PULSE_GAP_MS, PULSE_DURATION_MS);
        });
        findViewById(R.id.btn_read_card).setOnClickListener(
                v -> ReadCardUtils.searchCard(DorvovanApplication.deviceEngine.getCardReader(), new OnSearchCardListener() {
                    @Override
                    public void onSuccess(int retCode, CardInfoEntity cardInfoEntity) {
                        showToast(getString(R.string.card_number, cardInfoEntity.getCardNo()));
                    }

                    @Override
                    public void onTimeOut() {
                        showToast(getString(R.string.card_timeout));
                    }
                }));
    }

    /** Results of the card search arrive on the reader's thread. */
    private void showToast(String text) {
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    private void handlePaymentRequest(String request) {
        LogUtils.debug("payment request:{}", request);
        try {
            JSONObject json = new JSONObject(request);
            switch (json.optInt(TransParam.REQUEST_TYPE)) {
                case ThirdCallType.ACTION_SALE:
                    GData.getInstance().setTrading(true);
                    Intent authorization = new Intent(this, AuthorizationActivity.class);
                    authorization.putExtra(TransParam.ORDER_AMOUNT, json.optString(TransParam.ORDER_AMOUNT));
                    startActivityForResult(authorization, REQUEST_AUTHORIZATION);
                    break;
                case ThirdCallType.ACTION_VEND_RESULT:
                    Intent vendResult = new Intent(this, VendResultActivity.class);
                    vendResult.putExtra("VEND_RESULT", json.optBoolean(TransParam.VEND_RESULT));
                    startActivity(vendResult);
                    break;
                case ThirdCallType.ACTION_END_SESSION:
                    GData.getInstance().setTrading(false);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            LogUtils.error("payment request error:{}", e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AUTHORIZATION && resultCode == RESULT_AUTHORIZED && data != null) {
            MdbManager.reportTransactionResult(data.getIntExtra("TransResult", -1), data.getStringExtra("TransAmount"));
        }
    }
}
