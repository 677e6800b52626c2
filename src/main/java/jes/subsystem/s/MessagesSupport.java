/*
 * Looks up message text by code in a properties file read once from the classpath as UTF-8,
 * falling back to the caller's default text, then fills {0}-style placeholders with MessageFormat
 * when arguments are given.
 */
package jes.subsystem.s;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 国际化消息：按编码查类路径下的 messages.properties（UTF-8），查不到时用默认消息
 */
public class MessagesSupport {

	private static final Logger logger = Logger.getLogger(MessagesSupport.class);

	private static final String BUNDLE_FILE = "/messages.properties";

	/**
	 * Loaded once when the class initialises; a missing or unreadable file leaves it empty, so
	 * every lookup falls back to the default message.
	 */
	private static final Properties MESSAGES = load();

	private static Properties load() {
		Properties p = new Properties();
		InputStream in = MessagesSupport.class.getResourceAsStream(BUNDLE_FILE);
		if (in == null) {
			return p;
		}
		try {
			p.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			logger.error("消息文件" + BUNDLE_FILE + "读取失败", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				logger.error("消息文件" + BUNDLE_FILE + "关闭失败", e);
			}
		}
		return p;
	}

	public static String getMessage(String code, Object[] args, String defaultMsg, Locale locale) {
		String msg = code == null ? null : MESSAGES.getProperty(code);
		if (msg == null) {
			msg = defaultMsg;
		}
		// With null args the text comes back as stored, so its single quotes and braces are not
		// processed by MessageFormat.
		if (msg == null || args == null) {
			return msg;
		}
		return new MessageFormat(msg, locale == null ? Locale.getDefault() : locale).format(args);
	}
}
