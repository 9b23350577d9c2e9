package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * The program's symbols (labels) and their addresses, both ways. Subclasses fill the maps from the
 * program's executable in importSymbols().
 */
public abstract class Symbols {

    protected final Debugger debugger;

    protected final Map<BigInteger, String> addrToSymMap = new HashMap<BigInteger, String>();
    protected final Map<String, BigInteger> symToAddrMap = new HashMap<String, BigInteger>();

    public Symbols(Debugger debugger) {
        this.debugger = debugger;
    }

    /**
     * Reads the symbols of the current program into the maps.
     *
     * @return whether the symbols were read without error
     */
    public abstract boolean importSymbols();

    /**
     * @return the symbol at the address, or null if there is none
     */
    public String lookupSymbol(BigInteger address) {
        return addrToSymMap.get(address);
    }

    /**
     * @return the address of the symbol, or null if there is no such symbol
     */
    public BigInteger lookupAddress(String symbol) {
        return symToAddrMap.get(symbol);
    }
}
