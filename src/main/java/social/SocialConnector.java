package social;

/**
 * A linked social account whose token the API can take. getType names the connector class, which
 * ApiEndpoints.connectSocial uses to pick the service.
 */
public interface SocialConnector {

    String getType();

    String[] getAccessToken();
}
