/*
 * An exponential smoother: the first value passes through unchanged, and each later value is
 * blended with the previous output, weighted by alpha. For example, with alpha 0.8, inputs 10 then
 * 20 give 10 then 12.
 */
package app.common;

public class LowPassFilter {
	private boolean first = true;
	private double smoothedVal;
	private double alpha;

	public LowPassFilter(double a){
		alpha = a;
	}

	public double filter(double newVal) {
		double res = newVal;
		if (!first) {
			res = smoothedVal * alpha + (1 - alpha) * newVal;
		}
		smoothedVal = res;
		first = false;
		return res;
	}

}
