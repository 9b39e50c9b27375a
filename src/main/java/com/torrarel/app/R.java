package com.torrarel.app;

public final class R {
    public static final class color {
        public static final int bg = 0x7f010000;
        public static final int gold = 0x7f010001;
        public static final int muted = 0x7f010002;
        public static final int surface = 0x7f010003;
        public static final int white = 0x7f010004;
    }

    public static final class drawable {
        public static final int widget_bg = 0x7f020000;
        public static final int widget_gold_button = 0x7f020001;
    }

    public static final class id {
        public static final int webview = 0x7f030000;
        public static final int widget_cal_bar = 0x7f030001;
        public static final int widget_cal_detail = 0x7f030002;
        public static final int widget_cal_empty = 0x7f030003;
        public static final int widget_cal_left = 0x7f030004;
        public static final int widget_root = 0x7f030005;
        public static final int widget_streak_best = 0x7f030006;
        public static final int widget_streak_empty = 0x7f030007;
        public static final int widget_streak_label = 0x7f030008;
        public static final int widget_streak_number = 0x7f030009;
        public static final int widget_weight_change = 0x7f03000a;
        public static final int widget_weight_chart = 0x7f03000b;
        public static final int widget_weight_empty = 0x7f03000c;
        public static final int widget_weight_now = 0x7f03000d;
    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;
        public static final int widget_calories = 0x7f040001;
        public static final int widget_streak = 0x7f040002;
        public static final int widget_weight = 0x7f040003;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int reminder_body = 0x7f060001;
        public static final int reminder_evening_title = 0x7f060002;
        public static final int reminder_log_now = 0x7f060003;
        public static final int reminder_morning_title = 0x7f060004;
        public static final int reminder_not_now = 0x7f060005;
        public static final int widget_calories_desc = 0x7f060006;
        public static final int widget_calories_name = 0x7f060007;
        public static final int widget_streak_desc = 0x7f060008;
        public static final int widget_streak_name = 0x7f060009;
        public static final int widget_weight_desc = 0x7f06000a;
        public static final int widget_weight_name = 0x7f06000b;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }

    public static final class xml {
        public static final int widget_calories_info = 0x7f080000;
        public static final int widget_streak_info = 0x7f080001;
        public static final int widget_weight_info = 0x7f080002;
    }
}
