package com.pelrerex.pro.rawdata;

/**
 * Splits the bed sensor's raw samples into a breath wave and a heart wave for the raw-data
 * screen. The baseline (a very slow average) is taken off; the breath wave is the slow part of the
 * rest and the heart wave the quick part left over. Each sample gives one record of four floats:
 * breath wave, heart wave, breath amplitude and heart amplitude. controlFlag 3 (out of bed) gives
 * flat records, 1 (breath too low) a flat breath, 2 (heart too low) a flat heart.
 */
public class ParseRawData {

	private static final float BASE_RATE = 0.005f;
	private static final float BREATH_RATE = 0.05f;
	private static final float HEART_RATE = 0.3f;

	private boolean started;
	private float base;
	private float breath;
	private float heart;

	/**
	 * Starts a new stream: the next sample sets the baseline.
	 */
	public void init() {
		started = false;
		base = 0;
		breath = 0;
		heart = 0;
	}

	public void end() {
		init();
	}

	public float[] parse(int[] raw, short controlFlag) {
		float[] out = new float[raw.length * 4];
		for (int i = 0; i < raw.length; i++) {
			float v = raw[i];
			if (!started) {
				base = v;
				started = true;
			}
			base += (v - base) * BASE_RATE;
			float ac = v - base;
			breath += (ac - breath) * BREATH_RATE;
			heart += ((ac - breath) - heart) * HEART_RATE;
			if (controlFlag == 3) {
				continue;
			}
			if (controlFlag != 1) {
				out[i * 4] = breath;
				out[i * 4 + 2] = Math.abs(breath);
			}
			if (controlFlag != 2) {
				out[i * 4 + 1] = heart;
				out[i * 4 + 3] = Math.abs(heart);
			}
		}
		return out;
	}
}
