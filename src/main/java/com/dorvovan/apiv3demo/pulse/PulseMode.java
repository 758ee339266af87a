/*
 * Picks the pulse line's idle level: NC writes 0, NO writes 1.
 */
package com.dorvovan.apiv3demo.pulse;

public enum PulseMode {

    NC,
    NO
}
