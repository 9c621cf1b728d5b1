package com.valmedex.util.GStreamable.auto;

import com.valmedex.util.GStreamable.GStreamable;

/**
 * A caller's GStreamable.Auto class: every non-static, non-final, non-transient field is saved.
 */
public class Cfg implements GStreamable.Auto {
    public enum Mode { ON, OFF }

    public int port;
    public String host;
    public double ratio;
    public Mode mode;
    public byte[] key;
    public Sparse inner;
    /**
     * cache, shared and fixed are transient, static and final, so none of them is saved.
     */
    public transient int cache;
    public static int shared;
    public final int fixed = 1;

    /** Leaves out zero numbers and false booleans. */
    public static class Sparse implements GStreamable.Auto.Skip {
        /**
         * With Skip, n = 0 and on = false are left out.
         */
        public int n;
        public boolean on;
        public String text;
    }
}
