package com.alnevik;

public final class R {
    private R() {}
    public static final class style {
        public static int Theme_AlneVik = 0x7f0c002f;

        private style() {}
    }
}
