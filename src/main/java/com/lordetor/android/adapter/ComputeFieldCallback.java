package com.lordetor.android.adapter;

/**
 * Told by a number or money field of an edit section that its value was edited, so that the
 * section's computed fields can be worked out again.
 */
public interface ComputeFieldCallback {

    void compute(int editLayoutId);
}
