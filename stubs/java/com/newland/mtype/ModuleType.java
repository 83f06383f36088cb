/* Stand-in for the Newland ME reader SDK (com.newland.*): the modules of a device. */
package com.newland.mtype;

public enum ModuleType {
	COMMON_PININPUT, COMMON_CARDREADER, COMMON_SWIPER, COMMON_ICCARD, COMMON_EMV
}
