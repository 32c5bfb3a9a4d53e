package stub.server;

/** Test support, in the tests alone: the server stand-in starts unpaid; a test pays for its app here. */
public final class Payment {

    private Payment() {
    }

    public static void setPaid(StubServer server, boolean paid) {
        synchronized (server.state) {
            server.state.paid = paid;
        }
    }
}
