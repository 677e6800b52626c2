/*
 * Smoke-checks the full web context against the database: getCurrRate.ajax, routed by its f
 * parameter, must answer 200 with a JSON array whose entries include foreignCurr USD and
 * foreignName 美元.
 */
package jes;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;

public class StartTest extends WebTestBase {
	@Test
	public void handlerAnswersFromTheDatabase() throws Exception {
		mvc.perform(get("/getCurrRate.ajax").param("f", "wang.0001.getCurrRate")).andExpect(status().isOk())
				.andExpect(jsonPath("$[*].foreignCurr", hasItem("USD")))
				.andExpect(jsonPath("$[*].foreignName", hasItem("美元")));
	}
}
