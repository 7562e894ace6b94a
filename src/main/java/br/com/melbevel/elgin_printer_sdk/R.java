package br.com.melbevel.elgin_printer_sdk;

public final class R {
    private R() {}
}
