package jes.pub.runtime;

/**
 * Holds the Login of the user that the current thread works for.
 */
public class LoginManager {

	private static final ThreadLocal<Login> LOGIN = new ThreadLocal<Login>();

	/**
	 * @return the current thread's login, or null when none is set
	 */
	public static Login getLogin() {
		return LOGIN.get();
	}

	/**
	 * Sets the current thread's login; null clears it.
	 */
	public static void setLogin(Login login) {
		if (login == null) {
			LOGIN.remove();
		} else {
			LOGIN.set(login);
		}
	}

	/**
	 * @return the user id of the current thread's login, or null when none is set
	 */
	public static String getUserId() {
		Login login = LOGIN.get();
		return login == null ? null : login.getUserId();
	}
}
