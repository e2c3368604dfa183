/*
 * Maps pool log lines to a connection status and zeroes hash rates outside mining.
 */
package ai.pearl.arm;

final class ConnectionState {
  static double visibleRate(String role, double rate) {
    // NaN fails rate >= 0, so it shows as 0, like negatives and infinities.
    return !role.equals("mining") || !Double.isFinite(rate) || !(rate >= 0)
        ? 0 : rate;
  }
  static String fromLog(String line) {
    if (line.startsWith("Pool disconnected;")
        || line.startsWith("Pool connection failed;")) return "reconnecting";
    if (line.equals("Pool login authorized.")) return "preparing";
    if (line.startsWith("Quantus job received;")) return "mining";
    return "";
  }
}
