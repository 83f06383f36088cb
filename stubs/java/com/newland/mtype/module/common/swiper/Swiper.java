/* Stand-in for the Newland ME reader SDK (com.newland.*): the swiper module: the test card's magnetic stripe, in clear. */
package com.newland.mtype.module.common.swiper;

import simreader.SimReader;

public class Swiper {

	public SwipResult readPlainResult() {
		return new SwipResult();
	}

	public static class SwipResult {

		public String getAccount() {
			return SimReader.card("pan");
		}

		public String getSecondTrackData() {
			return SimReader.card("track2");
		}

		public String getValidDate() {
			return SimReader.card("expiry");
		}
	}
}
