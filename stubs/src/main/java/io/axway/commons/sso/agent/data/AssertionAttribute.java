/*
 * Stand-in for io.axway.commons.sso.agent.data.AssertionAttribute of Axway's SSO agent library
 * (not available): a named, many-valued attribute of the identity provider's assertion.
 */
package io.axway.commons.sso.agent.data;

import java.util.ArrayList;
import java.util.List;

public class AssertionAttribute {

    private final String name;
    private final List<String> values;

    public AssertionAttribute(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }

    /** @return the attributes of the list that have the name */
    public static List<AssertionAttribute> findAttributeByName(String name, List<AssertionAttribute> attributes) {
        List<AssertionAttribute> found = new ArrayList<AssertionAttribute>();
        for (AssertionAttribute attribute : attributes) {
            if (attribute.name.equals(name)) {
                found.add(attribute);
            }
        }
        return found;
    }
}
