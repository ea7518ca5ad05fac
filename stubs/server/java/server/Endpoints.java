package server;

/** Registers each area's endpoints; one line an area. */
class Endpoints {

    static void register(StubServer server) {
        // session
        // verification
        // home
        // offers
        // wallet
        // bank
        // competitions
        // profile
        // survey
        SurveyApi.register(server);
    }
}
