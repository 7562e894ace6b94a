package br.com.melbevel.tef.paygo;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the PayGo app's answer (moura-tef-paygo://payment…), hands it to the plug-in and
 * finishes, leaving the app in front.
 */
public class PaygoCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaygoPlugin.handleCallbackIntent(getIntent());
        finish();
    }
}
