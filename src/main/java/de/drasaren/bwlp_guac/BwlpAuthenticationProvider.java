/*
 * Guacamole extension that returns no user from authenticateUser() and leaves decorate() as a
 * pass-through, so its work happens in redecorate(). There it swaps the context it is given for a
 * BwlpUserContext bound to one client. It reuses a cached context whose connection still passes a
 * VNC probe, otherwise a connection ConnectionManager already holds for the user, otherwise it
 * asks the user to pick a group and gets a fresh client for it. The group choice arrives as a JSON
 * request parameter, and a missing or wrong choice is answered with a credentials exception that
 * shows the group field again.
 */
package de.drasaren.bwlp_guac;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.language.TranslatableGuacamoleCredentialsException;
import org.apache.guacamole.language.TranslatableGuacamoleInsufficientCredentialsException;
import org.apache.guacamole.net.auth.AuthenticatedUser;
import org.apache.guacamole.net.auth.AuthenticationProvider;
import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.auth.credentials.CredentialsInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BwlpAuthenticationProvider implements AuthenticationProvider {

    static Logger LOGGER = LoggerFactory.getLogger(BwlpAuthenticationProvider.class);

    /**
     * Filled by the static block from the manifest; stays empty if reading fails.
     */
    static Properties MANIFEST = new Properties();

    @Override
    public String getIdentifier() {
        return "de.drasaren.bwgpul";
    }

    @Override
    public Object getResource() throws GuacamoleException {
        // Exposes BwlpREST as this extension's REST resource.
        return new BwlpREST();
    }

    @Override
    public AuthenticatedUser authenticateUser(Credentials credentials) throws GuacamoleException {
        return null;
    }

    @Override
    public AuthenticatedUser updateAuthenticatedUser(AuthenticatedUser authenticatedUser, Credentials credentials) throws GuacamoleException {
        return null;
    }

    @Override
    public UserContext getUserContext(AuthenticatedUser authenticatedUser) throws GuacamoleException {
        LOGGER.warn("Ignoring getUserContext for " + authenticatedUser.toString());
        return null;
    }

    @Override
    public UserContext updateUserContext(UserContext context, AuthenticatedUser authenticatedUser, Credentials credentials) throws GuacamoleException {
        LOGGER.warn("Ignoring updateUserContext called with " + context.toString());
        return null;
    }

    @Override
    public UserContext decorate(UserContext context, AuthenticatedUser authenticatedUser, Credentials credentials) throws GuacamoleException {
        return context;
    }

    @Override
    public void shutdown() {

    }

    /**
     * Cache of contexts by user name; the keys are weak, so entries may vanish after garbage
     * collection, and a miss only means a new context is built.
     */
    private Map<String, BwlpUserContext> oldMappings = Collections.synchronizedMap(new WeakHashMap<String, BwlpUserContext>());

    static {
        URLClassLoader cl = (URLClassLoader) BwlpAuthenticationProvider.class.getClassLoader();
        URL url = cl.findResource("META-INF/MANIFEST.MF");
        // Any failure while reading, such as a missing manifest or a timestamp that is not a
        // number, is caught and only printed, so class loading continues.
        try {
            MANIFEST.load(url.openStream());
            LOGGER.info("Plugin build revision: " + MANIFEST.getProperty("Build-Revision"));
            String timestamp = MANIFEST.getProperty("Build-Revision-Timestamp");
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Build-Revision-Timestamp is read as epoch milliseconds.
            long milliSeconds = Long.parseLong(timestamp);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(milliSeconds);
            LOGGER.info("Plugin build timestamp: " + formatter.format(calendar.getTime()));
        } catch (Exception e) {
            System.out.println("unable to read manifest " + e.getMessage());
        }
    }

    @Override
    public UserContext redecorate(UserContext decorated, UserContext context, AuthenticatedUser authenticatedUser, Credentials credentials)
            throws GuacamoleException {
        String username = Util.getUsername(authenticatedUser);
        if (username == null) {
            LOGGER.warn("Ignoring user without name");
            return context;
        }
        LOGGER.warn("REdecorate called for " + username);
        BwlpUserContext user = oldMappings.get(username);
        // The cached context is reused only if one of its connections still passes the VNC probe;
        // otherwise hasValidConnection() has already emptied it.
        if (user != null && user.hasValidConnection()) {
            return user;
        }
        // A connection the user already owns is attached without asking for a group again and
        // without a new remote login.
        WrappedConnection exConn = ConnectionManager.getExistingConnection(username);
        if (exConn != null) {
            user = new BwlpUserContext(authenticatedUser, context, exConn);
        } else {
            // May throw to show the group prompt, so nothing is cached until a choice is accepted.
            final UserResponse response = requestGroup(credentials);
            LOGGER.warn("Doing the REdecoration");
            user = new BwlpUserContext(authenticatedUser, context, response.groupid, response.resolution);
        }
        oldMappings.put(username, user);
        return user;
    }

    final class UserResponse {

        public int groupid = 0;
        public String resolution = "1920x1080";
    }

    private UserResponse requestGroup(final Credentials credentials)
            throws GuacamoleException {
        final UserResponse response = new UserResponse();

        ConnectionManager.updateList();
        HttpServletRequest request = credentials.getRequest();
        String groupJson = request.getParameter("group");
        // No choice yet: the exception makes the login page show the group selection field.
        if (groupJson == null) {
            throw new TranslatableGuacamoleInsufficientCredentialsException("GROUP_SELECTION.TITLE",
                    "GROUP_SELECTION.TITLE",
                    new CredentialsInfo(Collections.singletonList(new GroupField())));
        }

        // Read json input
        ObjectMapper mapper = new ObjectMapper();
        String message = "GROUP_SELECTION.TITLE";
        boolean tryAgain = false;
        String password = "";
        String correctPassword = null;
        try {
            // Expected input is like {"id":"3","resolution":"1280x720","password":"pw"}; id may be
            // a number or a string since it goes through asText(). A missing key or a non-numeric
            // id throws here, which leads to asking again.
            JsonNode group = mapper.readTree(groupJson);
            response.resolution = group.get("resolution").asText();
            response.groupid = Integer.parseInt(group.get("id").asText());
            if (response.groupid != 0) {
                password = group.get("password").asText();
                correctPassword = ConnectionManager.getGroup(response.groupid).password;
            }
        } catch (Exception e) {
            LOGGER.info("Error reading group choice by user, asking again...", e);
            tryAgain = true;
        }
        // A group whose stored password is null accepts any password; otherwise the entered one
        // must match exactly, and group 0 is never checked.
        if (response.groupid != 0 && correctPassword != null && !password.equals(correctPassword)) {
            tryAgain = true;
            message = "GROUP_SELECTION.PASSWORD_ERROR";
        }
        if (tryAgain) {
            throw new TranslatableGuacamoleCredentialsException(message, message,
                    new CredentialsInfo(Collections.singletonList(new GroupField())));
        }
        return response;
    }
}
