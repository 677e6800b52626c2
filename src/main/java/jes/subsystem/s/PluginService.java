package jes.subsystem.s;

import jes.subsystem.PluginCaller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Plugins are the beans of the application context that implement a plugin type.
 */
@Service
public class PluginService {

	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Calls caller once for every bean of the given type; not at all when there is none.
	 */
	public <T> void forEach(Class<T> type, PluginCaller<T> caller) {
		for (T plugin : applicationContext.getBeansOfType(type).values()) {
			caller.call(plugin);
		}
	}
}
