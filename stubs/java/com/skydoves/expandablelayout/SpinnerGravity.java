/*
 * Stand-in for com.skydoves.expandablelayout, which no registry here serves: only what
 * MixerDialog calls. Where the spinner arrow sits in the parent layout.
 */
package com.skydoves.expandablelayout;

public enum SpinnerGravity {
    START,
    END
}
