package br.com.melbevel.tef.stone;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the Stone app's answer (moura-tef-stone://…),
 * keeps it for recoverLastResult, hands it to the plug-in and finishes, leaving the app in front.
 */
public class StoneCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoneRecoveryStore.saveResult(getApplicationContext(), getIntent().getData());
        StonePlugin.handleCallbackIntent(getIntent());
        finish();
    }
}
