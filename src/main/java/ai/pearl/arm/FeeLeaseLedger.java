/*
 * Wraps a FeeLedger so that only one lease is open at a time. reserve claims tiles within the
 * current allowance and returns a fresh id. complete settles that id by debiting only the tiles
 * actually done, and treats an identical repeat of the last settlement as a no-op. Exported state
 * nests the inner ledger's record in Base64 under a CRC32, and import charges any lease left open
 * in full as uncertain work.
 */
package ai.pearl.arm;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.CRC32;

/** User-pool ledger with replay-safe developer reservation and settlement. */
public final class FeeLeaseLedger {
    private FeeLedger ledger;
    /**
     * openId is 0 when no lease is open. uncertainTiles counts developer tiles charged for leases
     * that were open at import, whose real progress is unknown. settledId and settledCompleted
     * remember the last settlement so repeated calls can be checked.
     */
    private long lastId, openId, openTiles, uncertainTiles, settledId, settledCompleted;
    /**
     * Outer copy of the pool flag; debit forces the inner flag on and then restores this value
     * onto the inner ledger.
     */
    private boolean online;

    public FeeLeaseLedger(int rateBps, long catchUpTiles) {
        ledger = new FeeLedger(rateBps, catchUpTiles);
    }

    public void setUserPoolAvailable(boolean available) {
        online = available;
        ledger.setUserPoolAvailable(available);
    }

    public void setRateBps(int rateBps) { ledger.setRateBps(rateBps); }
    public void recordUserTiles(long tiles) { ledger.recordUserTiles(tiles); }
    public long userTiles() { return ledger.userTiles(); }
    public long developerTilesConfirmed() { return ledger.developerTiles() - uncertainTiles; }
    public long developerTilesUncertain() { return uncertainTiles; }
    /**
     * Reads 0 while a lease is open, because that lease's tiles are promised but not yet debited.
     */
    public long allowance() { return openId == 0 ? ledger.developerAllowance() : 0; }
    public long earnedAllowanceTiles() { return openId == 0 ? ledger.creditUnits() / FeeLedger.UNITS_PER_DEV_TILE : 0; }
    public long openLeaseId() { return openId; }
    public long openLeaseTiles() { return openTiles; }

    public long reserve(long tiles) {
        if (!online) throw new IllegalStateException("User pool unavailable");
        if (openId != 0 || tiles <= 0 || tiles > allowance()) {
            throw new IllegalArgumentException("Invalid reservation");
        }
        long id = Math.addExact(lastId, 1L);
        openId = id;
        openTiles = tiles;
        lastId = id;
        return id;
    }
    public void complete(long id, long completedTiles) {
        // A repeat of the last settlement with the same count returns without touching the ledger,
        // so a retried call cannot charge twice.
        if (id != 0 && id == settledId) {
            if (completedTiles != settledCompleted) throw new IllegalArgumentException("Conflicting settlement");
            return;
        }
        // For example, reserve(5) then complete(id, 3) debits 3 tiles; the 2 unused tiles were
        // never deducted and stay as credit.
        if (id == 0 || id != openId || completedTiles < 0 || completedTiles > openTiles) {
            throw new IllegalArgumentException("Unknown lease or invalid work");
        }
        debit(completedTiles);
        settledId = id;
        settledCompleted = completedTiles;
        openId = 0;
        openTiles = 0;
    }

    /**
     * Settlement proceeds even while the pool is offline: the inner flag is forced on for the
     * call, and finally restores the outer flag whether or not recording throws.
     */
    private void debit(long tiles) {
        ledger.setUserPoolAvailable(true);
        try { ledger.recordDeveloperTiles(tiles); }
        finally { ledger.setUserPoolAvailable(online); }
    }

    public String exportState() {
        // Base64 has no '|' in its alphabet, so the inner record's own separators cannot change
        // the nine-field split on import.
        String body = "1|" + Base64.getEncoder().encodeToString(
                ledger.exportState().getBytes(StandardCharsets.US_ASCII)) + "|" + lastId + "|" + openId + "|"
                + openTiles + "|" + uncertainTiles + "|" + settledId + "|" + settledCompleted;
        return body + "|" + crc(body);
    }

    public static FeeLeaseLedger importState(String text) {
        if (text == null || text.length() > 1024) throw new IllegalArgumentException("Invalid state size");
        String[] fields = text.split("\\|", -1);
        if (fields.length != 9 || !"1".equals(fields[0])) throw new IllegalArgumentException("Invalid state version/fields");
        if (!crc(text.substring(0, text.lastIndexOf('|'))).equals(fields[8])) {
            throw new IllegalArgumentException("State checksum mismatch");
        }
        try {
            for (int i = 2; i < 8; i++) if (!fields[i].matches("0|[1-9][0-9]*")) {
                throw new IllegalArgumentException("Invalid integer");
            }
            FeeLeaseLedger result = new FeeLeaseLedger(200, 1);
            result.ledger = FeeLedger.importState(new String(Base64.getDecoder().decode(fields[1]),
                    StandardCharsets.US_ASCII));
            result.lastId = Long.parseLong(fields[2]);
            result.openId = Long.parseLong(fields[3]);
            result.openTiles = Long.parseLong(fields[4]);
            result.uncertainTiles = Long.parseLong(fields[5]);
            result.settledId = Long.parseLong(fields[6]);
            result.settledCompleted = Long.parseLong(fields[7]);
            // An open lease must be the newest issued id, later than the last settlement, with
            // positive tiles; when no lease is open, openTiles must be 0.
            if (result.uncertainTiles > result.ledger.developerTiles()
                    || result.settledId > result.lastId
                    || result.settledCompleted > result.ledger.developerTiles() - result.uncertainTiles
                    || (result.settledId == 0 && result.settledCompleted != 0)
                    || (result.openId == 0 ? result.openTiles != 0 : result.openTiles <= 0
                    || result.openId != result.lastId || result.openId <= result.settledId)) {
                throw new IllegalArgumentException("Invalid lease bounds");
            }
            if (result.openId != 0) {
                // For example, 5 uncertain tiles plus an open 3-tile lease give 8 uncertain and 3
                // more developer tiles. The sum is taken before debit, so an overflow throws
                // before the ledger changes.
                long uncertain = Math.addExact(result.uncertainTiles, result.openTiles);
                result.debit(result.openTiles);
                result.uncertainTiles = uncertain;
                result.openId = 0;
                result.openTiles = 0;
            }
            return result;
        } catch (ArithmeticException | IllegalStateException e) {
            throw new IllegalArgumentException("Invalid ledger balance", e);
        }
    }

    private static String crc(String text) {
        CRC32 crc = new CRC32();
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        crc.update(bytes, 0, bytes.length);
        return Long.toHexString(crc.getValue());
    }
}
