// Stand-in for the Cielo LIO Order Manager SDK: the app's client id and access token.
package cielo.orders.domain;

public class Credentials {
    private final String clientId;
    private final String accessToken;

    public Credentials(String clientId, String accessToken) {
        this.clientId = clientId;
        this.accessToken = accessToken;
    }
}
