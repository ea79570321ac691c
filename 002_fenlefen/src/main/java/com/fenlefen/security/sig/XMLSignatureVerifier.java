package com.fenlefen.security.sig;

/**
 * Verifier of XML signatures. The SAML PDP makes one once it has found the
 * certificate of a signature; it verifies nothing further with it.
 */
public class XMLSignatureVerifier
{
}
