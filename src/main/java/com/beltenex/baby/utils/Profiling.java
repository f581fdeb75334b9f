package com.beltenex.baby.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * For performing basic function based time profiling.
 */
public class Profiling {
    /**
     * One shared start and end pair is used, so nested or overlapping timings overwrite each
     * other.
     */
    private static long start;
    private static long end;
    private static Map<String, Long> keyToStart = new HashMap<String, Long>();
    private static Map<String, Long> keyToEnd = new HashMap<String, Long>();
    
    /**
     * Start timing this operation.
     */
    public static void startTiming() {
        start = System.nanoTime();
    }
    
    /**
     * End timing this operation.
     */
    public static void endTiming() {
        end = System.nanoTime();
    }
    
    /**
     * Gets the difference between the start and end.
     * 
     * @return - the total milliseconds spent in the operation.
     */
    public static long milliseconds() {
        // Integer division truncates, so 1,999,999 ns reports 1 ms. If endTiming ran before the
        // latest startTiming, the result is negative.
        return (end - start) / 1000000;
    }
    
    /**
     * Start timing this specific operation. It is up to the developer to make sure they 
     * know what the operation is starting to till it is ended.
     * 
     * @param key - the operation that is being timed.
     */
    public static void startTiming(String key) {
        if (key != null){
            // Starting an existing key again overwrites its start. Keys are never removed.
            keyToStart.put(key, System.nanoTime());
        }
    }
    
    /**
     * End timing this specific operation. It is up to the developer to make sure they 
     * know what the operation is ending from the start of the operation.
     * 
     * @param key - the operation that is being timed.
     */
    public static void endTiming(String key) {
        if (key != null){
            keyToEnd.put(key, System.nanoTime());
        }
    }
    
    /**
     * Gets the timed value for the specific operation.
     * 
     * @param key - the operation that you would like to know how long it took to complete
     * @return the total length of time over the operation.
     */
    public static long milliseconds(String key) {
        if (key != null){
            Long startTime = keyToStart.get(key);
            Long endTime = keyToEnd.get(key);
            if (startTime != null && endTime != null){
                return (endTime - startTime) / 1000000;
            }
        }
        // Returns -1 when the key is null or either timestamp is missing.
        return -1;
    }
}
