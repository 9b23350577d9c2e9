/*
 * Arm debugger built on the NDebugger base: register setup is left entirely to the parent class,
 * and expressions are evaluated by an ArmExpressionEvaluator bound to this debugger.
 */
package monitor.architecture.arm.debugger.gdb;

import monitor.architecture.arm.debugger.ArmExpressionEvaluator;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.nios2.debugger.NDebugger;

public abstract class ArmGDBDebugger extends NDebugger {


  @Override
  protected boolean initRegisters() {
    if (!super.initRegisters()) {
      return false;
    }

    return true;
  }


  @Override
  public ExpressionEvaluator createExpressionEvaluator() {
    return new ArmExpressionEvaluator(this);
  }
}
