package com.lorritor.api;

/**
 * Thrown when a name or an ID number given to a step is not valid.
 */
public class FormatException extends Exception {
    /**
     * Checked, so every caller that passes a name or number must handle it.
     */
    public FormatException(String message) {
        super(message);
    }
}
