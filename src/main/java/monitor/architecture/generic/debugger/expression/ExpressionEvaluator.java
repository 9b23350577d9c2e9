/*
 * Evaluates debugger expressions with an integer JEP parser in which register names are variables
 * and memN functions read target memory. The constructor declares every mapped register as a
 * variable set to zero, adds one memory-read function per architecture element size and hands a
 * syntax help text to the UI. Register values reach the parser either one at a time through the
 * register listener callback or all at once through updateRegisterValues. Expression strings are
 * checked with canParse and run with evaluate or evaluateCondition, each of which parses the text
 * again.
 */
package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.jep.IntegerJEP;
import monitor.misc.NumberFormat;
import monitor.ui.dialogs.EditExpressionDialog;

import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

public class ExpressionEvaluator implements RegisterListener
{
    /**
     * Pairs a variable name used in expressions with the register id whose value it carries.
     */
    public static class RegisterNameMapping
    {
        public final String name;
        public final int regId;

        public RegisterNameMapping(String name, int regId)
        {
            this.name = name;
            this.regId = regId;
        }
    }

    protected final Debugger debugger;
    /**
     * Separate Memory built with the same block size and block limit as the debugger's; memory
     * reads use it while debug actions are in progress.
     */
    protected Memory memory;
    protected final JEP parser;

    public ExpressionEvaluator(Debugger debugger)
    {
        this.debugger = debugger;
        this.parser = new IntegerJEP();

        debugger.getRegisters().addRegisterListener(this);
        // Create a memory object to use while debugging is in progress
        Memory dbgMemory = debugger.getMemory();
        memory = new Memory(debugger, dbgMemory.getBytesPerBlock(), dbgMemory.getMaxMemoryBlocks());

        Iterator<RegisterNameMapping> regNameMappingIter = getRegisterNameMappings().iterator();
        while (regNameMappingIter.hasNext())
        {
            RegisterNameMapping regNameMapping = regNameMappingIter.next();
            // Every mapped register starts at zero until a change notification or
            // updateRegisterValues supplies a real value.
            parser.addVariable(regNameMapping.name, BigInteger.ZERO);
        }

        int[] memElemSizes = Globals.gProject.getArch().getMemoryElementSizes();
        for (int i = 0; i < memElemSizes.length; i++)
        {
            int memElemSize = memElemSizes[i];
            // The function name is the element size in bits: a 4-byte element registers mem32, a
            // 1-byte element registers mem8.
            parser.addFunction("mem" + (memElemSize * 8), new MemoryAccessFunction(memElemSize));
        }

        String syntaxDesc = getExpressionSyntaxString();
        Globals.gUIManager.getUserInterface().setString(EditExpressionDialog.STR_EXPRESSION_SYNTAX_DESCRIPTION, syntaxDesc);
    }

    @Override
    public void onRegisterValueChanged(Registers registers, int regId, BigInteger oldValue, BigInteger newValue)
    {
        Iterator<RegisterNameMapping> regNameMappingIter = getRegisterNameMappings().iterator();
        while (regNameMappingIter.hasNext())
        {
            RegisterNameMapping regNameMapping = regNameMappingIter.next();
            if (regNameMapping.regId == regId)
            {
                parser.addVariable(regNameMapping.name, newValue);
            }
        }
    }

    public Debugger getDebugger()
    {
        return debugger;
    }

    public Memory getMemory()
    {
        return memory;
    }

    /**
     * Returns null when the text is acceptable, including empty text, otherwise the parser's error
     * description, which Expression splits on newlines for logging.
     */
    public String canParse(String expr)
    {
        if (expr.length() == 0)
            return null;

        parser.parseExpression(expr);
        return parser.getErrorInfo();
    }

    public Object evaluate(String expr)
    {
        parser.parseExpression(expr);
        return parser.getValueAsObject();
    }

    /**
     * Empty text or a null result counts as true; a Boolean result is returned as is, and any
     * other result type, such as a BigInteger from r0 + 1, gives false.
     */
    public boolean evaluateCondition(String conditionStr)
    {
        if (conditionStr.equals(""))
            return true;

        parser.parseExpression(conditionStr);
        Object result = parser.getValueAsObject();
        if (result == null)
            return true;
        if (result instanceof Boolean)
            return (Boolean) result;
        else
            return false;
    }

    public void updateRegisterValues(Registers registers)
    {
        Iterator<RegisterNameMapping> regNameMappingIter = getRegisterNameMappings().iterator();
        while (regNameMappingIter.hasNext())
        {
            RegisterNameMapping regNameMapping = regNameMappingIter.next();
            // Overwrites every mapped variable with the register's current value, the bulk
            // counterpart of onRegisterValueChanged.
            parser.addVariable(regNameMapping.name, registers.getValue(regNameMapping.regId));
        }
    }

    public void refreshValues()
    {
        memory.setOperationMode(true, Memory.DiffMode.NO_DIFF);
    }

    /**
     * Defaults to no registers; without an override no register variables are declared and the
     * syntax text lists none.
     */
    protected List<RegisterNameMapping> getRegisterNameMappings()
    {
        return Collections.emptyList();
    }

    /**
     * Names at most the first three mapped registers followed by an ellipsis, and adds one memN
     * line per element size, matching the functions added in the constructor.
     */
    protected String getExpressionSyntaxString()
    {
        StringBuilder str = new StringBuilder();

        str.append("Syntax\n");
        str.append("\tRegister values:\n");
        str.append("\t\t");
        Iterator<RegisterNameMapping> regNameMappingIter = getRegisterNameMappings().iterator();
        for (int i = 0; regNameMappingIter.hasNext() && i < 3; i++)
        {
            RegisterNameMapping regNameMapping = regNameMappingIter.next();
            str.append(regNameMapping.name);
            str.append(", ");
        }
        str.append("...\n");
        str.append("\n\tNumber formats:\n");
        str.append("\t\tdecimal: ###\n");
        str.append("\t\thexadecimal: 0x###\n");
        str.append("\t\toctal: 0###\n");
        str.append("\t\tbinary: 0b###\n");
        str.append("\n\tOperators:\n");
        str.append("\t\t==, !=, <, >, <=, >=, &&, ||\n");
        str.append("\t\t+, -, *, /, %\n");
        int[] memElemSizes = Globals.gProject.getArch().getMemoryElementSizes();
        str.append("\n\tAccessing memory:\n");
        for (int j = 0; j < memElemSizes.length; j++)
        {
            str.append("\t\tmem");
            str.append(memElemSizes[j] * 8);
            str.append("( address ): ");
            str.append(Globals.gProject.getArch().getMemoryElementSizeName(memElemSizes[j]));
            str.append(" value at address\n");
        }

        return str.toString();
    }

    protected class MemoryAccessFunction extends PostfixMathCommand
    {
        protected final int nBytes;

        public MemoryAccessFunction(int nBytes)
        {
            // Declares a single argument, the address, for JEP's argument checking.
            this.numberOfParameters = 1;
            this.nBytes = nBytes;
        }

        @Override
        public void run(Stack inStack) throws ParseException
        {
            checkStack(inStack);

            Object addressParam = inStack.pop();
            if (addressParam instanceof BigInteger)
            {
                BigInteger address = (BigInteger) addressParam;
                // While debug actions run, reads go to the evaluator's own Memory; otherwise they
                // go to the debugger's memory.
                Memory memoryToUse = debugger.areDebugActionsInProgress() ? memory : debugger.getMemory();

                BigInteger value;
                try
                {
                    value = memoryToUse.getValue(address, nBytes);
                }
                catch (MemoryAddressException e)
                {
                    Logger.error("ERROR: Memory address '" + Globals.gProject.getArch().convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
                            + "' is not aligned to " + nBytes + "-byte boundary. Can not evaluate condition.");
                    // On an alignment or read error the problem is logged and UNMAPPED_VALUE is
                    // pushed, so the enclosing expression still evaluates instead of failing.
                    value = Memory.UNMAPPED_VALUE;
                }
                catch (DebuggerException e)
                {
                    Logger.error("ERROR: Error reading from memory address '" + Globals.gProject.getArch().convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
                            + ". Can not evaluate condition. (" + e + ")");
                    value = Memory.UNMAPPED_VALUE;
                }

                inStack.push(value);
            }
            else
            {
                // Only a BigInteger address is accepted; a Boolean argument such as mem32(r0 == 1)
                // ends here.
                throw new ParseException("Invalid parameter type");
            }
        }

    }

}
