/*
 * Validates and holds a mining login made of a PEARL address, optionally joined by '+' to a NOCK
 * address, and validates worker names separately. parse splits user input and checks each part,
 * producing an immutable identity whose login() joins the parts again. developerLogin and
 * phaseWorker substitute the fixed developer login and worker for development phases in place of
 * the user's own.
 */
package ai.pearl.arm;

public final class MiningIdentity {
    private static final String BASE58 =
        "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    public static final String DEFAULT_WORKER = "worker";
    public static final String DEVELOPER_WORKER = "devfee";
    public static final String DEVELOPER_PEARL =
        "prl1pt8t3tffncrwlfgp28mfh2kljgk29g480e8fzw49k0q7rc9lwc06s79c60j";
    public static final String DEVELOPER_NOCK =
        "7VH3xXvaFLecVZZaK5kga7hx2LeMRDx6sNckpf5fnAHb5kSQYPJRjKR";

    public final String pearl;
    public final String nock;

    private MiningIdentity(String pearl, String nock) {
        this.pearl = pearl;
        this.nock = nock;
    }

    /**
     * nock is null only when the parsed input had no '+', which makes this a PEARL-only identity.
     */
    public boolean merged() { return nock != null; }
    /**
     * For pearl P and nock N this yields "P+N", and just P without a nock, the same shape that
     * parse accepts.
     */
    public String login() { return pearl + (merged() ? "+" + nock : ""); }

    public static MiningIdentity parse(String candidate) {
        if (candidate == null) throw new IllegalArgumentException("Missing PEARL address.");
        String text = candidate.trim();
        int separator = text.indexOf('+');
        // indexOf and lastIndexOf differ only when the text has two or more '+' signs; with zero
        // or one they agree.
        if (separator != text.lastIndexOf('+')) throw new IllegalArgumentException("Use PEARL or PEARL+NOCK.");
        String pearl = separator < 0 ? text : text.substring(0, separator);
        String nock = separator < 0 ? null : text.substring(separator + 1);
        // The PEARL part must start with prl1, be 24 to 124 characters long and use only lowercase
        // letters and digits, so uppercase input or a ".worker" suffix fails here.
        if (!pearl.startsWith("prl1") || pearl.length() < 24 || pearl.length() > 124
                || !pearl.matches("[a-z0-9]+")) {
            throw new IllegalArgumentException("Invalid PEARL address. Enter the worker separately.");
        }
        if (nock != null) {
            // Input ending in '+' gives an empty nock and is rejected rather than treated as
            // PEARL-only.
            if (nock.isEmpty() || nock.length() > 128) {
                throw new IllegalArgumentException("Missing or oversized NOCK address.");
            }
            for (int i = 0; i < nock.length(); i++) {
                if (BASE58.indexOf(nock.charAt(i)) < 0) {
                    throw new IllegalArgumentException(
                        "Invalid NOCK address. Preserve its case and enter the worker separately.");
                }
            }
        }
        return new MiningIdentity(pearl, nock);
    }

    public static String worker(String candidate) {
        if (candidate == null || candidate.isEmpty() || candidate.length() > 48
                || !candidate.matches("[A-Za-z0-9_.-]+")) {
            throw new IllegalArgumentException(
                "Worker: 1 to 48 letters, digits, dots, hyphens or underscores.");
        }
        // The name is not trimmed, so any surrounding space fails the pattern instead of being
        // removed.
        return candidate;
    }

    public static String developerLogin(boolean merge) {
        return DEVELOPER_PEARL + (merge ? "+" + DEVELOPER_NOCK : "");
    }

    /**
     * Development phases use the fixed developer worker without checking the personal one;
     * otherwise an invalid personal worker throws.
     */
    public static String phaseWorker(String personalWorker, boolean development) {
        return development ? DEVELOPER_WORKER : worker(personalWorker);
    }
}
