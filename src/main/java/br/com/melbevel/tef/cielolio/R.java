package br.com.melbevel.tef.cielolio;

public final class R {
    private R() {}
}
