/*
 * Serves the logo URL and primary flag from SlxConfig as a small JSON object at logoConfig.
 */
package de.drasaren.bwlp_guac;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

public class BwlpREST {

    @GET
    @Path("logoConfig")
    @Produces("application/json")
    public String getLogoConfig() {
        return "{ \"url\": \"" + SlxConfig.logoUrl() + "\", \"primary\": " + SlxConfig.logoPrimary() + " }";
    }
}
