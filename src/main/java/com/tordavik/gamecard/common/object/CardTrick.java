package com.tordavik.gamecard.common.object;

/**
 * Represents the card for the <code>GameCardCommon</code>
 */
public abstract class CardTrick {
}
