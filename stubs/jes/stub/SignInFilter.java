package jes.stub;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;

/**
 * Stand-in for the sign-in service, which is not rebuilt: every request runs as the user and
 * institution named in jes.properties (login.userId, login.instId).
 */
public class SignInFilter implements Filter {

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		LoginManager.setLogin(new Login(JesConfig.getConfigValue("login.userId", "admin"),
				JesConfig.getConfigValue("login.instId", "HO0001")));
		try {
			chain.doFilter(req, resp);
		} finally {
			LoginManager.setLogin(null);
		}
	}

	public void destroy() {
	}
}
