/*
 * Only the CONTENT placement is declared.
 */
package com.mivorio.dev130378.app146353;

/**
 * Stand-in for the ad service's settings: where on a screen an ad would go.
 */
final class AdConfig {
    private AdConfig() {
    }

    enum Placement {
        CONTENT
    }
}
