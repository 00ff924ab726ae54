/*
 * Pairs a key with a value, both fixed when built; KConfigCenterSourceSave.getData makes one for
 * each row it reads.
 */
package kd.bos.config.client.configcenter;

public class ConfigDTO {
	private final String key;
	private final Object value;

	public ConfigDTO(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
