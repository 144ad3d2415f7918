package com.sec.android.allshare.framework;

public final class R {

    public static final class attr {
    }

    public static final class drawable {

        public static final int icon = 0x7f020000;
    }

    public static final class string {

        public static final int app_name = 0x7f040000;
        public static final int permission_label = 0x7f040001;
    }

    public static final class xml {

        public static final int action_handlers = 0x7f030000;
    }

}
