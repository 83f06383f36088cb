/* Stand-in for the Newland ME reader SDK (com.newland.*): the working key types. */
package com.newland.mtype.module.common.pin;

public enum WorkingKeyType {
	DATAENCRYPT, PININPUT, MAC
}
