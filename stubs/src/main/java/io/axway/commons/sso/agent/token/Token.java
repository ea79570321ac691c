/*
 * Stand-in for the token type of Axway's SSO agent library (io.axway.commons.sso.agent.token, not
 * available): what a signed-in session knows of its user.
 */
package io.axway.commons.sso.agent.token;

import java.util.List;
import java.util.Map;

import io.axway.commons.sso.agent.data.AssertionAttribute;
import io.axway.commons.sso.agent.data.NameId;

public class Token {

    private final String userName;
    private final NameId subjectNameId;
    private final List<AssertionAttribute> idpAttributes;
    private final Map<String, List<String>> mappedAttributes;

    public Token(String userName, NameId subjectNameId, List<AssertionAttribute> idpAttributes,
                 Map<String, List<String>> mappedAttributes) {
        this.userName = userName;
        this.subjectNameId = subjectNameId;
        this.idpAttributes = idpAttributes;
        this.mappedAttributes = mappedAttributes;
    }

    public String getUserName() {
        return userName;
    }

    public NameId getSubjectNameId() {
        return subjectNameId;
    }

    public List<AssertionAttribute> getIdpAttributes() {
        return idpAttributes;
    }

    public Map<String, List<String>> getMappedAttributes() {
        return mappedAttributes;
    }
}
