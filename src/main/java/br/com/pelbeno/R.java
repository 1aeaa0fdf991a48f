package br.com.pelbeno;

public final class R {
    private R() {}
}
