package com.dalrotix.nemonicsdk.constants;

/**
 * Cartridge types. The code is the suffix of the printer's name after its last underscore:
 * W Y B R P G X N for sticky memos, L1 to L4 for labels, and m1 to m4 for a mini's labels; "?"
 * means no cartridge. The value is the byte the SDK works with; a mini itself reports its
 * labels as LABEL_1 to LABEL_4, which getOriginValue gives.
 */
public enum NCartridgeType {
    NONE(-1, "?"),
    W(0, "W"),
    Y(1, "Y"),
    B(2, "B"),
    R(3, "R"),
    P(4, "P"),
    G(5, "G"),
    X(6, "X"),
    N(7, "N"),
    LABEL_1(8, "L1"),
    LABEL_2(9, "L2"),
    LABEL_3(10, "L3"),
    LABEL_4(11, "L4"),
    M1(12, "m1", 8),
    M2(13, "m2", 9),
    M3(14, "m3", 10),
    M4(15, "m4", 11);

    private final int value;
    private final String code;
    private final int originValue;

    NCartridgeType(int value, String code) {
        this(value, code, value);
    }

    NCartridgeType(int value, String code, int originValue) {
        this.value = value;
        this.code = code;
        this.originValue = originValue;
    }

    /**
     * Unknown values give NONE.
     */
    public static NCartridgeType valueOf(int value) {
        for (NCartridgeType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return NONE;
    }

    /**
     * Maps a name suffix to its type; unknown codes give NONE.
     */
    public static NCartridgeType stringValueOf(String code) {
        for (NCartridgeType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return NONE;
    }

    /**
     * The name suffix for a type; a mini names its labels m1 to m4.
     */
    public static String stringNameOf(NCartridgeType type, boolean mini) {
        if (mini && type.isLabel()) {
            return "m" + type.code.substring(1);
        }
        return type.code;
    }

    public int getValue() {
        return value;
    }

    public int getOriginValue() {
        return originValue;
    }

    public boolean isValid() {
        return this != NONE;
    }

    public boolean isMini() {
        return code.startsWith("m");
    }

    public boolean isLabel() {
        return code.startsWith("L");
    }

    public boolean isSticky() {
        return isValid() && code.length() == 1;
    }
}
