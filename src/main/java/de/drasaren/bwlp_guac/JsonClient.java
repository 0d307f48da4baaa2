package de.drasaren.bwlp_guac;

/**
 * One client machine as the client list reports it.
 */
public class JsonClient {

    public enum State {
        IDLE, OCCUPIED
    }

    public String clientip;
    public String password;
    public int locationid;
    public int vncport;
    public State state;
}
