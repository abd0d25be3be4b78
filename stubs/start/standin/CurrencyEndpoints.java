/*
 * Part of the stand-in platform server (see StandInServer).
 */
package standin;

final class CurrencyEndpoints {
    private CurrencyEndpoints() {
    }

    static void register(StandInServer server) {
    }
}
