package com.fenlefen.common.saml;

/**
 * Constants shared by the SAML and WS-Security classes that implement this
 * interface.
 */
public interface SamlConstants
{
}
