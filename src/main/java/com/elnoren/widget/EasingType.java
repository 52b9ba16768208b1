/*
 * Holds only the Type enum, which ElasticInterpolator reads to pick the easing direction.
 */
package com.elnoren.widget;

/**
 * 缓动的方向
 */
public class EasingType {
	public enum Type {
		IN, OUT, INOUT
	}
}
