package jes.pub.vine;

import jes.vine.context.ActionContext;

/**
 * An action run when a flow step fires; the context carries the step's values (reportId,
 * dataDate, instId, TIGGER_PARAMS...).
 */
public interface IActionTrigger {

	int trigger(ActionContext ctx);
}
