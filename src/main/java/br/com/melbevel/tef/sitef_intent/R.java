package br.com.melbevel.tef.sitef_intent;

final public class R {
    private R() {}
}
