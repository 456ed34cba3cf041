/*
 * Loads a gzip-compressed CSV of "start,end" address pairs from the classpath once, on first use
 * through the holder idiom, into two lists of disjoint ranges sorted by start: one list for 4-byte
 * addresses and one for 16-byte addresses. contains picks the list by address length and
 * binary-searches it. Any problem with the resource makes load throw IllegalStateException:
 * missing, unreadable, malformed, unsorted, overlapping, or lacking either address family. Because
 * load runs in a static initializer, the JVM wraps that exception in ExceptionInInitializerError
 * on the first instance() call, and later calls fail with NoClassDefFoundError.
 */
package io.github.bravoto.norussianallowed.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Sorted IPv4/IPv6 range table loaded from a bundled gzip resource.
 */
final class RussianIpDatabase {
    /**
     * Resolved relative to this class's package by Class.getResourceAsStream.
     */
    static final String RESOURCE = "dbip-ru-ranges-2026-07.csv.gz";

    /**
     * Sorted by start and pairwise disjoint, as enforced in load; contains relies on this.
     */
    private final List<Range> ipv4;
    private final List<Range> ipv6;

    private RussianIpDatabase(List<Range> ipv4, List<Range> ipv6) {
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
    }

    static RussianIpDatabase instance() {
        return Holder.INSTANCE;
    }

    boolean contains(InetAddress address) {
        byte[] value = address.getAddress();
        List<Range> ranges = value.length == 4 ? ipv4 : ipv6;
        int low = 0;
        int high = ranges.size() - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high exceeds
            // Integer.MAX_VALUE.
            int middle = (low + high) >>> 1;
            Range range = ranges.get(middle);
            int startComparison = compareUnsigned(value, range.start);
            if (startComparison < 0) {
                high = middle - 1;
            } else if (compareUnsigned(value, range.end) <= 0) {
                return true;
            } else {
                low = middle + 1;
            }
        }
        return false;
    }

    int rangeCount() {
        return ipv4.size() + ipv6.size();
    }

    private static RussianIpDatabase load() {
        List<Range> ipv4Ranges = new ArrayList<>();
        List<Range> ipv6Ranges = new ArrayList<>();
        // Returns null when the resource is absent, which is checked explicitly because the
        // try-with-resources below cannot open a null stream.
        InputStream resource = RussianIpDatabase.class.getResourceAsStream(RESOURCE);
        if (resource == null) {
            throw new IllegalStateException("The bundled Russian IP database is missing");
        }
        try (InputStream input = resource;
                GZIPInputStream gzip = new GZIPInputStream(input);
                BufferedReader reader = new BufferedReader(new InputStreamReader(gzip,
                        StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with '#' are skipped.
                if (line.isEmpty() || line.charAt(0) == '#') {
                    continue;
                }
                int separator = line.indexOf(',');
                // Rejects lines with no comma (-1), a leading comma (0) or a trailing comma, so
                // both halves are non-empty.
                if (separator <= 0 || separator == line.length() - 1) {
                    throw new IllegalStateException("The bundled Russian IP database is malformed");
                }
                byte[] start = parseAddress(line.substring(0, separator));
                byte[] end = parseAddress(line.substring(separator + 1));
                // Both ends must belong to the same address family, and start must not exceed end.
                if (start.length != end.length || compareUnsigned(start, end) > 0) {
                    throw new IllegalStateException("The bundled Russian IP database contains an invalid range");
                }
                List<Range> target = start.length == 4 ? ipv4Ranges : ipv6Ranges;
                // Each range must begin strictly after the previous range of its family ends.
                // Adjacent ranges such as one ending at x.x.0.255 followed by one starting at
                // x.x.1.0 pass, but any overlap throws.
                if (!target.isEmpty()
                        && compareUnsigned(target.get(target.size() - 1).end, start) >= 0) {
                    throw new IllegalStateException("The bundled Russian IP database is not sorted");
                }
                target.add(new Range(start, end));
            }
        } catch (IOException exception) {
            throw new IllegalStateException("The bundled Russian IP database could not be read",
                    exception);
        }
        // An empty family is treated as a broken resource, not as "no ranges".
        if (ipv4Ranges.isEmpty() || ipv6Ranges.isEmpty()) {
            throw new IllegalStateException("The bundled Russian IP database is incomplete");
        }
        return new RussianIpDatabase(java.util.Collections.unmodifiableList(ipv4Ranges),
                java.util.Collections.unmodifiableList(ipv6Ranges));
    }

    private static byte[] parseAddress(String value) {
        try {
            // For a literal IP address, InetAddress.getByName only checks its format and returns 4
            // or 16 bytes.
            return InetAddress.getByName(value).getAddress();
        } catch (UnknownHostException exception) {
            throw new IllegalStateException("The bundled Russian IP database contains an invalid address",
                    exception);
        }
    }

    /**
     * A shorter array orders first, so 4-byte and 16-byte values are never compared byte by byte.
     * Bytes are masked to 0–255 so that 200 (the signed byte -56) orders above 100.
     */
    private static int compareUnsigned(byte[] left, byte[] right) {
        if (left.length != right.length) {
            return Integer.compare(left.length, right.length);
        }
        for (int index = 0; index < left.length; index++) {
            int comparison = Integer.compare(left[index] & 0xff, right[index] & 0xff);
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    /**
     * Both bounds are inclusive.
     */
    private static final class Range {
        private final byte[] start;
        private final byte[] end;

        private Range(byte[] start, byte[] end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * The JVM runs this static initializer once, thread-safely, on the first instance() call.
     */
    private static final class Holder {
        private static final RussianIpDatabase INSTANCE = load();
    }
}
