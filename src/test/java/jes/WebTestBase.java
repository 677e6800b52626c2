/*
 * Boots the whole Spring web context from spring-context.xml over src/main/webapp. Before each
 * test it rebuilds a MockMvc over that context, and subclasses send their requests through the
 * shared mvc field. The filter chain follows the running program: forced UTF-8 encoding first,
 * then the sign-in filter.
 */
package jes;

import jes.stub.SignInFilter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;

/** The whole Spring context over the stand-in database, with the web.xml filters, as the program runs. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-context.xml")
public abstract class WebTestBase {
	@Autowired
	protected WebApplicationContext wac;
	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		CharacterEncodingFilter encoding = new CharacterEncodingFilter();
		encoding.setEncoding("UTF-8");
		// Forcing overrides any charset a request declares, so Chinese parameters such as 英镑 and
		// answers such as 美元 are always decoded and written as UTF-8.
		encoding.setForceEncoding(true);
		// Order matters: the encoding filter must set the charset before SignInFilter or any later
		// code reads a parameter, since a servlet request fixes its charset at the first parameter
		// read.
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(encoding, new SignInFilter()).build();
	}
}
