package monitor.architecture.nios2.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.expression.Expression;

import org.junit.Test;

/**
 * Watch expressions over the Nios II registers and memory, as the watch window evaluates them.
 */
public class NExpressionEvaluatorTest {

    @Test
    public void watchExpressionCombinesRegistersArithmeticAndMemory() throws Exception {
        TestTarget target = new TestTarget();
        target.registers[27] = BigInteger.valueOf(0x1000); // sp
        target.registers[2] = BigInteger.valueOf(7);
        target.putWord(0x1008, 0x12345678);
        target.debugger.getRegisters().refreshAllValues();

        Expression watch = new Expression();
        assertTrue(watch.setExpressionString("mem32(sp + 0x8) - r2 * 2"));
        assertEquals(BigInteger.valueOf(0x12345678 - 14), watch.evaluate());
        assertTrue(watch.setExpressionString("mem8(0x100B) % 0x10 + mem16(sp + 010) / 0b10"));
        assertEquals(BigInteger.valueOf(0x2 + 0x5678 / 2), watch.evaluate());
        // A name that is no register does not parse.
        assertFalse(watch.setExpressionString("r32 + 1"));
    }
}
