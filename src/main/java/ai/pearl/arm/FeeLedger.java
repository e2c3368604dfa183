/*
 * Keeps credit in integer units: each user tile adds a rate-dependent share of one developer
 * tile's cost. Each developer tile then debits the full cost, but only as far as whole tiles of
 * credit allow. Credit stops at a cap fixed at construction while the tile counters keep counting,
 * and both recording methods require the pool flag. Import rejects records whose balance no run of
 * user tiles could produce.
 */
package ai.pearl.arm;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Tile-exact pay-as-you-go settlement.  A user tile credits the configured
 * share of one developer tile; one developer tile later debits the full
 * developer cost.  Unused credit is capped at the catch-up limit.
 */
public final class FeeLedger {
    /**
     * Divisible by both 49 and 24. At 200 bps a user tile adds 9,600 units, so 49 user tiles fund
     * one developer tile (1 in 50, or 2%). At 400 bps it adds 19,600, so 24 user tiles fund one (1
     * in 25, or 4%).
     */
    public static final long UNITS_PER_DEV_TILE = 470_400L;
    private final long maxCredit;
    private int rateBps;
    private long credit;
    private long userTiles;
    private long developerTiles;
    /**
     * Not exported, so every newly built or imported ledger starts with the pool unavailable.
     */
    private boolean userPoolAvailable;

    public FeeLedger(int initialRateBps, long catchUpTiles) {
        validateRate(initialRateBps);
        if (catchUpTiles < 1) throw new IllegalArgumentException("Positive catch-up cap required");
        maxCredit = Math.multiplyExact(catchUpTiles, UNITS_PER_DEV_TILE);
        rateBps = initialRateBps;
    }

    private static void validateRate(int value) {
        if (value != 200 && value != 400) throw new IllegalArgumentException("Fee must be 200 or 400 basis points");
    }

    public void setRateBps(int value) {
        validateRate(value);
        rateBps = value;
    }

    public void setUserPoolAvailable(boolean available) {
        userPoolAvailable = available;
    }

    public int rateBps() { return rateBps; }
    public long creditUnits() { return credit; }
    public long userTiles() { return userTiles; }
    public long developerTiles() { return developerTiles; }
    public long developerAllowance() {
        return userPoolAvailable ? credit / UNITS_PER_DEV_TILE : 0;
    }

    public void recordUserTiles(long tiles) {
        requireOnline(tiles);
        long nextUserTiles = Math.addExact(userTiles, tiles);
        long userUnits = rateBps == 200 ? UNITS_PER_DEV_TILE / 49 : UNITS_PER_DEV_TILE / 24;
        long capacity = maxCredit - credit;
        // Comparing against capacity / userUnits keeps the product within capacity, so it cannot
        // overflow; otherwise credit fills exactly to the cap. For example, with a 1-tile cap of
        // 470,400 units at 200 bps, 60 tiles exceed 470,400 / 9,600 = 49, so credit becomes
        // 470,400 while userTiles still grows by 60.
        long added = tiles <= capacity / userUnits ? Math.multiplyExact(tiles, userUnits) : capacity;
        // Fields change only after every exact-arithmetic step has passed, so a throw leaves the
        // ledger untouched.
        userTiles = nextUserTiles;
        credit += added;
    }

    public void recordDeveloperTiles(long tiles) {
        requireOnline(tiles);
        // Zero passes and changes nothing. A request for more whole tiles than credit covers is
        // refused, so cost never exceeds credit.
        if (tiles > developerAllowance()) {
            throw new IllegalArgumentException("Developer work exceeds earned allowance");
        }
        long nextDeveloperTiles = Math.addExact(developerTiles, tiles);
        long cost = Math.multiplyExact(tiles, UNITS_PER_DEV_TILE);
        developerTiles = nextDeveloperTiles;
        credit -= cost;
    }

    private void requireOnline(long tiles) {
        if (tiles < 0) throw new IllegalArgumentException("Negative work");
        if (!userPoolAvailable) throw new IllegalStateException("User pool unavailable");
    }

    public String exportState() {
        String body = "1|" + rateBps + '|' + maxCredit + '|' + credit + '|' + userTiles + '|' + developerTiles;
        return body + '|' + checksum(body);
    }

    public static FeeLedger importState(String text) {
        if (text == null || text.length() > 256) throw new IllegalArgumentException("Invalid state size");
        String[] fields = text.split("\\|", -1);
        if (fields.length != 7 || !"1".equals(fields[0])) throw new IllegalArgumentException("Invalid state version/fields");
        String body = text.substring(0, text.lastIndexOf('|'));
        if (!checksum(body).equals(fields[6])) throw new IllegalArgumentException("State checksum mismatch");
        try {
            for (int i = 1; i < 6; i++) if (!fields[i].matches("0|[1-9][0-9]*")) {
                throw new IllegalArgumentException("Invalid integer");
            }
            int rate = Integer.parseInt(fields[1]);
            long max = Long.parseLong(fields[2]);
            long creditUnits = Long.parseLong(fields[3]);
            long user = Long.parseLong(fields[4]);
            long developer = Long.parseLong(fields[5]);
            // Requiring a whole number of developer tiles lets the constructor below rebuild
            // exactly the same cap.
            if (max <= 0 || max % UNITS_PER_DEV_TILE != 0 || creditUnits > max) {
                throw new IllegalArgumentException("Invalid credit bounds");
            }
            // Developer tiles at full cost plus remaining credit must not exceed what the user
            // tiles could earn at the 400 bps rate. BigInteger keeps these products from
            // overflowing.
            BigInteger maxUserCredit = BigInteger.valueOf(user).multiply(BigInteger.valueOf(UNITS_PER_DEV_TILE / 24));
            BigInteger accounted = BigInteger.valueOf(developer).multiply(BigInteger.valueOf(UNITS_PER_DEV_TILE))
                    .add(BigInteger.valueOf(creditUnits));
            if (accounted.compareTo(maxUserCredit) > 0) throw new IllegalArgumentException("Impossible work balance");
            FeeLedger result = new FeeLedger(rate, max / UNITS_PER_DEV_TILE);
            result.credit = creditUnits;
            result.userTiles = user;
            result.developerTiles = developer;
            return result;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid integer range", e);
        }
    }

    private static String checksum(String value) {
        CRC32 crc = new CRC32();
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        crc.update(bytes, 0, bytes.length);
        return Long.toHexString(crc.getValue());
    }
}
