package jes.subsystem;

/**
 * Called by PluginService.forEach once for every plugin bean of type T.
 */
public interface PluginCaller<T> {

	void call(T plugin);
}
