package monitor.architecture.nios2.debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;

/**
 * Expression evaluator for NiosII processor: r0 to r31, their ABI names, pc and the control
 * registers are variables of the expressions.
 */
public class NExpressionEvaluator extends ExpressionEvaluator {

	public NExpressionEvaluator(Debugger debugger) {
		super(debugger);
	}

	@Override
	protected List<RegisterNameMapping> getRegisterNameMappings() {
		return REGISTER_NAME_MAPPINGS;
	}

	/**
	 * r0 to r31 have IDs 0 to 31, the pc 32 and the control registers status to cpuid 33 to 38. The
	 * ABI names share the IDs of their general registers, so both names reach one register.
	 */
	protected static final List<RegisterNameMapping> REGISTER_NAME_MAPPINGS;

	static {
		List<RegisterNameMapping> mappings = new ArrayList<RegisterNameMapping>();
		for (int regId = 0; regId < 32; regId++) {
			mappings.add(new RegisterNameMapping("r" + regId, regId));
		}
		String[] abiNames = { "zero", "at", "et", "bt", "gp", "sp", "fp", "ea", "ba", "ra" };
		int[] abiIds = { 0, 1, 24, 25, 26, 27, 28, 29, 30, 31 };
		for (int i = 0; i < abiNames.length; i++) {
			mappings.add(new RegisterNameMapping(abiNames[i], abiIds[i]));
		}
		String[] otherNames = { "pc", "status", "estatus", "bstatus", "ienable", "ipending", "cpuid" };
		for (int i = 0; i < otherNames.length; i++) {
			mappings.add(new RegisterNameMapping(otherNames[i], 32 + i));
		}
		REGISTER_NAME_MAPPINGS = Collections.unmodifiableList(mappings);
	}
}
