package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;

/**
 * Keeps delay samples as offsets above the lowest delay seen over about the last 13 minutes. It
 * also keeps the last 3 of those offsets.
 */
class DelayHist {
    public final static int CUR_DELAY_SIZE = 3;
    public final static int DELAY_BASE_HISTORY = 13;
    /**
     * A cyclic buffer of the last 3 diffs. cur_delay_idx is the next slot to be overwritten.
     */
    int[] cur_delay_hist = new int[CUR_DELAY_SIZE];
    int cur_delay_idx;

    // this is the history of delay_base. It's a cyclic buffer, each bucket
    // representing a minute. We remember the last 13 minutes in this buffer.
    int[] delay_base_hist = new int[DELAY_BASE_HISTORY];

    // this is the delay base for *now*. It's the lowest delay
    // we've seen in the history buckets
    int delay_base;

    // the delay_base_hist is basically a cyclic buffer with a fixed size
    // we need another index too, to know which bucket is the current one
    int delay_base_idx;

    /**
     * The Base.utp_current_ms value at the last bucket advance or clear. The bucket moves on once
     * more than 60000 ms have passed since this time.
     */
    long   delay_base_time;

    // this is a flag that's set as soon as we have one delay sample.
    boolean delay_base_initialized;

    DelayHist() {
        clear();
    }

    void clear() {
        delay_base_initialized = false;
        delay_base = 0;
        cur_delay_idx = 0;
        delay_base_idx = 0;
        delay_base_time = Base.utp_current_ms;
        for (int i = 0; i < CUR_DELAY_SIZE; i++) {
            cur_delay_hist[i] = 0;
        }
        for (int i = 0; i < DELAY_BASE_HISTORY; i++) {
            delay_base_hist[i] = 0;
        }
    }

    /**
     * Moves every base value by offset so they stay comparable with samples taken on a shifted
     * clock. cur_delay_hist holds differences, so it is left as it is. The assert only runs when
     * assertions are enabled.
     */
    void shift(int offset) {
        // the offset should never be "too large"
        assert(offset < 0x10000000);
        for (int i = 0; i < DELAY_BASE_HISTORY; i++) {
            delay_base_hist[i] += offset;
        }
        delay_base += offset;
    }

    void add_sample(int sample){
        if (!delay_base_initialized) {
            // first time we initialize all buckets to our first sample
            for (int i = 0; i < DELAY_BASE_HISTORY; i++) {
                delay_base_hist[i] = sample;
            }
            delay_base = sample;
            delay_base_initialized = true;
        }
        // keep the lowest sample of the current bucket
        if (Base.wrapping_compare_less(sample, delay_base_hist[delay_base_idx]))
        {
            delay_base_hist[delay_base_idx] = sample;
        }
        // if the delay estimate between the two peers is lower
        // than what we've seen in any sample so far, we
        // adjust the estimate downwards
        if (Base.wrapping_compare_less(sample, delay_base))
            delay_base = sample;

        // Calculate the diff between this sample and the lowest delay seen.
        // delay_base is always lower than (or equal to) sample
        int diff = (sample - delay_base);

        // Example: with delay_base 1000 and sample 1250, this stores 250. The int subtraction
        // wraps, matching the wrapping comparisons.
        cur_delay_hist[cur_delay_idx] = diff;
        cur_delay_idx = (cur_delay_idx + 1) % CUR_DELAY_SIZE;
        // once every minute
        if (Base.utp_current_ms - delay_base_time > 60 * 1000)
        {
            // Only one bucket is advanced per call, however many minutes have passed.
            delay_base_time = Base.utp_current_ms;
            // advance one step
            delay_base_idx = (delay_base_idx + 1) % DELAY_BASE_HISTORY;

            // the new bucket starts with the current sample
            delay_base_hist[delay_base_idx] = sample;

            // Assign the lowest delay in the whole history to delay_base.
            delay_base = delay_base_hist[0];
            // Rescanning lets delay_base rise again once its lowest value has aged out of every
            // bucket.
            for (int  i = 0; i < DELAY_BASE_HISTORY; i++){
                if (Base.wrapping_compare_less(delay_base_hist[i],delay_base))
                    delay_base = delay_base_hist[i];
            }
        }
    }

    int get_value() {
        // The array always has 3 entries, so MAX_VALUE is never returned. Until three samples have
        // been added, the unfilled slots are still 0 and the result is 0.
        int value = Integer.MAX_VALUE;
        for (int i = 0; i < cur_delay_hist.length; i++) {
            value = Math.min(cur_delay_hist[i], value);
        }
        return value;
    }
}
