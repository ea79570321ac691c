package com.fenlefen.security.openssl;

/**
 * Answers an engine's prompt for the passphrase (PIN) that opens its keys; the
 * gateway makes one from a certificate's configured conversation.
 */
public class UI {
	private final char[] answer;

	/** @param answer the text that answers the engine's prompt */
	public UI(String answer) {
		// A null answer throws NullPointerException here.
		this.answer = answer.toCharArray();
	}

	char[] answer() {
		// A copy is returned on each call, so a caller may clear it without affecting later
		// prompts.
		return answer.clone();
	}
}
