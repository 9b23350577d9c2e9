/*
 * Gives the inherited ExpressionEvaluator the ARM register names it accepts by returning one fixed
 * static list from getRegisterNameMappings, so every evaluator instance shares the same
 * name-to-number table.
 */
package monitor.architecture.arm.debugger;

import java.util.Arrays;
import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;

public class ArmExpressionEvaluator extends ExpressionEvaluator {

	public ArmExpressionEvaluator(Debugger debugger) {
		super(debugger);
	}

	@Override
	protected List<RegisterNameMapping> getRegisterNameMappings() {
		return REGISTER_NAME_MAPPINGS;
	}
	
	/**
	 * Nineteen entries map names to register numbers 0 to 15; sp, lr and pc sit beside r13, r14
	 * and r15 with the same numbers, so either spelling resolves to the same register.
	 */
	protected static final List<RegisterNameMapping> REGISTER_NAME_MAPPINGS = Arrays.asList(
			new RegisterNameMapping("r0", 0),
			new RegisterNameMapping("r1", 1),
			new RegisterNameMapping("r2", 2),
			new RegisterNameMapping("r3", 3),
			new RegisterNameMapping("r4", 4),
			new RegisterNameMapping("r5", 5),
			new RegisterNameMapping("r6", 6),
			new RegisterNameMapping("r7", 7),
			new RegisterNameMapping("r8", 8),
			new RegisterNameMapping("r9", 9),
			new RegisterNameMapping("r10", 10),
			new RegisterNameMapping("r11", 11),
			new RegisterNameMapping("r12", 12),
			new RegisterNameMapping("r13", 13),
			new RegisterNameMapping("sp", 13),
			new RegisterNameMapping("r14", 14),
			new RegisterNameMapping("lr", 14),
			new RegisterNameMapping("r15", 15),
			new RegisterNameMapping("pc", 15)
	);
}
