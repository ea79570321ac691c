package com.fenlefen.common.saml;

import com.fenlefen.common.util.WSBlockInfo;

import org.w3c.dom.Element;

/** A SAML assertion found in a message by a {@link SamlExtractorBase}. */
public class ExtractedSamlToken {
  /** the assertion */
  public Element assertion;
  /** the WS-Security block it was found in, if it was found in one */
  public WSBlockInfo wsBlockInfo;
  /** its position among the assertions of the block, if it was found in one */
  public int position = -1;
}
