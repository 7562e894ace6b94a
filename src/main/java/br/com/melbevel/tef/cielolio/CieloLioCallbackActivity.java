package br.com.melbevel.tef.cielolio;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the Cielo LIO app's answer (moura-tef-cielo-lio://response…),
 * keeps it for recoverLastResult, hands it to the plug-in and finishes, leaving the app in front.
 */
public class CieloLioCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CieloLioRecoveryStore.saveResult(getApplicationContext(), getIntent().getData());
        CieloLioPlugin.handleCallbackIntent(getIntent());
        finish();
    }
}
