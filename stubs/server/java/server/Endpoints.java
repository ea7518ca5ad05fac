package server;

/** Registers each area's endpoints; one line an area. */
class Endpoints {

    static void register(StubServer server) {
        // session
        SessionApi.register(server);
        // verification
        VerificationApi.register(server);
        // home
        HomeApi.register(server);
        // offers
        OffersApi.register(server);
        // wallet
        WalletApi.register(server);
        // bank
        BankApi.register(server);
        // competitions
        CompetitionsApi.register(server);
        // profile
        ProfileApi.register(server);
        // survey
        SurveyApi.register(server);
    }
}
