/*
 * Static settings read app-wide; version and clientType start out null.
 */
package com.gartetor.util;

/**
 * 产品配置：产品id、版本（为空时用安装包的版本名）和定制的客户端类型
 */
public class ProductConfig {

	public static int productId = 1;

	public static String version;

	public static String clientType;
}
