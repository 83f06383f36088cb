/*
 * Two-level list of provinces, each holding its own list of cities.
 */
package com.zalraria.model;

import java.util.List;

/** 省市列表（字符串资源citys，JSON字段与属性同名） */
public class AreaBean {
	public List<Province> citylist;

	public static class Province {
		public String name;
		public String code;
		public List<City> citys;
	}

	public static class City {
		public String name;
		/**
		 * City codes are ints while province codes are strings.
		 */
		public int code;
	}
}
