package com.dalrotix.nemonicsdk.constants;

/**
 * A result code (0 on success) with the text that came with it.
 */
public class NResultString {
    private final int result;
    private final String value;

    public NResultString(int result, String value) {
        this.result = result;
        this.value = value;
    }

    public int getResult() {
        return result;
    }

    public String getValue() {
        return value;
    }
}
