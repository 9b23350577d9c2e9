#!/usr/bin/env python3
"""Stand-in for the board's GDB servers: nios2-gdb-server (Nios II) and up_hps (ARM Cortex-A9).

The board is emulated by QEMU (qemu-system-nios2 -M 10m50-ghrd / qemu-system-arm -M
xilinx-zynq-a9), started halted with its gdb stub on a free local port. This adapter runs the
ARM preloader (--preloader) up to --preloaderaddr, loads the SREC through the stub (a server
started without one reloads the SREC last loaded on the cable: the board's memory keeps it),
listens on the port the program asked for (127.0.0.1 only), prints the server's success lines
once it listens, and then forwards the program's packets to QEMU, adding
what QEMU's stub lacks: stop replies that carry every register the program counts, the ARM CPSR
as register 16, qProcessID, ARM semihosting as %shout / %shin / w packets, and an empty Nios II
trace buffer. Like a board's server it continues past a breakpoint at the PC, stops after (not
before) the ARM access that hits a watchpoint, and keeps the breakpoints over the board's restart
after the ARM program's exit. It exits (killing QEMU) on D or when the program disconnects.

Usage: gdbserver_adapter.py nios2|arm <the server's own arguments>
Set BOARD_STANDIN_LOG=<file> to log the packets.
"""
import ctypes, os, re, select, signal, socket, subprocess, sys, tempfile, threading, time

ARCH = sys.argv[1]
ARGS = sys.argv[2:]
NIOS = ARCH == 'nios2'
REG_COUNT = 39 if NIOS else 17          # registers the program counts
PC_REG = 0x20 if NIOS else 0xf
LOG = os.environ.get('BOARD_STANDIN_LOG')
STATE_DIR = os.path.join(tempfile.gettempdir(), 'board-standin-%d' % os.getuid())
libc = ctypes.CDLL(None)


def log(*a):
    if LOG:
        with open(LOG, 'a') as f:
            print(time.strftime('%H:%M:%S'), ARCH, *a, file=f)


def opt(name, default=None):
    """Value after `name` (or of `name=value`) in the arguments."""
    for i, a in enumerate(ARGS):
        if a == name and i + 1 < len(ARGS):
            return ARGS[i + 1]
        if a.startswith(name + '='):
            return a[len(name) + 1:]
    return default


def board_id():
    """Names the board by its cable, for the UART socket and the last loaded SREC."""
    return re.sub(r'[^\w.-]', '_', opt('-c') or opt('--cable') or 'cable')


def read_srec(path):
    """Returns ([(address, bytes)], start address) of an S-record file."""
    blocks, start = [], None
    with open(path) as f:
        for line in f:
            line = line.strip()
            if len(line) < 4 or line[0] != 'S':
                continue
            kind, data = line[1], bytes.fromhex(line[4:])
            alen = {'1': 2, '2': 3, '3': 4, '7': 4, '8': 3, '9': 2}.get(kind)
            if alen is None:
                continue
            addr = int.from_bytes(data[:alen], 'big')
            if kind in '123':
                blocks.append((addr, data[alen:-1]))
            else:
                start = addr
    if not blocks:
        raise ValueError('%s holds no data records' % path)
    return blocks, start


def checksum(s):
    return '%02x' % (sum(s.encode('latin-1')) & 0xff)


class Qemu:
    """The emulated board and a gdb client to its stub (no-ack mode)."""

    def __init__(self):
        with socket.socket() as s:
            s.bind(('127.0.0.1', 0))
            self.port = s.getsockname()[1]
        if NIOS:
            self.uart = os.path.join(STATE_DIR, board_id() + '.uart')
            for path in (self.uart, self.uart + '.board'):
                if os.path.exists(path):
                    os.unlink(path)
            cmd = ['qemu-system-nios2', '-M', '10m50-ghrd',
                   '-serial', 'unix:%s.board,server=on,wait=off' % self.uart]
        else:
            cmd = ['qemu-system-arm', '-M', 'xilinx-zynq-a9', '-m', '1G', '-serial', 'null',
                   '-semihosting-config', 'enable=on,target=gdb']
        cmd += ['-S', '-gdb', 'tcp:127.0.0.1:%d' % self.port, '-nographic', '-monitor', 'none',
                '-nic', 'none']
        self.proc = subprocess.Popen(cmd, stdin=subprocess.DEVNULL, stdout=subprocess.DEVNULL,
                                     stderr=subprocess.DEVNULL,
                                     preexec_fn=lambda: libc.prctl(1, signal.SIGKILL))  # dies with us
        for _ in range(100):
            try:
                self.sock = socket.create_connection(('127.0.0.1', self.port))
                break
            except OSError:
                if self.proc.poll() is not None:
                    raise RuntimeError('the emulator did not start: ' + ' '.join(cmd))
                time.sleep(0.1)
        else:
            raise RuntimeError('the emulator did not open its gdb port')
        if NIOS:
            board = socket.socket(socket.AF_UNIX)
            board.connect(self.uart + '.board')
            threading.Thread(target=relay_uart, args=(board, self.uart), daemon=True).start()
        self.buf = b''
        self.send('QStartNoAckMode')
        self.recv()                               # '+' then OK

    def send(self, pkt):
        log('->qemu', pkt[:200])
        self.sock.sendall(('$%s#%s' % (pkt, checksum(pkt))).encode('latin-1'))

    def recv(self):
        """Next packet from QEMU (None when it has gone)."""
        while True:
            m = re.search(rb'\$([^#]*)#..', self.buf)
            if m:
                self.buf = self.buf[m.end():]
                pkt = m.group(1).decode('latin-1')
                log('<-qemu', pkt[:200])
                return pkt
            data = self.sock.recv(65536)
            if not data:
                return None
            self.buf += data

    def ask(self, pkt):
        self.send(pkt)
        return self.recv()

    def write_mem(self, addr, data):
        for i in range(0, len(data), 1024):
            chunk = data[i:i + 1024]
            if self.ask('M%x,%x:%s' % (addr + i, len(chunk), chunk.hex())) != 'OK':
                raise RuntimeError('could not write memory at 0x%x' % (addr + i))

    def read_mem(self, addr, length):
        return bytes.fromhex(self.ask('m%x,%x' % (addr, length))) if length else b''

    def load(self, path):
        blocks, start = read_srec(path)
        for addr, data in blocks:
            self.write_mem(addr, data)
        if start is not None:
            self.set_register(PC_REG, (start & ~1).to_bytes(4, 'little').hex())
            if not NIOS:                              # CPSR's T bit: a Thumb entry point
                cpsr = int.from_bytes(bytes.fromhex(self.registers()[16]), 'little')
                cpsr = cpsr & ~0x20 | (start & 1) << 5
                self.set_register(16, cpsr.to_bytes(4, 'little').hex())
        return sum(len(d) for a, d in blocks)

    # QEMU answers p/P only after a target description was read, and has none for Nios II,
    # so registers go through g/G. Offsets in QEMU's g reply of the program's registers: ARM's
    # CPSR (16) follows r0-r15, eight 12-byte FPA registers and FPS.
    OFFSETS = [i * 8 for i in range(REG_COUNT)] if NIOS else [i * 8 for i in range(16)] + [328]

    def registers(self):
        """The program's registers, each as 8 hex digits in target byte order."""
        g = self.ask('g')
        return [g[o:o + 8] for o in self.OFFSETS]

    def set_register(self, n, value):
        g = self.ask('g')
        o = self.OFFSETS[n]
        return self.ask('G' + g[:o] + value + g[o + 8:])

    def kill(self):
        self.proc.kill()
        self.proc.wait()


def relay_uart(board, path):
    """Relays the board's UART to one terminal at a time on the socket path, keeping what the
    program writes while no terminal is connected, as the JTAG UART's FIFO does."""
    listener = socket.socket(socket.AF_UNIX)
    listener.bind(path)
    listener.listen(1)
    term, kept = None, b''
    while True:
        for s in select.select([board, listener] + ([term] if term else []), [], [])[0]:
            if s is listener:
                term = listener.accept()[0]
                term.sendall(kept)
                kept = b''
                continue
            data = s.recv(4096)
            if s is board and not data:
                return
            if s is board and term:
                term.sendall(data)
            elif s is board:
                kept += data
            elif data:
                board.sendall(data)
            else:
                term = None


def start_board(srec, preloader=None, preloader_end=None):
    """Starts QEMU, runs the preloader (if any) up to preloader_end and loads the SREC;
    returns (qemu, bytes loaded)."""
    os.makedirs(STATE_DIR, exist_ok=True)
    last = os.path.join(STATE_DIR, board_id() + '.' + ARCH + '.srec')
    if not srec and os.path.exists(last):
        # Connect only: the board's memory still holds the program loaded last on this cable.
        with open(last) as f:
            srec = f.read()
        srec = srec if os.path.exists(srec) else None
    q = Qemu()
    size = 0
    if preloader:
        size += q.load(preloader)
        q.ask('Z1,%x,4' % preloader_end)
        q.send('c')
        q.sock.settimeout(10)
        try:
            if not (q.recv() or '').startswith('T'):
                raise RuntimeError('the preloader stopped')
        except socket.timeout:
            raise RuntimeError('the preloader did not reach 0x%x' % preloader_end)
        q.sock.settimeout(None)
        q.ask('z1,%x,4' % preloader_end)
    if srec:
        size += q.load(srec)
        with open(last, 'w') as f:
            f.write(os.path.abspath(srec))
    return q, size


class Session:
    """Relays one connection of the program to the board."""

    def __init__(self, conn, qemu):
        self.conn, self.q = conn, qemu
        self.buf = b''
        self.running = False      # a c/s is under way in QEMU
        self.stdin = b''          # typed text not yet read by the program (ARM semihosting)
        self.pending_read = None  # (address, length) of a semihosting read waiting for input
        self.files = set()        # host files the program opened
        self.points = set()       # breakpoints and watchpoints set ("1,addr,kind"), kept over restarts

    def reply(self, pkt, notification=False):
        log('->prog', pkt[:200])
        lead = '%' if notification else '$'
        self.conn.sendall(('%s%s#%s' % (lead, pkt, checksum(pkt))).encode('latin-1'))

    def run(self):
        while True:
            r, _, _ = select.select([self.conn, self.q.sock], [], [])
            if self.q.sock in r and not self.from_qemu():
                return
            if self.conn in r and not self.from_program():
                return

    def from_program(self):
        data = self.conn.recv(65536)
        if not data:
            return False
        self.buf += data
        while self.buf:
            c = self.buf[:1]
            if c == b'\x03':
                self.buf = self.buf[1:]
                if self.pending_read:           # stop a program waiting for typed input
                    self.pending_read = None
                    self.q.send('F-1,4,C')
                elif self.running:
                    self.q.sock.sendall(b'\x03')
            elif c == b'$':
                m = re.match(rb'\$([^#]*)#..', self.buf)
                if not m:
                    break                       # wait for the rest of the packet
                self.buf = self.buf[m.end():]
                self.conn.sendall(b'+')
                if not self.packet(m.group(1).decode('latin-1')):
                    return False
            else:
                self.buf = self.buf[1:]         # '+', '-' and noise
        return True

    def packet(self, pkt):
        log('<-prog', pkt[:200])
        q = self.q
        if pkt.startswith('D'):
            self.reply('OK')
            return False
        if pkt.startswith('w'):
            self.stdin += pkt[pkt.index(':') + 1:].encode('latin-1')
            self.reply('OK')
            if self.pending_read:
                self.semihost_read(*self.pending_read)
            return True
        if self.running:
            return True                         # the target is running: nothing else applies
        if pkt[:1] in ('Z', 'z') and pkt[1:2] in ('0', '1', '2', '3', '4'):
            r = q.ask(pkt)
            if r == 'OK':
                (self.points.add if pkt[0] == 'Z' else self.points.discard)(pkt[1:])
            self.reply(r)
        elif pkt in ('c', 's'):
            if pkt == 'c':
                # A board's server continues past a breakpoint at the PC; QEMU's stub stops again.
                pc = int.from_bytes(bytes.fromhex(q.registers()[PC_REG]), 'little')
                here = [p for p in self.points if p[0] in '01' and int(p.split(',')[1], 16) == pc]
                for p in here:
                    q.ask('z' + p)
                if here:
                    q.ask('s')
                for p in here:
                    q.ask('Z' + p)
            self.running = True
            q.send(pkt)
        elif pkt == 'g':
            self.reply(''.join(q.registers()))
        elif pkt == '?':
            self.reply(self.stop_reply(q.ask('?')))
        elif pkt == 'qProcessID':
            self.reply(str(os.getpid()))
        elif pkt.startswith('qPart:trace:') and NIOS:
            self.reply('OK')                    # the emulator records no trace: always empty
        elif re.fullmatch(r'p[0-9a-fA-F]+', pkt) and int(pkt[1:], 16) < REG_COUNT:
            self.reply(q.registers()[int(pkt[1:], 16)])
        elif re.fullmatch(r'P[0-9a-fA-F]+=[0-9a-fA-F]{8}', pkt) and int(pkt[1:-9], 16) < REG_COUNT:
            self.reply(q.set_register(int(pkt[1:-9], 16), pkt[-8:]))
        else:
            self.reply(q.ask(pkt))
        return True

    def stop_reply(self, r):
        """Adds every register the program counts to a T stop reply of QEMU's."""
        if not r or r[0] != 'T':
            return r
        regs = self.q.registers()
        return r[:3] + ''.join('%02x:%s;' % (i, v) for i, v in enumerate(regs))

    def from_qemu(self):
        data = self.q.sock.recv(65536)
        if not data:
            return self.board_gone()
        self.q.buf += data
        while re.search(rb'\$[^#]*#..', self.q.buf):
            pkt = self.q.recv()
            if pkt.startswith('F'):
                self.semihost(pkt[1:])
            elif pkt[:1] in ('T', 'S'):
                self.running = False
                if 'watch:' in pkt and not NIOS:
                    self.past_access()
                self.reply(self.stop_reply('T' + pkt[1:3] if pkt[0] == 'S' else pkt))
            elif pkt[:1] in ('W', 'X'):
                self.running = False
                self.reply(pkt)
                return self.board_gone()
        return True

    def past_access(self):
        """QEMU stops at an ARM instruction whose access hits a watchpoint, before the access; a
        board's server stops after it."""
        points = [p for p in self.points if p[0] in '234']
        for p in points:
            self.q.ask('z' + p)
        self.q.ask('s')
        for p in points:
            self.q.ask('Z' + p)

    def board_gone(self):
        """QEMU ended (the ARM program called exit): the board comes back up with the program."""
        self.running = False
        self.q.kill()
        self.q, _ = start_board(None)
        for p in self.points:
            self.q.ask('Z' + p)
        return True

    # ARM semihosting, which QEMU hands over as GDB File-I/O requests
    def semihost(self, req):
        name, args = (req.split(',', 1) + [''])[:2]
        a = [int(x, 16) if re.fullmatch(r'-?[0-9a-fA-F]+', x) else x for x in re.split('[,/]', args)]
        q = self.q
        try:
            if name == 'write':
                data = q.read_mem(a[1], a[2])
                if a[0] in (1, 2):
                    self.reply('shout:' + data.decode('latin-1'), notification=True)
                else:
                    os.write(self.file(a[0]), data)
                ret = len(data)
            elif name == 'read':
                if a[0] == 0:
                    self.semihost_read(a[1], a[2])
                    return
                data = os.read(self.file(a[0]), a[2])
                q.write_mem(a[1], data)
                ret = len(data)
            elif name == 'open':
                path = q.read_mem(a[0], a[1]).rstrip(b'\0').decode()
                flags = {0: os.O_RDONLY, 1: os.O_WRONLY, 2: os.O_RDWR}[a[2] & 3]
                for bit, f in ((8, os.O_APPEND), (0x200, os.O_CREAT), (0x400, os.O_TRUNC)):
                    flags |= f if a[2] & bit else 0
                fd = os.open(path, flags, a[3])
                self.files.add(fd)
                ret = fd
            elif name == 'close':
                if a[0] in self.files:
                    self.files.remove(a[0])
                    os.close(a[0])
                ret = 0
            elif name == 'isatty':
                ret = int(a[0] in (0, 1, 2))
            elif name == 'fstat':
                tty = a[0] in (0, 1, 2)
                size = 0 if tty else os.fstat(self.file(a[0])).st_size
                mode = 0o20666 if tty else 0o100644
                q.write_mem(a[1], bytes(8) + mode.to_bytes(4, 'big') + bytes(16)
                            + size.to_bytes(8, 'big') + bytes(28))
                ret = 0
            elif name == 'lseek':
                ret = os.lseek(self.file(a[0]), a[1], a[2])
            elif name == 'gettimeofday':
                t = time.time()
                q.write_mem(a[0], int(t).to_bytes(4, 'big') + int(t % 1 * 1e6).to_bytes(8, 'big'))
                ret = 0
            elif name == 'system':
                ret = 0                           # no shell on the board
            else:
                q.send('F-1,16')                  # EINVAL
                return
        except (OSError, KeyError, ValueError) as e:
            q.send('F-1,%x' % (getattr(e, 'errno', None) or 9))   # EBADF unless the host's errno
            return
        q.send('F%x' % ret)

    def file(self, fd):
        if fd not in self.files:
            raise KeyError(fd)
        return fd

    def semihost_read(self, addr, length):
        """Answers a read from stdin with typed text, asking the program for a line if none."""
        if not self.stdin:
            if not self.pending_read:
                self.reply('shin', notification=True)
            self.pending_read = (addr, length)
            return
        self.pending_read = None
        data, self.stdin = self.stdin[:length], self.stdin[length:]
        self.q.write_mem(addr, data)
        self.q.send('F%x' % len(data))


def main():
    if not NIOS:
        libc.prctl(15, b'up_hps', 0, 0, 0)      # the program kills the PID only if named up_hps
    if NIOS and '--stop' in ARGS:
        # Halt mode: the stand-in's boards stop whenever no server runs them.
        print('Pausing target processor: OK', flush=True)
        return 0
    if NIOS:
        port = int(opt('--tcpport'))
        # The SREC is the last argument, unless that is an option or an option's value.
        srec = None if ARGS[-1].startswith('-') or ARGS[-2] in ('-c', '--tcpport', '--instance') \
            else ARGS[-1]
        preloader = None
    else:
        port = int(next(ARGS[i + 1] for i, a in enumerate(ARGS) if a.startswith('-gdbport')))
        srec = opt('--source')
        preloader = opt('--preloader')
    try:
        listener = socket.socket()
        listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        listener.bind(('127.0.0.1', port))
        listener.listen(1)
        if preloader:
            print('Loading preloader %s' % preloader, flush=True)
        start = time.time()
        qemu, size = start_board(srec, preloader, int(opt('--preloaderaddr', '0'), 16))
    except Exception as e:
        print('Error: %s' % e, flush=True)
        return 1
    if NIOS:
        print('Resetting and pausing target processor: OK', flush=True)
    if srec:
        print('Downloaded %dKB in %.1fs' % ((size + 1023) // 1024, time.time() - start))
        if '--no-verify' not in ARGS:
            print('Verified OK')
    print('Starting GDB Server.', flush=True)
    # Nobody reads the output from here on.
    devnull = os.open(os.devnull, os.O_RDWR)
    for fd in (0, 1, 2):
        os.dup2(devnull, fd)
    s = Session(listener.accept()[0], qemu)
    listener.close()
    try:
        s.run()
    except Exception as e:
        log('error', repr(e))
    s.q.kill()
    return 0


if __name__ == '__main__':
    sys.exit(main())
