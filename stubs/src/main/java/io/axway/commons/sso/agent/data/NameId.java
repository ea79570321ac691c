/*
 * Stand-in for the subject name identifier type of Axway's SSO agent library
 * (io.axway.commons.sso.agent.data, not available): the NameID of the assertion's subject.
 */
package io.axway.commons.sso.agent.data;

public class NameId {

    private final String value;

    public NameId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
