package org.velbelio.base.web.utils;

/**
 * <p>Some useful convenience math functions not in standard java.</p>
 * 
 */
public abstract class MathUtils {
    
    /**
     * Rounds toward positive infinity, so 2.1 gives 3 and -2.1 gives -2. Results outside int range
     * clamp to Integer.MAX_VALUE or MIN_VALUE.
     */
    public static int ceil(double errorPercentage) {
        return (int)Math.ceil(errorPercentage);
    }

}
