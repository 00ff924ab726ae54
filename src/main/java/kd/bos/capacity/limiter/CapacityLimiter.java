package kd.bos.capacity.limiter;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class CapacityLimiter {
	/**
	 * Throws KDException when the value is over the scene's maximum.
	 */
	public static void limit(CapacityScene scene, long value, String info) {
		long max = scene.getMax();
		if (value > max) {
			throw new KDException(BosErrorCode.bOS, String.format("%s over the limit (%s): %d %s, maximum %d %s",
					scene.getDesc(), info, value, scene.getShowUnit(), max, scene.getShowUnit()));
		}
	}
}
