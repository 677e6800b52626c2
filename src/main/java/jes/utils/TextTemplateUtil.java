/*
 * Merges Velocity templates found on the classpath with a model map and returns the text. One
 * engine is built when the class loads, reading and writing UTF-8, logging through Log4j and
 * loading a shared macro library.
 */
package jes.utils;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * 文本模板工具：用 Velocity 合并类路径下的模板（UTF-8）
 */
public class TextTemplateUtil {

	private static final String ENCODING = "UTF-8";

	private static final VelocityEngine ENGINE = createEngine();

	private static VelocityEngine createEngine() {
		Properties p = new Properties();
		p.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
		p.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
		p.setProperty(RuntimeConstants.INPUT_ENCODING, ENCODING);
		p.setProperty(RuntimeConstants.OUTPUT_ENCODING, ENCODING);
		p.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, Log4JLogChute.class.getName());
		p.setProperty(Log4JLogChute.RUNTIME_LOG_LOG4J_LOGGER, "org.apache.velocity");
		// Macros defined in vm/macros.vm are available to every template merged through this
		// engine.
		p.setProperty(RuntimeConstants.VM_LIBRARY, "vm/macros.vm");
		VelocityEngine engine = new VelocityEngine();
		engine.init(p);
		return engine;
	}

	public static String mergingByClassPath(String classpathResource, Map<String, Object> model) {
		// The leading slash is stripped, so /a/b.vm and a/b.vm name the same template.
		String name = classpathResource.startsWith("/") ? classpathResource.substring(1) : classpathResource;
		Template template = ENGINE.getTemplate(name, ENCODING);
		VelocityContext context = model == null ? new VelocityContext()
				: new VelocityContext(new HashMap<String, Object>(model));
		StringWriter writer = new StringWriter();
		template.merge(context, writer);
		return writer.toString();
	}
}
