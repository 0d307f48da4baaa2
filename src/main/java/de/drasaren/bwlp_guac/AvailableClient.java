/*
 * Tracks one remote machine that can be lent to a Guacamole user over VNC, holding the latest
 * reported state, VNC port and password, and who has claimed it. Periodic reports come in through
 * update(). A user takes the machine with claim() and then obtains a WrappedConnection through
 * getConnection(), whose settings come from toGuacConfig(). checkConnection() probes the VNC login
 * and drops a password that fails, which makes claim() refuse the client until a new password is
 * reported. isTimeout() lets the caller expire clients that are no longer reported, and
 * remoteLogin() pushes the user's credentials to the machine.
 */
package de.drasaren.bwlp_guac;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.protocol.GuacamoleConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvailableClient implements Cloneable {

    private static final Logger LOGGER = LoggerFactory.getLogger(AvailableClient.class);
    private static final AtomicLong CON_ID = new AtomicLong();

    private final String clientip;
    private int vncport;
    private String password;
    private int locationid;

    private JsonClient.State state;

    private String inUseBy;
    private WrappedConnection connection;

    /**
     * Zero means no timeout window is running; update() resets it to zero on each report, and the
     * next isTimeout() call starts a fresh window.
     */
    private long deadline;
    /**
     * Until this time a claimed client is kept even if reports say it is not occupied and the user
     * has no tunnel; claim() sets it to one minute after the claim.
     */
    private long idleClaimTimeout;

    /**
     * Time of the last finished VNC probe, used as a 750 ms cache; zero forces the next
     * checkConnection() to probe again.
     */
    private long lastConnectionCheck;
    private boolean connectionOk;
    /**
     * Separate lock, so a slow VNC probe that may sleep between retries does not hold the monitor
     * used by update(), claim() and the other synchronized methods.
     */
    private final Object connCheckLock = new Object();

    public AvailableClient(JsonClient source) {
        clientip = source.clientip;
        update(source);
    }

    /**
     * Used only by clone(); every field except address and port keeps its default.
     */
    private AvailableClient(String clientip, int port) {
        this.clientip = clientip;
        vncport = port;
    }

    public synchronized void update(JsonClient source) {
        // Frees a stale claim: the machine does not report itself occupied, the user holds no
        // tunnel, and the one-minute grace period since claim() has passed.
        if (inUseBy != null
                && source.state != JsonClient.State.OCCUPIED
                && !TunnelListener.hasTunnel(inUseBy)
                && System.currentTimeMillis() > idleClaimTimeout) {
            LOGGER.info("Client " + this + " is available again (free client blocked by a user)");
            inUseBy = null;
            if (connection != null) {
                connection.invalidate();
            }
        }
        // A first or changed password drops a claim unless the machine still reports itself
        // occupied, and it discards the cached probe result.
        if (password == null || !password.equals(source.password)) {
            if (source.state != JsonClient.State.OCCUPIED && inUseBy != null) {
                LOGGER.info("Client " + this + " is available again");
                inUseBy = null;
                if (connection != null) {
                    connection.invalidate();
                }
            }
            lastConnectionCheck = 0;
            password = source.password;
        }
        // While a claim is held, an IDLE report must not undo the OCCUPIED state set by claim();
        // any other reported state is taken over.
        if (inUseBy == null || source.state != JsonClient.State.IDLE) {
            state = source.state;
        }
        locationid = source.locationid;
        // Each report restarts the vanish timeout used by isTimeout().
        deadline = 0;
        vncport = source.vncport;
        // Out-of-range ports fall back to 5900, for example a reported 0 or 70000.
        if (vncport <= 0 || vncport >= 65536) {
            vncport = 5900;
        }
    }

    /**
     * Succeeds only for a free, IDLE client whose password is known; a failed checkConnection()
     * sets the password to null and so blocks claims until the next update() supplies one.
     */
    public synchronized boolean claim(String user) {
        if (inUseBy != null
                || password == null
                || state != JsonClient.State.IDLE
                || user == null) {
            return false;
        }
        inUseBy = user;
        state = JsonClient.State.OCCUPIED;
        idleClaimTimeout = System.currentTimeMillis() + 60000;
        return true;
    }

    public synchronized boolean isInUseBy(String user) {
        return inUseBy != null && inUseBy.equals(user);
    }

    /**
     * Returns null unless expectedOwner holds the claim; a missing or invalid connection is
     * replaced, otherwise the same object is handed out again.
     */
    public synchronized WrappedConnection getConnection(String expectedOwner) {
        if (isInUseBy(expectedOwner)) {
            if (connection == null || !connection.isValid()) {
                connection = new WrappedConnection(clientip + '/' + CON_ID.incrementAndGet(), this);
            }
            return connection;
        }
        return null;
    }

    public synchronized void releaseConnection(String expectedOwner) {
        // Only the claiming user can release; the connection is invalidated so it cannot be handed
        // out after the claim ends.
        if (isInUseBy(expectedOwner)) {
            if (connection != null) {
                connection.invalidate();
            }
            LOGGER.info("Prematurely releasing client " + this);
            inUseBy = null;
        } else {
            LOGGER.info("Could not release client " + this + ". Already in use by " + inUseBy);
        }
    }

    public boolean isTimeout(long now) {
        // The first call after a report only arms the timer: with now = 0 the deadline becomes
        // 120000 and false is returned.
        if (deadline == 0) {
            deadline = now + 120000;
            return false;
        }

        long remaining = deadline - now;
        // In the last two minutes, a client still claimed by a user with an open tunnel gets ten
        // more minutes; for example at now = 50000 the deadline moves to 650000.
        if (remaining < 120000) {
            synchronized (this) {
                if (inUseBy != null && TunnelListener.hasTunnel(inUseBy)) {
                    deadline = now + 600000;
                    LOGGER.info("Extending deadline of vanished client, because it's in use: " + this);
                }
            }
        }
        return now > deadline;
    }

    @Override
    public String toString() {
        return clientip + '/' + state + '/' + inUseBy;
    }

    public JsonClient.State getState() {
        return state;
    }

    public int getLocationid() {
        return locationid;
    }

    public GuacamoleConfiguration toGuacConfig() {
        GuacamoleConfiguration cfg = new GuacamoleConfiguration();
        cfg.setProtocol("vnc");
        cfg.setParameter("hostname", clientip);
        cfg.setParameter("port", Integer.toString(vncport));
        // The password may be null here if the last probe failed.
        cfg.setParameter("password", password);
        return cfg;
    }

    /**
     * Checks whether a VNC login with the current password succeeds,
     * retrying on connection errors. Results are cached for a short time.
     * On failure the stored password is discarded.
     *
     * @return true if the VNC login succeeded
     */
    public boolean checkConnection(int retries) {
        long now = System.currentTimeMillis();
        synchronized (connCheckLock) {
            // The clock moved backwards, so the cached timestamp cannot be trusted.
            if (now < lastConnectionCheck) {
                lastConnectionCheck = 0;
            }
            if (now - lastConnectionCheck < 750) {
                return connectionOk;
            }
            // Snapshot of the password, so the failure path below clears it only if update() has
            // not stored a different one meanwhile.
            final String checked = password;
            while (true) {
                String version = null;
                try (VncConnection vnc = new VncConnection(clientip, vncport)) {
                    version = vnc.handshake();
                    // A host that does not speak RFB or a refused login goes straight to the
                    // failure path without retrying; only I/O errors are retried.
                    if (version == null) {
                        LOGGER.info("Host " + clientip + " doesn't speak RFB protocol");
                    } else {
                        LOGGER.debug("VNC Version for " + clientip + " is " + version);
                        if (vnc.tryLogin(checked)) {
                            LOGGER.info("Connection to " + this + " is OK");
                            lastConnectionCheck = System.currentTimeMillis();
                            connectionOk = true;
                            return true;
                        }
                    }
                } catch (IOException e) {
                    LOGGER.info("Connection error VNC (" + version + ") @ " + this);
                    // keep trying
                    if (retries-- > 0) {
                        try {
                            Thread.sleep(1000);
                            continue;
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                // Failures are also cached for 750 ms.
                lastConnectionCheck = System.currentTimeMillis();
                synchronized (this) {
                    if (password == checked) {
                        password = null; // invalid, unless update() stored a new one meanwhile
                    }
                }
                connectionOk = false;
                return false;
            }
        }
    }

    /**
     * Sends the user's credentials and requested resolution to port 7551 on the client; no reply
     * is read, and failures are only logged.
     */
    public void remoteLogin(final Credentials credentials, final String resolution) {
        String username = null;
        String password = null;
        if (credentials != null) {
            username = credentials.getUsername();
            password = credentials.getPassword();
        }
        // A missing name or password becomes an empty string, so the message always has three
        // fields.
        if (username == null) {
            username = "";
        } else {
            LOGGER.info("Logging in user " + username + " on client " + this);
        }
        if (password == null) {
            password = "";
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(clientip, 7551), 1100);
            socket.setSoTimeout(1000);
            OutputStream output = new BufferedOutputStream(socket.getOutputStream());
            // Two-byte big-endian protocol version, sent here as 0 then 1.
            int version = 1;
            output.write(version >> 8);
            output.write(version & 0xFF);
            // Newline-separated fields; line breaks are stripped from the resolution so it cannot
            // add fields, and a null resolution becomes the text null.
            String data = username + '\n' + password + '\n' + String.valueOf(resolution).replaceAll("[\r\n]", "");
            byte[] enc = Base64.getEncoder().encode(data.getBytes(StandardCharsets.UTF_8));
            output.write(enc);
            output.flush();
        } catch (IOException e) {
            LOGGER.warn("Login failed. User: " + username + " Client: " + this, e);
        }
    }

    /**
     * The copy keeps address, port, state, claimant and password, but has no connection, location,
     * deadline or cached probe result.
     */
    @Override
    public AvailableClient clone() {
        // only copy essential (non-volatile) fields
        AvailableClient c = new AvailableClient(clientip, vncport);
        c.state = state;
        c.inUseBy = inUseBy;
        c.password = password;
        return c;
    }
}
