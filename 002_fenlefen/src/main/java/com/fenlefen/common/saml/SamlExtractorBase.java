package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import org.w3c.dom.Document;

/**
 * Finds a SAML assertion of a type (1 authentication, 2 authorization,
 * 3 attribute) in a message, and checks its validity period with a drift
 * allowance.
 */
public abstract class SamlExtractorBase {
  protected long driftTime;
  protected int assertionType;

  public SamlExtractorBase(long driftTime, int assertionType) {
    this.driftTime = driftTime;
    this.assertionType = assertionType;
  }

  /**
   * Finds the assertion in the message and checks its conditions.
   *
   * @param resource for authorization assertions, the resource the assertion must be for, or null
   * @throws FenlefenException if there is no such assertion, or it is not valid now
   */
  public ExtractedSamlToken extract(Document dom, String resource) throws FenlefenException {
    ExtractedSamlToken token = new ExtractedSamlToken();
    // The subclass fills token and returns the interpreter for its assertion; either being null
    // counts as no assertion found.
    SamlInterpreterBase interpreter = extractTokenDetails(dom, resource, token);
    if (interpreter == null || token.assertion == null)
      throw new FenlefenException("SAML: No SAML assertion found");
    // The validity period is checked with the constructor's driftTime as allowance.
    interpreter.areConditionsValid(token.assertion, driftTime);
    // Guarded so getAssertionId runs only when debug tracing is on.
    if (Trace.isDebugEnabled())
      Trace.debug("SamlExtractorBase.extract: assertion " + interpreter.getAssertionId(token.assertion) + " is valid");
    return token;
  }

  /**
   * Must set extractedToken.assertion, and the block fields when the assertion came from a
   * WS-Security block.
   */
  protected abstract SamlInterpreterBase extractTokenDetails(Document dom, String resource, ExtractedSamlToken extractedToken)
    throws FenlefenException;
}
