package arp.com.adoksample;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was automatically generated from the
 * resource data. It should not be modified by hand.
 */
public final class R {
    public static final class color {
        public static final int colorAccent = 0x7f010000;
        public static final int colorPrimary = 0x7f010001;
        public static final int colorPrimaryDark = 0x7f010002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f020000;
        public static final int activity_vertical_margin = 0x7f020001;
    }
    public static final class drawable {
        public static final int btn_crop_operator = 0x7f030000;
        public static final int btn_crop_pressed = 0x7f030001;
        public static final int camera_crop_height = 0x7f030002;
        public static final int camera_crop_width = 0x7f030003;
        public static final int ic_rotate_left = 0x7f030004;
        public static final int ic_rotate_right = 0x7f030005;
        public static final int indicator_autocrop = 0x7f030006;
        public static final int selector_crop_button = 0x7f030007;
    }
    public static final class id {
        public static final int activity_main = 0x7f040000;
        public static final int btnCrash = 0x7f040001;
        public static final int btnShowAdv = 0x7f040002;
        public static final int discard = 0x7f040003;
        public static final int gallery = 0x7f040004;
        public static final int image = 0x7f040005;
        public static final int rotateLeft = 0x7f040006;
        public static final int rotateRight = 0x7f040007;
        public static final int save = 0x7f040008;
        public static final int take_picture = 0x7f040009;
        public static final int txtRes = 0x7f04000a;
    }
    public static final class layout {
        public static final int activity_main = 0x7f050000;
        public static final int cropimage = 0x7f050001;
        public static final int cropimagemain = 0x7f050002;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f060000;
    }
    public static final class raw {
        public static final int big = 0x7f070000;
        public static final int notifi = 0x7f070001;
        public static final int notifs = 0x7f070002;
    }
    public static final class string {
        public static final int app_name = 0x7f080000;
        public static final int cancel = 0x7f080001;
        public static final int no_storage_card = 0x7f080002;
        public static final int not_enough_space = 0x7f080003;
        public static final int preparing_card = 0x7f080004;
        public static final int save = 0x7f080005;
        public static final int saving_image = 0x7f080006;
    }
    public static final class style {
        public static final int CropButton = 0x7f090000;
    }
}
