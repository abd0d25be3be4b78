/*
 * Part of the stand-in platform server (see StandInServer).
 */
package standin;

final class ConnectEndpoints {
    private ConnectEndpoints() {
    }

    static void register(StandInServer server) {
    }
}
