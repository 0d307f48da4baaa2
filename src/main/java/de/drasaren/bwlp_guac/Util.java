/*
 * Gives the identifier of an authenticated user, or null when there is no user.
 */
package de.drasaren.bwlp_guac;

import org.apache.guacamole.net.auth.AuthenticatedUser;

public class Util {

    public static String getUsername(AuthenticatedUser user) {
        if (user == null) {
            return null;
        }
        return user.getIdentifier();
    }
}
