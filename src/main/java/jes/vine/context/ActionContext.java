package jes.vine.context;

import java.util.HashMap;

/**
 * The values handed to an IActionTrigger, by name.
 */
public class ActionContext extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
