package br.com.melbevel.tef.paygo;

final public class R {
    private R() {}
}
