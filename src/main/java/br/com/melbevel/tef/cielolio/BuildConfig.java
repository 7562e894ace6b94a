package br.com.melbevel.tef.cielolio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "br.com.melbevel.tef.cielolio";
    public static final String BUILD_TYPE = "release";
    public static final String CIELO_LIO_ACCESS_TOKEN = "";
    public static final String CIELO_LIO_CLIENT_ID = "";
}
