package br.com.melbevel.sitef.federated_sitef_android;

public final class R {
    private R() {}
}
