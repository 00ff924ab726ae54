package kd.bos.capacity.limiter;

/**
 * A capacity that is limited: its maximum is the long system property named by the max limit
 * property key, else the default maximum.
 */
public class CapacityScene {
	private final String desc;
	private final long defaultMax;
	private String showUnit = "";
	private String maxLimitPropKey;

	public CapacityScene(String name, String desc, long defaultMax, boolean enable, boolean monitor, boolean alarm) {
		this.desc = desc;
		this.defaultMax = defaultMax;
	}

	public String getDesc() {
		return desc;
	}

	public long getMax() {
		return maxLimitPropKey == null ? defaultMax : Long.getLong(maxLimitPropKey, defaultMax);
	}

	public String getShowUnit() {
		return showUnit;
	}

	public void setShowUnit(String showUnit) {
		this.showUnit = showUnit;
	}

	public void setMaxLimitPropKey(String maxLimitPropKey) {
		this.maxLimitPropKey = maxLimitPropKey;
	}
}
