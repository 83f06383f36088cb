package com.zalraria.log;

import org.apache.log4j.q;

/**
 * 日志注入
 */
public interface ILoggerSetter {

	void setLogger(q logger);
}
