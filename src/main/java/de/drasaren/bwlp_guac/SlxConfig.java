/*
 * Reads the extension's three settings from guacamole.properties through LocalEnvironment: the
 * client list URL, the logo URL and whether the logo is primary. Each accessor reads the property
 * anew on every call. A value that fails to parse is logged and replaced by that accessor's
 * default.
 */
package de.drasaren.bwlp_guac;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.environment.LocalEnvironment;
import org.apache.guacamole.properties.BooleanGuacamoleProperty;
import org.apache.guacamole.properties.GuacamoleProperty;
import org.apache.guacamole.properties.StringGuacamoleProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the extension, read from guacamole.properties.
 */
public class SlxConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(SlxConfig.class);

    private static final StringGuacamoleProperty CLIENT_LIST_URL = new StringGuacamoleProperty() {
        @Override
        public String getName() {
            return "slx-client-list-url";
        }
    };

    private static final StringGuacamoleProperty LOGO_URL = new StringGuacamoleProperty() {
        @Override
        public String getName() {
            return "slx-logo-url";
        }
    };

    private static final BooleanGuacamoleProperty LOGO_PRIMARY = new BooleanGuacamoleProperty() {
        @Override
        public String getName() {
            return "slx-logo-primary";
        }
    };

    public static String clientListUrl() {
        // There is no default, so an unset URL yields null, and updateList's catch then keeps the
        // old list.
        return get(CLIENT_LIST_URL, null);
    }

    public static String logoUrl() {
        // An unset logo URL becomes the empty string, and an unset primary flag becomes false.
        return get(LOGO_URL, "");
    }

    public static boolean logoPrimary() {
        return get(LOGO_PRIMARY, false);
    }

    /**
     * Any GuacamoleException, such as a boolean that won't parse, is logged with the property
     * name, and the default is returned instead.
     */
    private static <T> T get(GuacamoleProperty<T> property, T defaultValue) {
        try {
            return LocalEnvironment.getInstance().getProperty(property, defaultValue);
        } catch (GuacamoleException e) {
            LOGGER.warn("Invalid value for " + property.getName() + ", using default", e);
            return defaultValue;
        }
    }
}
