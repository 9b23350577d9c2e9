package monitor.architecture.nios2.debugger.trace;

/**
 * One Nios II trace message: a 4-bit type and 32 bits of data. Types 8 and 10 carry a full
 * instruction address and are synchronization points; type 1 packs two-bit branch outcomes, type 2
 * an exception, type 9 the destination of an indirect branch.
 */
public class Message {
    protected final long data;
    protected final byte type;

    public Message(long data, byte type) {
        this.data = data;
        this.type = type;
    }

    public long getData() {
        return data;
    }

    public byte getType() {
        return type;
    }

    public boolean isSyncPoint() {
        return (type == 8) || (type == 10);
    }

    @Override
    public String toString() {
        return "type " + type + ", data 0x" + Long.toHexString(data);
    }
}
