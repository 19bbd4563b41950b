package com.example.evdps;

public final class R {
    public static final class attr {
        public static int drag_image=0x7f010004;
        public static int left_anim_image=0x7f010001;
        public static int left_image=0x7f010000;
        public static int right_anim_image=0x7f010003;
        public static int right_image=0x7f010002;
    }
    public static final class drawable {
        public static int ic_button_pause=0x7f020000;
        public static int ic_button_play=0x7f020001;
        public static int ic_launcher=0x7f020002;
        public static int po_seekbar=0x7f020003;
        public static int seek_thumb_normal=0x7f020004;
        public static int seek_thumb_pressed=0x7f020005;
    }
    public static final class raw {
        public static int paizao=0x7f030000;
    }
    public static final class string {
        public static int app_name=0x7f040000;
    }
    public static final class style {
        public static int AppBaseTheme=0x7f050000;
        public static int AppTheme=0x7f050001;
    }
    public static final class styleable {
        public static final int[] SliderRelativeLayout=new int[]{0x7f010000,0x7f010001,0x7f010002,0x7f010003,0x7f010004};
    	public static int SliderRelativeLayout_drag_image = 4;
    	public static int SliderRelativeLayout_left_anim_image = 1;
    	public static int SliderRelativeLayout_left_image = 0;
    	public static int SliderRelativeLayout_right_anim_image = 3;
    	public static int SliderRelativeLayout_right_image = 2;
    }
}
