package androidx.cardview;

public final class R {
    private R() {}

    public static final class attr {
        public static final int cardCornerRadius = 0x7F02004A;
        public static final int cardUseCompatPadding = 0x7F02004E;
        public static final int cardViewStyle = 0x7F02004F;
        public static final int cardPreventCornerOverlap = 0x7F02004D;
        public static final int contentPaddingLeft = 0x7F02006D;
        public static final int contentPaddingBottom = 0x7F02006C;
        public static final int contentPadding = 0x7F02006B;
        public static final int cardMaxElevation = 0x7F02004C;
        public static final int contentPaddingTop = 0x7F02006F;
        public static final int contentPaddingRight = 0x7F02006E;
        public static final int cardBackgroundColor = 0x7F020049;
        public static final int cardElevation = 0x7F02004B;

        private attr() {}
    }

    public static final class color {
        public static final int cardview_light_background = 0x7F040030;
        public static final int cardview_shadow_end_color = 0x7F040031;
        public static final int cardview_dark_background = 0x7F04002F;
        public static final int cardview_shadow_start_color = 0x7F040032;

        private color() {}
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 0x7F050050;
        public static final int cardview_default_radius = 0x7F050052;
        public static final int cardview_default_elevation = 0x7F050051;

        private dimen() {}
    }

    public static final class style {
        public static final int CardView = 0x7F0D00A4;
        public static final int CardView_Dark = 0x7F0D00A5;
        public static final int CardView_Light = 0x7F0D00A6;
        public static final int Base_CardView = 0x7F0D000C;

        private style() {}
    }

    public static final class styleable {
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_contentPaddingTop = 0xC;
        public static final int CardView_cardUseCompatPadding = 0x7;
        public static final int CardView_cardBackgroundColor = 0x2;
        public static final int CardView_cardElevation = 0x4;
        public static final int CardView_contentPadding = 0x8;
        public static final int CardView_cardMaxElevation = 0x5;
        public static final int CardView_contentPaddingRight = 0xB;
        public static final int CardView_contentPaddingLeft = 0xA;
        public static final int CardView_android_minHeight = 0x1;
        public static final int CardView_cardCornerRadius = 0x3;
        public static final int CardView_contentPaddingBottom = 0x9;
        public static final int CardView_cardPreventCornerOverlap = 0x6;
        public static final int[] CardView;

        private styleable() {}

        static {
            final int[] cardViewAttrs = new int[]{
                    0x0101013f,
                    0x01010140,
                    0x7F020049,
                    0x7F02004A,
                    0x7F02004B,
                    0x7F02004C,
                    0x7F02004D,
                    0x7F02004E,
                    0x7F02006B,
                    0x7F02006C,
                    0x7F02006D,
                    0x7F02006E,
                    0x7F02006F
            };
            CardView = cardViewAttrs;
        }
    }
}
