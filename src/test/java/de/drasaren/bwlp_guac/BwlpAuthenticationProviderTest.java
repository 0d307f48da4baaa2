package de.drasaren.bwlp_guac;

import static org.junit.Assert.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.guacamole.environment.LocalEnvironment;
import org.apache.guacamole.language.Translatable;
import org.apache.guacamole.net.auth.AbstractAuthenticatedUser;
import org.apache.guacamole.net.auth.AuthenticatedUser;
import org.apache.guacamole.net.auth.AuthenticationProvider;
import org.apache.guacamole.net.auth.Connection;
import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.auth.credentials.GuacamoleCredentialsException;
import org.apache.guacamole.net.auth.credentials.GuacamoleInsufficientCredentialsException;
import org.apache.guacamole.net.auth.permission.ObjectPermission;
import org.apache.guacamole.net.auth.simple.SimpleUserContext;
import org.apache.guacamole.net.event.TunnelCloseEvent;
import org.apache.guacamole.net.event.TunnelConnectEvent;
import org.apache.guacamole.properties.FileGuacamoleProperties;
import org.apache.guacamole.protocol.GuacamoleConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the extension as Guacamole calls it, against a real Xvnc on 127.0.0.2, a client list
 * served on loopback and a listener on the client's login port.
 */
public class BwlpAuthenticationProviderTest {

    private static final String VNC_PASSWORD = "vncpw123";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final BlockingQueue<String> LOGINS = new ArrayBlockingQueue<>(10);

    private static Process xvnc;
    private static HttpServer listServer;
    private static ServerSocket loginService;

    @BeforeClass
    public static void setUp() throws Exception {
        File home = Files.createTempDirectory("guac-home").toFile();
        File passwd = new File(home, "passwd");
        new ProcessBuilder("sh", "-c", "echo " + VNC_PASSWORD + " | vncpasswd -f").redirectOutput(passwd)
                .start().waitFor();
        xvnc = new ProcessBuilder("Xvnc", ":91", "-interface", "127.0.0.2", "-rfbport", "5991", "-rfbauth",
                passwd.getPath(), "-SecurityTypes", "VncAuth").redirectErrorStream(true)
                .redirectOutput(Redirect.DISCARD).start();

        byte[] list = ("{\"groups\":[{\"id\":1,\"name\":\"Room 1\",\"password\":\"g1\",\"locationids\":[1]},"
                + "{\"id\":2,\"name\":\"Room 2\",\"locationids\":[2]}],\"clients\":[{\"clientip\":\"127.0.0.2\","
                + "\"locationid\":1,\"state\":\"IDLE\",\"password\":\"" + VNC_PASSWORD + "\",\"vncport\":5991}]}")
                .getBytes(StandardCharsets.UTF_8);
        listServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listServer.createContext("/clients", exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        listServer.start();
        File properties = new File(home, "guacamole.properties");
        Files.writeString(properties.toPath(), "slx-client-list-url: http://127.0.0.1:"
                + listServer.getAddress().getPort() + "/clients\nslx-logo-url: /logo.svg\nslx-logo-primary: true\n");
        LocalEnvironment.getInstance().addGuacamoleProperties(new FileGuacamoleProperties(properties));

        loginService = new ServerSocket();
        loginService.bind(new InetSocketAddress("127.0.0.2", 7551));
        new Thread(() -> {
            while (true) {
                try (Socket s = loginService.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    LOGINS.add(in.readUnsignedShort() + ":"
                            + new String(Base64.getDecoder().decode(in.readAllBytes()), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.2", 5991)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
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

    static AuthenticatedUser user(String name, String groupJson) {
        Credentials credentials = new Credentials(name, "secret", (HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getParameter") && "group".equals(args[0])
                        ? groupJson
                        : method.getReturnType() == Enumeration.class ? Collections.emptyEnumeration() : null));
        AbstractAuthenticatedUser user = new AbstractAuthenticatedUser() {
            @Override
            public AuthenticationProvider getAuthenticationProvider() {
                return null;
            }

            @Override
            public Credentials getCredentials() {
                return credentials;
            }
        };
        user.setIdentifier(name);
        return user;
    }

    static UserContext login(BwlpAuthenticationProvider provider, AuthenticatedUser user) throws Exception {
        UserContext context = new SimpleUserContext(provider, user.getIdentifier(), Collections.emptyMap());
        return provider.redecorate(context, context, user, user.getCredentials());
    }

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
        assertEquals("GROUP_SELECTION.TITLE [{\"name\":\"group\",\"type\":\"GROUP_SELECTION\","
                + "\"groups\":[{\"id\":1,\"name\":\"Room 1\"},{\"id\":2,\"name\":\"Room 2\"}]}]", failure(null, true));
        assertTrue(failure("{\"id\":", false).startsWith("GROUP_SELECTION.TITLE [{\"name\":\"group\""));
        assertTrue(failure("{\"id\":9,\"password\":\"\",\"resolution\":\"1x1\"}", false)
                .startsWith("GROUP_SELECTION.TITLE"));
        assertTrue(failure("{\"id\":1,\"password\":\"bad\",\"resolution\":\"1x1\"}", false)
                .startsWith("GROUP_SELECTION.PASSWORD_ERROR [{\"name\":\"group\""));
    }

    @Test
    public void claimsClientOfGroupAndLogsUserIn() throws Exception {
        BwlpAuthenticationProvider provider = new BwlpAuthenticationProvider();
        assertTrue(login(provider, user("dave", "{\"id\":2,\"password\":\"\",\"resolution\":\"1x1\"}"))
                .getConnectionDirectory().getIdentifiers().isEmpty());

        AuthenticatedUser alice = user("alice", "{\"id\":1,\"password\":\"g1\",\"resolution\":\"1280x800\"}");
        UserContext context = login(provider, alice);
        assertEquals(1, context.getConnectionDirectory().getIdentifiers().size());
        String id = context.getConnectionDirectory().getIdentifiers().iterator().next();
        assertTrue(context.self().getConnectionPermissions().hasPermission(ObjectPermission.Type.READ, id));
        Connection connection = context.getConnectionDirectory().get(id);
        assertEquals("ROOT", connection.getParentIdentifier());
        GuacamoleConfiguration config = connection.getConfiguration();
        assertEquals("vnc", config.getProtocol());
        assertEquals("127.0.0.2", config.getParameter("hostname"));
        assertEquals("5991", config.getParameter("port"));
        assertEquals(VNC_PASSWORD, config.getParameter("password"));
        assertEquals("1:alice\nsecret\n1280x800", LOGINS.poll(5, TimeUnit.SECONDS));

        assertSame(context, login(provider, alice));
        assertNull(ConnectionManager.getForUser("bob", 1));
    }

    static JsonClient listed(String password) {
        JsonClient source = new JsonClient();
        source.clientip = "127.0.0.2";
        source.vncport = 5991;
        source.state = JsonClient.State.IDLE;
        source.password = password;
        return source;
    }

    @Test
    public void checksVncLogin() throws Exception {
        assertTrue(new AvailableClient(listed(VNC_PASSWORD)).checkConnection(0));
        assertFalse(new AvailableClient(listed("wrong")).checkConnection(0));
        try (ServerSocket http = new ServerSocket(0, 1, loginService.getInetAddress())) {
            new Thread(() -> {
                try (Socket s = http.accept()) {
                    s.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // test over
                }
            }).start();
            try (VncConnection vnc = new VncConnection("127.0.0.2", http.getLocalPort())) {
                assertNull(vnc.handshake());
            }
        }
    }

    @Test
    public void releasesAndDropsClientsByTheirRules() throws Exception {
        AvailableClient client = new AvailableClient(listed("pw"));
        assertTrue(client.claim("erin"));
        assertFalse(client.claim("frank"));
        client.update(listed("pw"));
        assertTrue(client.isInUseBy("erin"));
        client.update(listed("restarted"));
        assertFalse(client.isInUseBy("erin"));
        assertTrue(client.claim("frank"));

        AuthenticatedUser frank = user("frank", null);
        TunnelListener listener = new TunnelListener();
        long now = System.currentTimeMillis();
        assertFalse(client.isTimeout(now));
        listener.handleEvent(new TunnelConnectEvent(frank, frank.getCredentials(), null));
        assertFalse(client.isTimeout(now + 200000));
        listener.handleEvent(new TunnelCloseEvent(frank, frank.getCredentials(), null));
        assertFalse(TunnelListener.hasTunnel("frank"));
        assertTrue(client.isTimeout(now + 900000));
    }

    @Test
    public void servesLogoConfig() throws Exception {
        JsonNode logo = MAPPER.readTree(((BwlpREST) new BwlpAuthenticationProvider().getResource()).getLogoConfig());
        assertEquals("/logo.svg", logo.get("url").asText());
        assertTrue(logo.get("primary").asBoolean());
    }
}
