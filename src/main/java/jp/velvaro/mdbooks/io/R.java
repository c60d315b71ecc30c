package jp.velvaro.mdbooks.io;

public final class R {

    private R() {
    }
}
