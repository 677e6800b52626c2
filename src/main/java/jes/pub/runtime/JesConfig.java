/*
 * Loads /jes.properties from the classpath as UTF-8 once, when the class is initialized, and
 * answers lookups from the static Properties with defaults supplied by the caller.
 */
package jes.pub.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 系统配置：读取类路径下的 /jes.properties（UTF-8）
 */
public class JesConfig {

	private static final Logger logger = Logger.getLogger(JesConfig.class);

	private static final String CONFIG_FILE = "/jes.properties";

	/**
	 * A missing file gives empty Properties and a read error is only logged, so lookups fall back
	 * to their defaults rather than class initialization failing.
	 */
	private static final Properties CONFIG = load();

	private static Properties load() {
		Properties p = new Properties();
		InputStream in = JesConfig.class.getResourceAsStream(CONFIG_FILE);
		if (in == null) {
			logger.warn("配置文件" + CONFIG_FILE + "不存在，使用默认值");
			return p;
		}
		try {
			p.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			logger.error("配置文件" + CONFIG_FILE + "读取失败", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				logger.error("配置文件" + CONFIG_FILE + "关闭失败", e);
			}
		}
		return p;
	}

	public static String getConfigValue(String key, String def) {
		String v = CONFIG.getProperty(key);
		// Only an absent key gives def; a key present with an empty value returns the empty
		// string.
		return v == null ? def : v;
	}

	public static long getConfigValue(String key, long def) {
		String v = CONFIG.getProperty(key);
		// Blank or non-numeric values such as "12a" give def, while " 30 " is trimmed and parses
		// as 30.
		if (v == null || v.trim().length() == 0) {
			return def;
		}
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			logger.warn("配置项" + key + "不是整数：" + v + "，使用默认值" + def);
			return def;
		}
	}
}
