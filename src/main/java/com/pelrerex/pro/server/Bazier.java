package com.pelrerex.pro.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Smooths a polyline into a curve of cubic Bezier pieces (Catmull-Rom tangents) through every
 * given point, for the day sleep curve.
 */
public class Bazier {

	/** Points drawn per piece between two given points. */
	private static final int STEPS = 8;

	public static class CvPoint {
		public float x;
		public float y;
		/** A marker's kind (-101 asleep, -102 awake, -103 out of bed, -104 back), 0 for a plain point. */
		public int status;
		public int statusValues;

		public CvPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public CvPoint(float x, float y, int status, int statusValues) {
			this(x, y);
			this.status = status;
			this.statusValues = statusValues;
		}
	}

	/**
	 * The curve through the points in their order; null for no points.
	 */
	public List<CvPoint> createCurve1(CvPoint[] points) {
		if (points == null || points.length == 0) {
			return null;
		}
		List<CvPoint> curve = new ArrayList<CvPoint>();
		int n = points.length;
		curve.add(new CvPoint(points[0].x, points[0].y));
		for (int i = 0; i < n - 1; i++) {
			CvPoint p0 = points[i > 0 ? i - 1 : i];
			CvPoint p1 = points[i];
			CvPoint p2 = points[i + 1];
			CvPoint p3 = points[i + 2 < n ? i + 2 : i + 1];
			float c1x = p1.x + (p2.x - p0.x) / 6;
			float c1y = p1.y + (p2.y - p0.y) / 6;
			float c2x = p2.x - (p3.x - p1.x) / 6;
			float c2y = p2.y - (p3.y - p1.y) / 6;
			for (int s = 1; s <= STEPS; s++) {
				float t = (float) s / STEPS;
				float u = 1 - t;
				float a = u * u * u;
				float b = 3 * u * u * t;
				float c = 3 * u * t * t;
				float d = t * t * t;
				curve.add(new CvPoint(a * p1.x + b * c1x + c * c2x + d * p2.x, a * p1.y + b * c1y + c * c2y + d * p2.y));
			}
		}
		return curve;
	}
}
