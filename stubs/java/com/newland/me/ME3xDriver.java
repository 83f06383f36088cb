/* Stand-in for the Newland ME reader SDK (com.newland.*): the ME3x driver, the same simulated reader. */
package com.newland.me;

public class ME3xDriver extends MESeriesDriver {
}
