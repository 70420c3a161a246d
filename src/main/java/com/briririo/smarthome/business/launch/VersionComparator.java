package com.briririo.smarthome.business.launch;

/**
 * A dotted version number ("1.2.10") that orders by its numbers part by part, a missing part
 * counting as 0, so "1.2.10" is above "1.2.9" and "1.2" equals "1.2.0".
 */
public class VersionComparator implements Comparable<VersionComparator> {

    private final String[] parts;

    public VersionComparator(String version) {
        this.parts = version.trim().split("\\.");
    }

    @Override
    public int compareTo(VersionComparator other) {
        int count = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < count; i++) {
            int diff = Integer.compare(part(i), other.part(i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private int part(int index) {
        return index < parts.length ? Integer.parseInt(parts[index]) : 0;
    }
}
