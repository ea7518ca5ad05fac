/*
 * A later area replaces an earlier route with the same method and name.
 */
package server;

/** Registers each area's endpoints; one line an area. */
class Endpoints {

    static void register(StubServer server) {
        SessionApi.register(server);
        VerificationApi.register(server);
        HomeApi.register(server);
        OffersApi.register(server);
        WalletApi.register(server);
        BankApi.register(server);
        CompetitionsApi.register(server);
        ProfileApi.register(server);
        SurveyApi.register(server);
    }
}
