/*
 * Keeps a per-user count of open tunnels from Guacamole's tunnel connect and close events, so
 * hasTunnel can tell whether a user still has any tunnel open. Counting and lookups share the
 * class lock, and a user stays in the map only while the count is positive.
 */
package de.drasaren.bwlp_guac;

import java.util.HashMap;
import java.util.Map;

import org.apache.guacamole.net.event.TunnelCloseEvent;
import org.apache.guacamole.net.event.TunnelConnectEvent;
import org.apache.guacamole.net.event.UserEvent;
import org.apache.guacamole.net.event.listener.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the open tunnels of each user.
 */
public class TunnelListener implements Listener {

    private static final Logger LOGGER = LoggerFactory.getLogger(TunnelListener.class);

    private static final Map<String, Integer> TUNNELS = new HashMap<>();

    @Override
    public void handleEvent(Object event) {
        int change = 0;
        // Any other event leaves change at 0 and is ignored.
        if (event instanceof TunnelConnectEvent) {
            change = 1;
        } else if (event instanceof TunnelCloseEvent) {
            change = -1;
        }
        if (change != 0) {
            String user = Util.getUsername(((UserEvent) event).getAuthenticatedUser());
            // Events without an authenticated user are not counted.
            if (user != null) {
                count(user, change);
            }
        }
    }

    private static synchronized void count(String user, int change) {
        // Example: two connects give 2 and one close gives 1. A close with no entry gives -1,
        // which is logged and then removed, so no count is ever stored at zero or below.
        int open = TUNNELS.getOrDefault(user, 0) + change;
        LOGGER.info("User " + user + " has " + open + " open tunnel(s)");
        if (open > 0) {
            TUNNELS.put(user, open);
        } else {
            TUNNELS.remove(user);
        }
    }

    public static synchronized boolean hasTunnel(String user) {
        return TUNNELS.containsKey(user);
    }
}
