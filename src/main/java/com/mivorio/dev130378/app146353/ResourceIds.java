/*
 * Gathers the generated SlidingPanel and ScrimInsetsFrameLayout styleable arrays in one place.
 */
package com.mivorio.dev130378.app146353;

/**
 * The styleable attribute arrays the custom views read.
 */
final class ResourceIds {
    /**
     * The private constructors keep these holders from being instantiated.
     */
    private ResourceIds() {
    }

    static final class Styleables {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleables() {
        }
    }
}
