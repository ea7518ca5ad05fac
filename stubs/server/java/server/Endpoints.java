package server;

/** Registers each area's endpoints; one line an area. */
class Endpoints {

    static void register(StubServer server) {
        // session
        // verification
        // home
        // offers
        OffersApi.register(server);
        // wallet
        // bank
        // competitions
        // profile
        // survey
    }
}
