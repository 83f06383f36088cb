/*
 * Lets an implementing object receive a log4j Logger from whoever creates it.
 */
package com.zalraria.log;

import org.apache.log4j.Logger;

/**
 * 日志注入
 */
public interface ILoggerSetter {

	void setLogger(Logger logger);
}
