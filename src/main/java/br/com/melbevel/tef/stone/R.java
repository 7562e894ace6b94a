package br.com.melbevel.tef.stone;

public final class R {
  private R() {
  }
}
