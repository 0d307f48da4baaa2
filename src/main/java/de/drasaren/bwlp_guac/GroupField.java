package de.drasaren.bwlp_guac;

import java.util.List;

import org.apache.guacamole.form.Field;

/**
 * The login form's field in which the user picks a group of clients.
 */
public class GroupField extends Field {

    public GroupField() {
        super("group", "GROUP_SELECTION");
    }

    public List<ConnectionManager.JsonGroup> getGroups() {
        return ConnectionManager.getGroups();
    }
}
