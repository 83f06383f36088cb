/* Stand-in for the Newland ME reader SDK (com.newland.*): the card reader module: the test card is presented at once, swiped or inserted as set in the
 * settings file (entry). */
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;

import simreader.SimReader;

public class CardReader {

	/** The module that read the card: COMMON_SWIPER or COMMON_ICCARD. */
	public ModuleType openCardReader(String message, int timeoutSec) {
		return SimReader.isIcEntry() ? ModuleType.COMMON_ICCARD : ModuleType.COMMON_SWIPER;
	}

	/** Nothing waits for a card, so there is nothing to stop. */
	public void cancelCardRead() {
	}
}
