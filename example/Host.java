/* Example host: does Guacamole's part for the extension, loading its jar as Guacamole does. */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.*;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.servlet.http.HttpServletRequest;

import org.apache.guacamole.environment.LocalEnvironment;
import org.apache.guacamole.language.*;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.net.auth.*;
import org.apache.guacamole.net.auth.credentials.*;
import org.apache.guacamole.net.auth.simple.SimpleAuthenticationProvider;
import org.apache.guacamole.net.event.*;
import org.apache.guacamole.net.event.listener.Listener;
import org.apache.guacamole.properties.FileGuacamoleProperties;
import org.apache.guacamole.protocol.*;

/**
 * Serves /api/ on loopback, and handle runs one request at a time. main must load provider and the
 * listeners before the server starts, because handle uses them for every request.
 */
public class Host {

    /**
     * One mapper, used both to read the manifest and to write JSON replies.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final List<Listener> LISTENERS = new ArrayList<>();
    /**
     * USERS, CONTEXTS and TUNNELS are keyed by the form's username. A later tokens request for the
     * same name replaces that user's entry and context. These are plain HashMaps, touched only
     * inside the synchronized handle.
     */
    private static final Map<String, AuthenticatedUser> USERS = new HashMap<>();
    private static final Map<String, UserContext> CONTEXTS = new HashMap<>();
    private static final Map<String, GuacamoleTunnel> TUNNELS = new HashMap<>();
    /** The deployment's own login: signs in any non-empty name. */
    private static final SimpleAuthenticationProvider LOGIN = new SimpleAuthenticationProvider() {
        @Override
        public String getIdentifier() {
            return "example-login";
        }

        @Override
        public Map<String, GuacamoleConfiguration> getAuthorizedConfigurations(Credentials credentials) {
            // A null map makes authenticateUser return null, which handle turns into an
            // invalid-login error. An empty map accepts the user, who then has no connections of
            // its own.
            return credentials.getUsername().isEmpty() ? null : Collections.emptyMap();
        }
    };
    /**
     * Set once in main from the first entry of the manifest's authProviders.
     */
    private static AuthenticationProvider provider;

    /**
     * args[0] is the extension jar and args[1] is the port to listen on.
     */
    public static void main(String[] args) throws Exception {
        LocalEnvironment environment = LocalEnvironment.getInstance();
        // Loads guacamole.properties from the Guacamole home into the LocalEnvironment singleton,
        // so property reads made through LocalEnvironment see its values.
        environment.addGuacamoleProperties(new FileGuacamoleProperties(
                new File(environment.getGuacamoleHome(), "guacamole.properties")));
        // The parent loader is Host's own, so Guacamole API types used by the jar resolve to the
        // same classes as here, and the casts below succeed.
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
                Host.class.getClassLoader());
        JsonNode manifest = MAPPER.readTree(loader.findResource("guac-manifest.json"));
        provider = (AuthenticationProvider) loader.loadClass(manifest.get("authProviders").get(0).asText())
                .getConstructor().newInstance();
        // Every class named under listeners is built with its no-argument constructor and gets
        // each tunnel event.
        for (JsonNode listener : manifest.get("listeners")) {
            LISTENERS.add((Listener) loader.loadClass(listener.asText()).getConstructor().newInstance());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/api/", exchange -> {
            int status = 200;
            String body;
            try {
                body = handle(exchange);
            } catch (GuacamoleCredentialsException e) {
                status = 403;
                body = MAPPER.writeValueAsString(Map.of("message", ((Translatable) e).getTranslatableMessage(),
                        "expected", e.getCredentialsInfo().getFields()));
            } catch (Exception e) {
                // Any other failure becomes a 500 whose body is the exception's toString.
                status = 500;
                body = String.valueOf(e);
            }
            // The newline is appended, and the content length is the UTF-8 byte count rather than
            // the string length.
            byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    private static synchronized String handle(HttpExchange exchange) throws Exception {
        Map<String, String> form = new HashMap<>();
        // The body is split on & and then on the first =. A pair without = maps its name to
        // itself, because field[length-1] is then the name, and only values are URL-decoded.
        // Example: "username=alice&password=a%20b" gives alice and "a b".
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(field[0], URLDecoder.decode(field[field.length - 1], StandardCharsets.UTF_8));
        }
        String username = form.get("username");
        // A limit of 5 keeps any deeper slashes in path[4]. Example:
        // "/api/ext/example-login/logo/x" splits into "", api, ext, example-login, "logo/x".
        // path[3] is read only after path[2] has matched.
        String[] path = exchange.getRequestURI().getPath().split("/", 5);
        if (path[2].equals("ext") && path[3].equals(provider.getIdentifier())) {
            // GET /api/ext/{provider}/{path}: the @GET @Path method of the provider's resource
            Object resource = provider.getResource();
            // Looks for a public method marked @GET whose @Path equals the rest of the path, and
            // calls it with no arguments. When nothing matches, control falls through to the
            // exception at the end.
            for (Method method : resource.getClass().getMethods()) {
                if (method.isAnnotationPresent(GET.class) && method.getAnnotation(Path.class).value().equals(path[4])) {
                    return (String) method.invoke(resource);
                }
            }
        } else if (path[2].equals("tunnel")) {
            // POST opens the user's connection through guacd, DELETE closes it
            AuthenticatedUser user = USERS.get(username);
            // The user's tunnel comes out of the map first. POST stores the new one, and DELETE
            // closes it and leaves the entry removed.
            GuacamoleTunnel tunnel = TUNNELS.remove(username);
            if (exchange.getRequestMethod().equals("POST")) {
                // The form's id picks a connection from the context stored by the tokens request,
                // which is connected with default client information and no tokens.
                tunnel = CONTEXTS.get(username).getConnectionDirectory().get(form.get("id"))
                        .connect(new GuacamoleClientInformation(), Collections.emptyMap());
                TUNNELS.put(username, tunnel);
            } else {
                tunnel.close();
            }
            // Each listener gets a connect event if the tunnel is open after this step, and a
            // close event otherwise.
            for (Listener listener : LISTENERS) {
                listener.handleEvent(tunnel.isOpen() ? new TunnelConnectEvent(user, user.getCredentials(), tunnel)
                        : new TunnelCloseEvent(user, user.getCredentials(), tunnel));
            }
            return "{\"tunnel\": \"" + tunnel.getUUID() + "\", \"open\": " + tunnel.isOpen() + "}";
        } else if (path[2].equals("tokens") && username != null) {
            // the deployment's login signs the user in, then the extension redecorates the session
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(Host.class.getClassLoader(),
                    new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) ->
                    method.getName().equals("getParameter") ? form.get((String) args[0])
                    : method.getReturnType() == Enumeration.class ? Collections.emptyEnumeration() : null);
            AuthenticatedUser user = LOGIN.authenticateUser(new Credentials(username, form.get("password"), request));
            if (user == null) {
                throw new TranslatableGuacamoleInvalidCredentialsException("Invalid login.",
                        "LOGIN.ERROR_INVALID_LOGIN", CredentialsInfo.USERNAME_PASSWORD);
            }
            UserContext context = LOGIN.getUserContext(user);
            // No other extension sits in between, so the login's context serves as both the
            // already-decorated context and the original.
            context = provider.redecorate(context, context, user, user.getCredentials());
            Map<String, Object> connections = new HashMap<>();
            for (String id : context.getConnectionDirectory().getIdentifiers()) {
                connections.put(id, context.getConnectionDirectory().get(id).getConfiguration());
            }
            // The user and context are stored only after redecorate succeeds, so a credentials
            // error leaves this user's earlier entries untouched.
            USERS.put(username, user);
            CONTEXTS.put(username, context);
            return MAPPER.writeValueAsString(Map.of("username", username, "connections", connections));
        }
        // Everything else ends up here and becomes a 500, including an ext path for another
        // provider and a tokens request without a username.
        throw new IllegalArgumentException("Nothing at " + exchange.getRequestURI());
    }
}
