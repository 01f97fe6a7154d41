package com.meizu.oauth.sdk;

public final class R {

    private R() {
    }

    public static final class id {

        public static final int auth_toolbar = 2131296365;

        public static final int auth_web_view = 2131296366;

        private id() {
        }
    }

    public static final class layout {

        public static final int activity_web_auth = 2131492955;

        private layout() {
        }
    }

    public static final class style {
        public static final int Theme_OpenSDK = 2131952465;

        private style() {
        }
    }

    public final static class color {
        public static final int transparent = 2131100821;

        private color() {
        }
    }
}
