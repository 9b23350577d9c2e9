/*
 * Keeps a cached BigInteger value and a changed flag for each register, indexed by register id
 * from 0 to count-1. It reaches the target only through its Debugger's readRegisterValue and
 * writeRegisterValue. setValue writes and then reads back one register, and refreshAllValues reads
 * them all. Both funnel into setValueInternal, which updates the cache, sets the changed flag and
 * notifies register listeners only when the value actually differs. Subclasses name the registers
 * and identify the program counter, stack pointer and frame pointer.
 */
package monitor.architecture.generic.debugger;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.ui.EventListenerList;

/**
 * Abstract class for interfacing processor registers.
 *
 */
public abstract class Registers {

    protected Debugger debugger;
    protected BigInteger[] values;
    protected boolean[] changed;

    /**
     * All values start at zero and all flags start false, so the first refresh marks every nonzero
     * register as changed.
     */
    public Registers(Debugger debugger, int registerCount) {
        this.debugger = debugger;
        this.values = new BigInteger[registerCount];
        for (int i = 0; i < values.length; i++) {
            this.values[i] = BigInteger.ZERO;
        }
        this.changed = new boolean[registerCount];
        this.registerListeners = new EventListenerList<RegisterListener>();
    }

    public Debugger getDebugger() {
        return debugger;
    }

    public abstract String getName(int regId);

    public abstract int getProgramCounter();

    public abstract int getStackPointer();

    public abstract int getFramePointer();

    public abstract boolean isEditable(int regId);

    public abstract int[] getRegisterIDMap();

    public abstract int[] getRegisterIndexMap();

    public int getCount() {
        return values.length;
    }

    /**
     * Returns the cached value without contacting the target; an id outside 0..count-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public BigInteger getValue(int regId) {
        return values[regId];
    }

    /**
     * If the cached value already equals newValue, the target is not touched. Otherwise the value
     * read back is what gets cached and reported, not the requested one. Errors arrive only as
     * DebuggerException; the return value is always true.
     */
    public boolean setValue(int regId, BigInteger newValue) throws DebuggerException {
        if (!values[regId].equals(newValue)) {
            debugger.writeRegisterValue(regId, newValue);

            //read value from specific register.
            newValue = debugger.readRegisterValue(regId);
            setValueInternal(regId, newValue);
        }
        return true;
    }

    /**
     * Copies values up to the shorter of the two register counts and ignores a null source. It
     * touches neither changed flags nor listeners.
     */
    public void copyRegisters(Registers toCopy) {
        if (toCopy != null) {
            for (int regId = 0; regId < values.length; regId++) {
                if (regId < toCopy.values.length) {
                    values[regId] = toCopy.values[regId];
                }
            }
        }
    }

    public boolean hasChanged(int regId) {
        return changed[regId];
    }

    public void setChanged(int regId, boolean changed) {
        this.changed[regId] = changed;
    }

    public void clearChangedFlags() {
        for (int i = 0; i < changed.length; i++) {
            changed[i] = false;
        }
    }

    //RegisterChangedListener
    private EventListenerList<RegisterListener> registerListeners;

    public void addRegisterListener(RegisterListener listener) {
        registerListeners.addListener(listener);
    }

    public boolean removeRegisterListener(RegisterListener listener) {
        return registerListeners.removeListener(listener);
    }
    //[end]RegisterChangedListener

    public void refreshAllValues(boolean nofityListeners) throws DebuggerException {
        // Each flag is cleared before its read, so afterwards a flag is true only if the value
        // moved. Example: a cached 5 read back as 5 leaves false; read as 7, it sets true.
        for (int regId = 0; regId < values.length; regId++) {
            changed[regId] = false;
            setValueInternal(regId, debugger.readRegisterValue(regId), nofityListeners);
        }
    }

    public void refreshAllValues() throws DebuggerException {
        this.refreshAllValues(true);
    }

    /**
     * An equal value does nothing: no flag is set and no event is sent. The old value is captured
     * before overwriting so listeners receive both.
     */
    protected void setValueInternal(int regId, BigInteger newValue, boolean notifyListeners) {
        if (!values[regId].equals(newValue)) {
            changed[regId] = true;
            BigInteger oldValue = values[regId];
            values[regId] = newValue;
            if (notifyListeners) {
                onRegisterValueChanged(regId, oldValue, newValue);
            }
        }
    }

    protected void setValueInternal(int regId, BigInteger newValue) {
        this.setValueInternal(regId, newValue, true);
    }

    protected void onRegisterValueChanged(int regId, BigInteger oldValue, BigInteger newValue) {
        try {
            // The method is resolved reflectively; a missing signature on RegisterListener
            // surfaces as a RuntimeException.
            registerListeners.invoke(RegisterListener.class.getMethod("onRegisterValueChanged", Registers.class, int.class, BigInteger.class, BigInteger.class), this, regId, oldValue, newValue);
        } catch (java.lang.NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
}
