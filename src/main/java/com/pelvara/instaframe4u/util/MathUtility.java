package com.pelvara.instaframe4u.util;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.List;

/**
 * Point hit tests.
 */
public class MathUtility {

	/**
	 * Same bounds as Rect.contains: left and top inside, right and bottom outside.
	 */
	public static boolean isPointInRect(float x, float y, Rect rect) {
		return x >= rect.left && x < rect.right && y >= rect.top && y < rect.bottom;
	}

	/**
	 * Even-odd ray test against the polygon whose corners are given in order.
	 */
	public static boolean isPointInPolygon(float x, float y, List<PointF> points) {
		boolean inside = false;
		int n = points.size();
		for (int i = 0, j = n - 1; i < n; j = i++) {
			PointF a = points.get(i);
			PointF b = points.get(j);
			if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
				inside = !inside;
			}
		}
		return inside;
	}
}
