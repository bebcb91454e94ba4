package com.lordetor.android.model;

import java.util.UUID;

/**
 * A new record id made on the device, in the server's pattern: a three-digit prefix, a dash and
 * 36 digits.
 */
public class ID {

    private final String id;

    private ID(String id) {
        this.id = id;
    }

    public static ID newID(int prefix) {
        long digits = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000000000000L);
        return new ID(String.format("%03d-%036d", prefix, digits));
    }

    @Override
    public String toString() {
        return id;
    }
}
