package jes.subsystem.s;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Runs tasks in the background on a small pool of daemon threads. A task runs with the Login of
 * the thread that handed it over.
 */
@Service
public class AsynRunner {

	private static final Logger logger = Logger.getLogger(AsynRunner.class);
	private static final int THREADS = 4;

	private final ExecutorService executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "jes-asyn-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Returns at once; the task runs later on a pool thread. An exception from the task is
	 * logged.
	 */
	public void run(final Runnable task) {
		final Login login = LoginManager.getLogin();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				LoginManager.setLogin(login);
				try {
					task.run();
				} catch (Throwable e) {
					logger.error("后台任务执行失败", e);
				} finally {
					LoginManager.setLogin(null);
				}
			}
		});
	}
}
