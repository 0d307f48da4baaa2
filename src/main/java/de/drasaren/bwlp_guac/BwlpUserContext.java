/*
 * Per-user Guacamole context that exposes at most one client connection, or an empty directory.
 * One constructor gets a connection from ConnectionManager for the chosen group and sends the
 * user's login to the machine. The other wraps a connection the user already has. Both link the
 * connection back to this context. The user returned by self() is granted exactly the connections
 * in the directory, and hasValidConnection() tells the provider whether this context can be
 * reused.
 */
package de.drasaren.bwlp_guac;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.net.auth.AbstractUserContext;
import org.apache.guacamole.net.auth.AuthenticatedUser;
import org.apache.guacamole.net.auth.AuthenticationProvider;
import org.apache.guacamole.net.auth.Connection;
import org.apache.guacamole.net.auth.Directory;
import org.apache.guacamole.net.auth.User;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.auth.credentials.GuacamoleCredentialsException;
import org.apache.guacamole.net.auth.permission.ObjectPermissionSet;
import org.apache.guacamole.net.auth.simple.SimpleConnection;
import org.apache.guacamole.net.auth.simple.SimpleDirectory;
import org.apache.guacamole.net.auth.simple.SimpleObjectPermissionSet;
import org.apache.guacamole.net.auth.simple.SimpleUser;
import org.apache.guacamole.protocol.GuacamoleConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BwlpUserContext extends AbstractUserContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(BwlpUserContext.class);

    private static final SimpleConnection FAKE = new SimpleConnection("FAKE", "FAKE", new GuacamoleConfiguration());

    static {
        FAKE.setParentIdentifier("ROOT");
    }

    private final AuthenticatedUser authUser;
    private final UserContext originalContext;
    private final int groupid;
    private final String resolution;
    private final String username;

    private Directory<Connection> connectionDirectory;

    public BwlpUserContext(final AuthenticatedUser authenticatedUser, final UserContext context,
            final int groupid, String resolution) throws GuacamoleCredentialsException {
        this.authUser = authenticatedUser;
        this.originalContext = context;
        this.username = Util.getUsername(authenticatedUser);
        this.groupid = groupid;
        this.resolution = resolution;
        addConn();
    }

    public BwlpUserContext(final AuthenticatedUser authenticatedUser, UserContext context,
            WrappedConnection exConn) {
        this.authUser = authenticatedUser;
        this.originalContext = context;
        this.username = Util.getUsername(authenticatedUser);
        // -1 and an empty resolution mark a context built around an existing connection; no remote
        // login is sent on this path.
        this.groupid = -1;
        this.resolution = "";
        this.connectionDirectory = new SimpleDirectory<>(exConn);
        exConn.setContext(this);
    }

    private void addConn() throws GuacamoleCredentialsException {
        // A null result leaves the user with an empty directory instead of failing.
        final WrappedConnection connection = ConnectionManager.getForUser(username, groupid);
        if (connection != null) {
            // The login is sent before the connection is placed in the directory.
            connection.remoteLogin(authUser.getCredentials(), resolution);
            connection.setContext(this);
            connectionDirectory = new SimpleDirectory<>(connection);
        } else {
            connectionDirectory = new SimpleDirectory<>();
        }
    }

    @Override
    public User self() {
        // Permissions are read from the directories at call time, so emptying the connection
        // directory also removes the permission.
        return new SimpleUser(username) {
            @Override
            public ObjectPermissionSet getConnectionGroupPermissions()
                    throws GuacamoleException {
                return new SimpleObjectPermissionSet(getConnectionGroupDirectory().getIdentifiers());
            }

            @Override
            public ObjectPermissionSet getConnectionPermissions()
                    throws GuacamoleException {
                return new SimpleObjectPermissionSet(getConnectionDirectory().getIdentifiers());
            }
        };
    }

    @Override
    public Object getResource() throws GuacamoleException {
        return null;
    }

    @Override
    public AuthenticationProvider getAuthenticationProvider() {
        // Reports the wrapped context's provider, not the one that built this context.
        return originalContext.getAuthenticationProvider();
    }

    @Override
    public Directory<Connection> getConnectionDirectory() throws GuacamoleException {
        return connectionDirectory;
    }

    public void clearConnections() {
        connectionDirectory = new SimpleDirectory<>();
    }

    public boolean hasValidConnection() {
        boolean ok = false;
        try {
            synchronized (this) {
                // Each WrappedConnection is probed with up to three retries; one good connection
                // is enough.
                for (String id : connectionDirectory.getIdentifiers()) {
                    Connection con = connectionDirectory.get(id);
                    if (con instanceof WrappedConnection) {
                        LOGGER.info("Checking connection for " + con.getIdentifier());
                        if (((WrappedConnection) con).checkConnection(3)) {
                            ok = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception counts as failure only if no connection had passed before it.
            LOGGER.warn("hasValidConnection", e);
        }
        // A failed check empties the directory, so the stale connection is no longer offered and
        // the provider builds a new context.
        if (!ok) {
            connectionDirectory = new SimpleDirectory<>();
        }
        return ok;
    }

    public UserContext getOriginalContext() {
        return originalContext;
    }
}
