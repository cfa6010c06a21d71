package com.norrilin;

/**
 * Gen2 protocol types of the module readers. The enums travel to the module as their ordinals,
 * so their order is the module's.
 */
public class Gen2 {
    /**
     * Gen2 session 0-3.
     */
    public enum SessionE {
        Session0, Session1, Session2, Session3
    }
}
