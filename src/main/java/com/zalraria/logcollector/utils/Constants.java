package com.zalraria.logcollector.utils;

public class Constants {
	
	//debug 开关
	public static boolean DEBUG = false;
	
	//client id，ANDROID
	public static String CLIENT_ID = "ANDROID";
}
