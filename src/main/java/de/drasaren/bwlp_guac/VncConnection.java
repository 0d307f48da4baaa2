/*
 * Speaks just enough RFB to check a VNC password. The constructor connects with short timeouts,
 * and handshake must run first to agree on a protocol version. tryLogin then runs VNC
 * Authentication on the same stream, and the minor version chosen in handshake decides which
 * security negotiation it uses.
 */
package de.drasaren.bwlp_guac;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A minimal RFB client: reads the server's version and tries a VNC Authentication.
 */
public class VncConnection implements AutoCloseable {

    /**
     * In RFB, security type 2 is VNC Authentication.
     */
    private static final int VNC_AUTH = 2;

    private final Socket socket = new Socket();
    private final DataInputStream in;
    private final OutputStream out;
    private int minor;

    public VncConnection(String host, int port) throws IOException {
        // Allows 1.2 seconds to connect and 2 seconds for each read, so an unresponsive host fails
        // quickly with an IOException.
        socket.connect(new InetSocketAddress(host, port), 1200);
        socket.setSoTimeout(2000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /**
     * @return the server's protocol version, or null if it doesn't speak RFB
     */
    public String handshake() throws IOException {
        byte[] buffer = new byte[12];
        in.readFully(buffer);
        String version = new String(buffer, StandardCharsets.US_ASCII);
        // The greeting must be exactly "RFB 003.", three digits and a newline. Anything else, such
        // as an HTTP reply, gives null.
        if (!version.matches("RFB 003\\.\\d{3}\n")) {
            return null;
        }
        // The minor version is capped at 8 and anything below 7 is answered as 3. Example: 003.889
        // becomes 8 and 003.005 is answered with "RFB 003.003". minor keeps the pre-reply value,
        // so tryLogin takes the old branch for 5.
        minor = Math.min(Integer.parseInt(version.substring(8, 11)), 8);
        out.write(String.format("RFB 003.%03d\n", minor < 7 ? 3 : minor).getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return version.trim();
    }

    /**
     * @return whether the server accepted the password
     */
    public boolean tryLogin(String password) throws IOException {
        if (minor < 7) {
            // Version 3.3 servers choose the security type themselves and send it as a 32-bit
            // integer.
            if (in.readInt() != VNC_AUTH) {
                return false;
            }
        } else {
            // Version 3.7 and later send a count byte and a list of types; the client picks type 2
            // by writing one byte.
            byte[] types = new byte[in.readUnsignedByte()];
            in.readFully(types);
            if (new String(types, StandardCharsets.ISO_8859_1).indexOf(VNC_AUTH) < 0) {
                return false;
            }
            out.write(VNC_AUTH);
        }
        byte[] challenge = new byte[16];
        in.readFully(challenge);
        // The password is cut or zero-padded to the 8 bytes of a DES key.
        byte[] key = Arrays.copyOf(password.getBytes(StandardCharsets.ISO_8859_1), 8);
        for (int k = 0; k < key.length; k++) {
            // VNC uses each key byte with its bits mirrored. The top byte of the reversed int
            // comes from the low 8 bits, so sign extension does no harm. Example: 0x01 becomes
            // 0x80.
            key[k] = (byte) (Integer.reverse(key[k]) >>> 24);
        }
        try {
            // Without padding, the 16-byte challenge is encrypted as exactly two DES blocks.
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            out.write(des.doFinal(challenge));
        } catch (GeneralSecurityException e) {
            throw new IOException("DES not available", e);
        }
        out.flush();
        // A SecurityResult of 0 means the server accepted the password.
        return in.readInt() == 0;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
