/*
 * Mirrors the client list fetched from the configured URL into an insertion-ordered map of clients
 * keyed by IP, along with the list of groups, and hands clients out by group. updateList merges
 * clients and swaps the group list under the CLIENTS lock. getForUser and getExistingConnection
 * work on a snapshot copy of the clients. For each candidate, getForUser claims the client, checks
 * its connection and releases it again if the check fails. Group membership is resolved through
 * each group's locationids, and group 0 takes clients whose location is in no group.
 */
package de.drasaren.bwlp_guac;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the list of clients and groups, and hands clients to users.
 */
public class ConnectionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionManager.class);

    /**
     * Properties in the list that have no matching field are ignored instead of failing the read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Besides holding the clients, this map is the lock that guards groups.
     */
    private static final Map<String, AvailableClient> CLIENTS = new LinkedHashMap<>();

    private static List<JsonGroup> groups = Collections.emptyList();

    public static class JsonGroup {

        public int id;
        public String name;
        /**
         * WRITE_ONLY fields are read from the list but never serialized, so JSON written from a
         * JsonGroup carries only id and name.
         */
        @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
        public String password;
        @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
        public int[] locationids = new int[0];
    }

    static class JsonList {

        public List<JsonGroup> groups = Collections.emptyList();
        public List<JsonClient> clients = Collections.emptyList();
    }

    public static void updateList() {
        String url = SlxConfig.clientListUrl();
        JsonList list;
        try {
            list = MAPPER.readValue(new URL(url), JsonList.class);
        } catch (Exception e) {
            // A list that can't be read, or a missing URL, keeps the previous clients and groups.
            LOGGER.warn("Could not read client list from " + url + ", keeping the old one", e);
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (CLIENTS) {
            Set<String> listed = new HashSet<>();
            for (JsonClient source : list.clients) {
                listed.add(source.clientip);
                AvailableClient client = CLIENTS.get(source.clientip);
                if (client == null) {
                    CLIENTS.put(source.clientip, new AvailableClient(source));
                } else {
                    client.update(source);
                }
            }
            // A client missing from the new list is dropped only once isTimeout(now) holds, while
            // listed clients always stay.
            CLIENTS.entrySet().removeIf(e -> !listed.contains(e.getKey()) && e.getValue().isTimeout(now));
            groups = list.groups;
        }
    }

    public static List<JsonGroup> getGroups() {
        synchronized (CLIENTS) {
            // Returns the list itself; updateList swaps the reference instead of changing the
            // list.
            return groups;
        }
    }

    public static JsonGroup getGroup(int id) {
        for (JsonGroup group : getGroups()) {
            if (group.id == id) {
                return group;
            }
        }
        return null;
    }

    /**
     * The first group that contains the client's location decides the answer, and a location in no
     * group matches only group 0. Example: location 5 in group 1 gives true for 1 and false for 2,
     * while a location 7 found nowhere matches only 0.
     */
    private static boolean inGroup(AvailableClient client, int groupid) {
        for (JsonGroup group : getGroups()) {
            for (int locationid : group.locationids) {
                if (locationid == client.getLocationid()) {
                    return group.id == groupid;
                }
            }
        }
        return groupid == 0;
    }

    private static List<AvailableClient> getClients() {
        synchronized (CLIENTS) {
            // The copy lets claims and connection checks run without holding the lock.
            return new ArrayList<>(CLIENTS.values());
        }
    }

    public static WrappedConnection getForUser(String user, int groupid) {
        for (AvailableClient client : getClients()) {
            if (!inGroup(client, groupid) || !client.claim(user)) {
                continue;
            }
            // When the check fails, the claim is released and the next client is tried. If no
            // client is left, the method returns null.
            if (client.checkConnection(1)) {
                LOGGER.info("Client " + client + " claimed by " + user);
                return client.getConnection(user);
            }
            client.releaseConnection(user);
        }
        LOGGER.info("No free client left in group " + groupid + " for " + user);
        return null;
    }

    public static WrappedConnection getExistingConnection(String user) {
        for (AvailableClient client : getClients()) {
            // Returns the connection of the first client this user holds, or null if there is
            // none.
            if (client.isInUseBy(user)) {
                return client.getConnection(user);
            }
        }
        return null;
    }
}
