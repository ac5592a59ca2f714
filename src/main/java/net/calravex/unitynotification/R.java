package net.calravex.unitynotification;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int notify_icon_big=0x7f020000;
        public static int notify_icon_small=0x7f020001;
    }
    public static final class id {
        public static int notification_layout_image=0x7f060000;
        public static int notification_layout_text=0x7f060001;
        public static int notification_layout_title=0x7f060002;
    }
    public static final class layout {
        public static int notification_layout=0x7f030000;
    }
    public static final class string {
        public static int app_name=0x7f040000;
    }
    public static final class style {
        public static int AppBaseTheme=0x7f050002;
        public static int NotificationText=0x7f050000;
        public static int NotificationTitle=0x7f050001;
    }
}
