/*
 * Presents one claimed client as a Guacamole connection under the ROOT group, and asks the client
 * for its configuration each time one is needed. A user context can be attached; invalidate marks
 * the connection invalid and clears that context's connections. The connection check and remote
 * login are passed straight to the client.
 */
package de.drasaren.bwlp_guac;

import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.net.auth.simple.SimpleConnection;
import org.apache.guacamole.protocol.GuacamoleConfiguration;

/**
 * The connection to one claimed client, as handed to Guacamole.
 */
public class WrappedConnection extends SimpleConnection {

    private final AvailableClient client;
    private BwlpUserContext context;
    private boolean valid = true;

    public WrappedConnection(String identifier, AvailableClient client) {
        // The given identifier serves as both the connection's identifier and its name.
        super(identifier, identifier, client.toGuacConfig());
        this.client = client;
        setParentIdentifier("ROOT");
    }

    @Override
    protected GuacamoleConfiguration getFullConfiguration() {
        // Asking the client each time gives the configuration as of this call rather than the one
        // captured at construction.
        return client.toGuacConfig();
    }

    public synchronized void setContext(BwlpUserContext context) {
        this.context = context;
    }

    /**
     * Shares the object's lock with setContext, so it clears whichever context was set last.
     */
    public synchronized void invalidate() {
        valid = false;
        if (context != null) {
            context.clearConnections();
        }
    }

    public synchronized boolean isValid() {
        return valid;
    }

    public boolean checkConnection(int retries) {
        return client.checkConnection(retries);
    }

    public void remoteLogin(Credentials credentials, String resolution) {
        client.remoteLogin(credentials, resolution);
    }
}
