package com.rennonor.laguindia.offlinelengkap;

/**
 * Resource ids the views read their attributes with.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleable {
        /**
         * Index 0 keep-aspect flags, 1 height ratio, 2 ancestor id, 3 width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
