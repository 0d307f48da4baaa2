package de.drasaren.bwlp_guac;

import static org.junit.Assert.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import javax.servlet.http.HttpServletRequest;

import org.apache.guacamole.environment.LocalEnvironment;
import org.apache.guacamole.language.Translatable;
import org.apache.guacamole.net.auth.*;
import org.apache.guacamole.net.auth.credentials.*;
import org.apache.guacamole.net.auth.permission.ObjectPermission;
import org.apache.guacamole.net.auth.simple.SimpleAuthenticationProvider;
import org.apache.guacamole.net.event.*;
import org.apache.guacamole.properties.FileGuacamoleProperties;
import org.apache.guacamole.protocol.GuacamoleConfiguration;
import org.junit.*;

/** The extension as Guacamole calls it, with Xvnc, stubs/clients.json and a login port on loopback. */
public class BwlpAuthenticationProviderTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Accepts any credentials and grants no connections, so every connection in a context comes
     * from the extension.
     */
    private static final SimpleAuthenticationProvider LOGIN = new SimpleAuthenticationProvider() {
        @Override
        public String getIdentifier() {
            return "login";
        }

        @Override
        public Map<String, GuacamoleConfiguration> getAuthorizedConfigurations(Credentials credentials) {
            return Collections.emptyMap();
        }
    };

    private static Process xvnc;
    private static HttpServer listServer;
    private static ServerSocket loginService;

    @BeforeClass
    public static void setUp() throws Exception {
        File home = Files.createTempDirectory("guac-home").toFile();
        File passwd = new File(home, "passwd");
        // vncpasswd -f turns desk2pw into the password file that Xvnc's -rfbauth reads. waitFor
        // ensures the file is complete before Xvnc starts.
        new ProcessBuilder("sh", "-c", "echo desk2pw | vncpasswd -f").redirectOutput(passwd).start().waitFor();
        xvnc = new ProcessBuilder("Xvnc", ":92", "-interface", "127.0.0.2", "-rfbport", "5900", "-rfbauth",
                passwd.getPath(), "-SecurityTypes", "VncAuth").redirectErrorStream(true)
                .redirectOutput(Redirect.DISCARD).start();
        byte[] list = Files.readAllBytes(new File("stubs/clients.json").toPath());
        // Port 0 picks a free port, which is then written into the properties.
        listServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        listServer.start();
        File properties = new File(home, "guacamole.properties");
        Files.writeString(properties.toPath(), "slx-client-list-url: http://127.0.0.1:"
                + listServer.getAddress().getPort() + "/\nslx-logo-url: /logo.svg\nslx-logo-primary: true\n");
        // Adds the file to the same LocalEnvironment singleton that SlxConfig reads.
        LocalEnvironment.getInstance().addGuacamoleProperties(new FileGuacamoleProperties(properties));

        loginService = new ServerSocket();
        loginService.bind(new InetSocketAddress("127.0.0.2", 7551));
        // With this timeout, accept throws after five seconds instead of hanging when nothing
        // connects.
        loginService.setSoTimeout(5000);
        // Polls up to 50 times, 100 ms apart, and returns on the first successful connection.
        // Everything else in setUp must therefore come before this loop.
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.2", 5900)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100); // till Xvnc listens
            }
        }
        fail("Xvnc did not start");
    }

    @AfterClass
    public static void tearDown() throws IOException {
        xvnc.destroy();
        listServer.stop(0);
        loginService.close();
    }

    /**
     * getParameter("group") returns groupJson, and every other getParameter call returns null,
     * like any method that doesn't return an Enumeration.
     */
    static AuthenticatedUser user(String name, String groupJson) throws Exception {
        return LOGIN.authenticateUser(new Credentials(name, "secret", (HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getParameter") && "group".equals(args[0])
                        ? groupJson
                        : method.getReturnType() == Enumeration.class ? Collections.emptyEnumeration() : null)));
    }

    static UserContext login(BwlpAuthenticationProvider provider, AuthenticatedUser user) throws Exception {
        UserContext context = LOGIN.getUserContext(user);
        return provider.redecorate(context, context, user, user.getCredentials());
    }

    /**
     * Checks whether the error is the insufficient-credentials kind and returns the message key, a
     * space and the expected fields as JSON.
     */
    static String failure(String groupJson, boolean insufficient) throws Exception {
        try {
            login(new BwlpAuthenticationProvider(), user("carol", groupJson));
        } catch (GuacamoleCredentialsException e) {
            assertEquals(insufficient, e instanceof GuacamoleInsufficientCredentialsException);
            return ((Translatable) e).getTranslatableMessage().getKey() + " "
                    + MAPPER.writeValueAsString(e.getCredentialsInfo().getFields());
        }
        throw new AssertionError("no credentials error");
    }

    @Test
    public void asksForGroupAndChecksTheChoice() throws Exception {
        // Groups serialize with only id and name because password and locationids are write-only.
        String fields = " [{\"name\":\"group\",\"type\":\"GROUP_SELECTION\","
                + "\"groups\":[{\"id\":1,\"name\":\"Room 1\"},{\"id\":2,\"name\":\"Room 2\"}]}]";
        // A missing group asks for credentials, while malformed JSON and an unknown id 9 reject
        // them. A wrong group password changes only the message key.
        assertEquals("GROUP_SELECTION.TITLE" + fields, failure(null, true));
        assertEquals("GROUP_SELECTION.TITLE" + fields, failure("{\"id\":", false));
        assertEquals("GROUP_SELECTION.TITLE" + fields, failure("{\"id\":9,\"password\":\"\",\"resolution\":\"\"}", false));
        assertEquals("GROUP_SELECTION.PASSWORD_ERROR" + fields,
                failure("{\"id\":1,\"password\":\"bad\",\"resolution\":\"1x1\"}", false));
    }

    @Test
    public void claimsClientOfGroupAndLogsUserIn() throws Exception {
        BwlpAuthenticationProvider provider = new BwlpAuthenticationProvider();
        // group 2's only client has no VNC server running here
        assertTrue(login(provider, user("dave", "{\"id\":2,\"password\":\"\",\"resolution\":\"1x1\"}"))
                .getConnectionDirectory().getIdentifiers().isEmpty());

        AuthenticatedUser alice = user("alice", "{\"id\":1,\"password\":\"g1\",\"resolution\":\"1280x800\"}");
        UserContext context = login(provider, alice);
        // Alice gets exactly one connection, which she can read, under ROOT and pointing at the
        // local Xvnc.
        assertEquals(1, context.getConnectionDirectory().getIdentifiers().size());
        String id = context.getConnectionDirectory().getIdentifiers().iterator().next();
        assertTrue(context.self().getConnectionPermissions().hasPermission(ObjectPermission.Type.READ, id));
        Connection connection = context.getConnectionDirectory().get(id);
        assertEquals("ROOT", connection.getParentIdentifier());
        assertEquals("vnc", connection.getConfiguration().getProtocol());
        assertEquals(Map.of("hostname", "127.0.0.2", "port", "5900", "password", "desk2pw"),
                connection.getConfiguration().getParameters());
        // The login service receives an unsigned short of 1 and then the Base64 of username,
        // password and resolution, separated by newlines.
        try (Socket s = loginService.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            assertEquals(1, in.readUnsignedShort());
            assertEquals("alice\nsecret\n1280x800", new String(Base64.getDecoder().decode(in.readAllBytes())));
        }

        // A second login for the same user returns the same context object. Group 1 has no free
        // client left for bob once alice holds hers.
        assertSame(context, login(provider, alice));
        assertNull(ConnectionManager.getForUser("bob", 1));
    }

    /**
     * Describes the local Xvnc as a listed, idle client, with locationid left at 0.
     */
    static JsonClient listed(String password) {
        JsonClient source = new JsonClient();
        source.clientip = "127.0.0.2";
        source.vncport = 5900;
        source.state = JsonClient.State.IDLE;
        source.password = password;
        return source;
    }

    @Test
    public void checksVncLogin() throws Exception {
        // A zero-retry check passes with the right password and fails with a wrong one.
        assertTrue(new AvailableClient(listed("desk2pw")).checkConnection(0));
        assertFalse(new AvailableClient(listed("wrong")).checkConnection(0));
        // The peer answers with HTTP, so handshake sees no RFB greeting and returns null.
        try (VncConnection vnc = new VncConnection("127.0.0.2", 7551); Socket peer = loginService.accept()) {
            peer.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            assertNull(vnc.handshake());
        }
    }

    @Test
    public void releasesAndDropsClientsByTheirRules() throws Exception {
        AvailableClient client = new AvailableClient(listed("pw"));
        // A claimed client refuses a second user. An update with the same password keeps the
        // claim, while a changed password frees it.
        assertTrue(client.claim("erin"));
        assertFalse(client.claim("frank"));
        client.update(listed("pw"));
        assertTrue(client.isInUseBy("erin"));
        client.update(listed("restarted"));
        assertFalse(client.isInUseBy("erin"));
        assertTrue(client.claim("frank"));

        AuthenticatedUser frank = user("frank", null);
        TunnelListener listener = new TunnelListener();
        // The client is not timed out right away or while frank has a tunnel open 200 s later.
        // After the close, it is timed out 900 s later.
        long now = System.currentTimeMillis();
        assertFalse(client.isTimeout(now));
        listener.handleEvent(new TunnelConnectEvent(frank, frank.getCredentials(), null));
        assertFalse(client.isTimeout(now + 200000));
        listener.handleEvent(new TunnelCloseEvent(frank, frank.getCredentials(), null));
        assertTrue(client.isTimeout(now + 900000));
    }

    @Test
    public void servesLogoConfig() throws Exception {
        // The logo JSON mirrors slx-logo-url and slx-logo-primary from the properties written in
        // setUp.
        JsonNode logo = MAPPER.readTree(((BwlpREST) new BwlpAuthenticationProvider().getResource()).getLogoConfig());
        assertEquals("/logo.svg", logo.get("url").asText());
        assertTrue(logo.get("primary").asBoolean());
    }
}
