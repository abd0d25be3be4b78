/*
 * Part of the stand-in platform server (see StandInServer).
 */
package standin;

final class UpdateEndpoints {
    private UpdateEndpoints() {
    }

    static void register(StandInServer server) {
    }
}
