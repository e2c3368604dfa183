/*
 * Parses a user-supplied pool address into a canonical host and port, accepting only host:port or
 * [IPv6]:port. parse sends names to hostname, which passes digit-and-dot hosts on to ipv4, and
 * bracketed hosts to ipv6, whose words helper also accepts a trailing dotted IPv4 part; decimal
 * parses ports and octets with an overflow check. Hosts are normalized to lowercase names, octets
 * without leading zeros and compressed lowercase IPv6, so toString yields one canonical form,
 * which isDefault compares and from which feeRateBps reads the host.
 */
package ai.pearl.arm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Validated and normalized pool host and port. */
public final class PoolEndpoint {
    /**
     * Compared against the canonical toString, so it must itself be written in canonical form to
     * ever match.
     */
    public static final String DEFAULT = "poolmouillay.com:3361";

    private final String host;
    private final int port;
    private final boolean ipv6;

    private PoolEndpoint(String host, int port, boolean ipv6) {
        this.host = host;
        this.port = port;
        this.ipv6 = ipv6;
    }

    public static PoolEndpoint parse(String candidate) {
        // Null, empty or overlong input is rejected before any character is examined.
        if (candidate == null || candidate.isEmpty() || candidate.length() > 320) throw invalid();
        for (int i = 0; i < candidate.length(); i++) {
            char value = candidate.charAt(i);
            // Spaces, control characters, DEL and all non-ASCII characters are refused, so later
            // checks see only printable ASCII.
            if (value <= 0x20 || value >= 0x7f) throw invalid();
        }

        String host;
        String portText;
        boolean ipv6 = candidate.charAt(0) == '[';
        if (ipv6) {
            int close = candidate.indexOf(']');
            // The bracket pair must enclose at least one character and be followed by ':'; an
            // empty port after the colon is rejected later by decimal.
            if (close < 2 || close + 1 >= candidate.length() || candidate.charAt(close + 1) != ':')
                throw invalid();
            host = ipv6(candidate.substring(1, close));
            portText = candidate.substring(close + 2);
        } else {
            int colon = candidate.indexOf(':');
            // Exactly one colon, not at the start, is allowed, so unbracketed IPv6 and ":port" are
            // rejected.
            if (colon <= 0 || colon != candidate.lastIndexOf(':')) throw invalid();
            host = hostname(candidate.substring(0, colon));
            portText = candidate.substring(colon + 1);
        }
        int port = decimal(portText, 65_535);
        // Port 0 passes decimal's range check but is excluded here, leaving 1 to 65535.
        if (port == 0) throw invalid();
        return new PoolEndpoint(host, port, ipv6);
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
    /**
     * Because both sides are canonical, the default host spelled in uppercase or with a trailing
     * dot, or its port written with leading zeros, still counts as the default.
     */
    public boolean isDefault() { return DEFAULT.equals(toString()); }
    public boolean isMouillay() { return "poolmouillay.com".equals(host); }
    /** Fee rate in basis points: 200 on poolmouillay.com, 400 elsewhere. */
    public int feeRateBps() { return isMouillay() ? 200 : 400; }

    @Override
    public String toString() {
        // Brackets are restored around IPv6 hosts so the output parses back to the same endpoint.
        return (ipv6 ? "[" + host + "]" : host) + ":" + port;
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid pool: use host:port or [IPv6]:port (1-65535).");
    }

    private static int decimal(String text, int maximum) {
        if (text.isEmpty()) throw invalid();
        int result = 0;
        for (int i = 0; i < text.length(); i++) {
            char value = text.charAt(i);
            // A digit is accepted only while result*10+digit stays within maximum: for maximum 255
            // and result 25, digit 6 gives (255-6)/10 = 24 < 25 and is rejected, while digit 5
            // gives 25, not above 25, so 255 passes.
            if (value < '0' || value > '9' || result > (maximum - (value - '0')) / 10)
                throw invalid();
            result = result * 10 + value - '0';
        }
        return result;
    }

    private static String ipv4(String text) {
        // Limit -1 keeps empty trailing parts, so "1.2.3." gives four groups with an empty last
        // one that decimal rejects.
        String[] groups = text.split("\\.", -1);
        if (groups.length != 4) throw invalid();
        StringBuilder normalized = new StringBuilder();
        for (String group : groups) {
            // Multi-digit octets with a leading zero such as "010" are refused, while a lone "0"
            // is allowed.
            if (group.length() > 1 && group.charAt(0) == '0') throw invalid();
            if (normalized.length() != 0) normalized.append('.');
            normalized.append(decimal(group, 255));
        }
        return normalized.toString();
    }

    private static String hostname(String text) {
        String host = text.toLowerCase(Locale.ROOT);
        // One trailing dot is dropped before the length and label checks.
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        if (host.isEmpty() || host.length() > 253) throw invalid();
        // Hosts made only of digits and dots must be a full dotted quad, so "1.2.3" fails instead
        // of passing as a name.
        if (host.matches("[0-9.]+")) return ipv4(host);
        for (String label : host.split("\\.", -1)) {
            // Labels must be 1 to 63 characters without a leading or trailing hyphen; the
            // empty-label check catches "a..b" and a leading dot.
            if (label.isEmpty() || label.length() > 63 || label.charAt(0) == '-'
                    || label.endsWith("-")) throw invalid();
            for (int i = 0; i < label.length(); i++) {
                char value = label.charAt(i);
                if ((value < 'a' || value > 'z') && (value < '0' || value > '9')
                        && value != '-') throw invalid();
            }
        }
        return host;
    }

    private static String ipv6(String text) {
        int gap = text.indexOf("::");
        // At most one "::" may appear.
        if (gap >= 0 && text.indexOf("::", gap + 2) >= 0) throw invalid();
        List<Integer> before = words(gap < 0 ? text : text.substring(0, gap));
        List<Integer> after = gap < 0
            ? new ArrayList<Integer>() : words(text.substring(gap + 2));
        // A dotted IPv4 part may only follow the "::", or end the address when there is no gap.
        if (gap >= 0 && text.substring(0, gap).indexOf('.') >= 0) throw invalid();
        int missing = 8 - before.size() - after.size();
        // Without "::" exactly eight words are needed; with it, the gap must stand for at least
        // one zero word, as in "1::2" where before [1] and after [2] leave missing = 6.
        if ((gap < 0 && missing != 0) || (gap >= 0 && missing < 1)) throw invalid();

        int[] fixed = new int[8];
        int offset = 0;
        for (int value : before) fixed[offset++] = value;
        // The skipped positions keep the array's default zeros.
        offset += missing;
        for (int value : after) fixed[offset++] = value;

        // Find the longest run of at least two zero groups for "::" compression.
        int zeroStart = -1, zeroLength = 0;
        for (int i = 0; i < fixed.length; ) {
            if (fixed[i] != 0) { i++; continue; }
            int start = i;
            while (i < fixed.length && fixed[i] == 0) i++;
            // Only runs of two or more qualify, and strict comparison keeps the first of equal
            // runs: in 1:0:0:2:0:0:0:3 the run of three at index 4 wins, giving "1:0:0:2::3".
            if (i - start > zeroLength && i - start >= 2) {
                zeroStart = start;
                zeroLength = i - start;
            }
        }
        StringBuilder canonical = new StringBuilder();
        for (int i = 0; i < fixed.length; ) {
            if (i == zeroStart) {
                canonical.append("::");
                i += zeroLength;
                continue;
            }
            // No separator is added right after "::", which would otherwise produce ":::".
            if (canonical.length() > 0 && canonical.charAt(canonical.length() - 1) != ':')
                canonical.append(':');
            // Integer.toHexString yields lowercase digits without leading zeros.
            canonical.append(Integer.toHexString(fixed[i++]));
        }
        return canonical.toString();
    }

    private static List<Integer> words(String text) {
        List<Integer> values = new ArrayList<>();
        if (text.isEmpty()) return values;
        String[] groups = text.split(":", -1);
        for (int i = 0; i < groups.length; i++) {
            String group = groups[i];
            if (group.indexOf('.') >= 0) {
                if (i != groups.length - 1) throw invalid();
                String[] bytes = ipv4(group).split("\\.");
                values.add(Integer.parseInt(bytes[0]) * 256 + Integer.parseInt(bytes[1]));
                values.add(Integer.parseInt(bytes[2]) * 256 + Integer.parseInt(bytes[3]));
                continue;
            }
            if (group.isEmpty() || group.length() > 4 || !group.matches("[0-9a-fA-F]+"))
                throw invalid();
            values.add(Integer.parseInt(group, 16));
        }
        // This caps a single segment at eight words; the combined total across "::" is checked by
        // the caller.
        if (values.size() > 8) throw invalid();
        return values;
    }
}
