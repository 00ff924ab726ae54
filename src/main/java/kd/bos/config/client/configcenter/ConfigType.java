/*
 * Kinds of config center; DB is the only constant.
 */
package kd.bos.config.client.configcenter;

public enum ConfigType {
	DB
}
