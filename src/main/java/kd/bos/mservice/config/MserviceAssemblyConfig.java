package kd.bos.mservice.config;

import kd.bos.util.SystemProperties;

public class MserviceAssemblyConfig {
	/**
	 * The booter type setting "mservice.booter.type", "springboot" for example; "" when none is
	 * set.
	 */
	public static String getMserviceBooterType() {
		return SystemProperties.getWithEnv("mservice.booter.type", "");
	}
}
