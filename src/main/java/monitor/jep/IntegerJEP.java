package monitor.jep;

import org.lsmp.djep.groupJep.GroupJep;
import org.lsmp.djep.groupJep.groups.Integers;

/**
 * A JEP parser whose numbers are integers (BigInteger): literals, register variables and memory
 * reads are added, subtracted, multiplied, divided and compared exactly, with no floating point.
 */
public class IntegerJEP extends GroupJep {

    /**
     * Creates a parser over the group of integers.
     */
    public IntegerJEP() {
        super(new Integers());
    }

}
