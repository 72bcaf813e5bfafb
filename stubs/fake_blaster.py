#!/usr/bin/env python3
"""Stand-in for the IR blaster that com.elvora.driver.UeiBlaster drives over a serial port.

It opens a pseudo-terminal, prints the path of its slave side as the first line on stdout
(pass it to the service as the serial port, e.g. the ISetup bind extra "Port"), and answers
the driver's packet protocol on it until it is killed or, when stdin is a pipe or a terminal,
until stdin is closed. It keeps what it is sent (code sets, learned codes, firmware progress)
and computes every reply from that state.

Host -> blaster: prefix "@ABC" (616 parts) or "Mini" (P5 parts), length (2 bytes, big-endian,
counts the command byte and the payload), command byte, payload. Before most packets the host
writes a single 0x00 byte (a flush); a lone 0x00 with no packet after it is the "stop" request.
Blaster -> host: length (2 bytes big-endian after "@ABC", 1 byte after "Mini"; it counts status
and payload), status byte, payload. Both prefixes are understood and each reply takes the framing
of the last prefix received ("@ABC" before any packet has come).
Status: low nibble = result code (0 ok, 1 invalid device code, 3 invalid key code, 5 out of
memory, 6 learning error/timeout, 7 invalid packet format, 8 code already exists, A invalid
learn id, B wrong sequence number, C invalid image, E invalid command, F undefined error
(--fail-first-version answers it to the first version request)); bit 7 = the blaster is
locked (--locked; a download of code set R0000 unlocks it).

Code-set ids are three bytes (type index, number high, number low), as the host sends them.
Code-set binary as downloaded (command 0x22): byte 0 = flags (bit 0 is set or cleared by the host
and ignored here), byte 1 = N, the number of keys, bytes 2..N+1 = the key codes, the rest =
opaque IR data. The key map (0x02) answers those N key codes.

Commands: 0x0B version, 0x11 list code sets, 0x22 download, 0x02 key map, 0x01 send key
(a reply only when bit 7 of the channel byte, "macro", is set; otherwise IR stays on until a
stop), 0x10 send pattern (same rule on bit 7 of the address byte; the pattern must end with
the XOR of its bytes after byte 0 and that XOR's complement), 0x0C delete, 0x09 clear
(01 all, 02 learned codes, 03 code sets and learned codes), 0x12 learn (after 1.5 s
answers 0 + the learned pattern; a stop while learning answers 6), 0x15 / 0x16 firmware start
and packets (sequence numbers from 0, 531 data bytes each; with --reject-image the last one is
answered C, as by a blaster whose check of the whole image fails), 0x14 low-voltage setting.

stderr gets one line per received command ("RX ...") and per reply ("TX ...").
"""
import argparse
import os
import select
import stat
import sys
import termios
import time
import tty

PREFIX_616 = b"@ABC"
PREFIX_P5 = b"Mini"

OK = 0x00
INVALID_DEVICE_CODE = 0x01
INVALID_KEY_CODE = 0x03
OUT_OF_MEMORY = 0x05
LEARNING_ERROR_TIMEOUT = 0x06
INVALID_DATA_PACKET_FORMAT = 0x07
DOWNLOAD_CODE_ALREADY_EXIST = 0x08
INVALID_LEARNCODEID = 0x0A
INCORRECTSEQNUMBER = 0x0B
INVALIDIMAGE = 0x0C
INVALIDCOMMAND = 0x0E
UNDEFINEDERROR = 0x0F

FIRMWARE_PACKET_SIZE = 531
RESET_CODESET_ID = 0x070000      # "R0000"
STOP_WAIT_S = 0.1                # a 0x00 followed by a packet within this time is a flush

TYPE_LETTERS = {0: "T", 1: "C", 2: "N", 3: "S", 4: "V", 6: "Y", 7: "R", 8: "A", 9: "D", 10: "H"}


def log(text):
    sys.stderr.write(text + "\n")
    sys.stderr.flush()


def codeset_name(cid):
    return "%s%04d" % (TYPE_LETTERS.get((cid >> 16) & 0xFF, "?"), cid & 0xFFFF)


def read_id(payload):
    return (payload[0] << 16) | (payload[1] << 8) | payload[2]


def pattern_ok(data):
    if len(data) < 3:
        return False
    x = 0
    for b in data[1:-2]:
        x ^= b
    return data[-2] == x and data[-1] == (~x & 0xFF)


def parse_hex(text):
    lines = [ln for ln in text.splitlines() if not ln.lstrip().startswith("#")]
    return bytes.fromhex("".join("".join(lines).split()))


class Blaster:
    def __init__(self, master, slave, args, pattern):
        self.master = master
        self.slave = slave
        self.p5 = False
        self.version = b"LIB100SWV100BTL100"
        self.locked = args.locked
        self.slots = args.slots
        self.fail_version = args.fail_first_version
        self.reject_image = args.reject_image
        self.learn_delay = 1.5
        self.pattern = pattern
        self.codesets = {}            # id -> (key codes, binary)
        self.learned = {}             # learn id -> pattern
        self.ir_active = False
        self.learn_id = None
        self.learn_due = None
        self.fw_total = None
        self.fw_next = 0
        self.buf = b""
        self.zero_due = None

    # -- replies -------------------------------------------------------------------
    def reply(self, status, payload=b""):
        if self.locked:
            status |= 0x80
        body = bytes([status]) + payload
        if self.p5:
            frame = bytes([len(body)]) + body
        else:
            frame = len(body).to_bytes(2, "big") + body
        # Whatever the host has not read of an earlier reply is stale by now.
        termios.tcflush(self.slave, termios.TCIFLUSH)
        os.write(self.master, frame)
        log("TX status=%02x payload=%d%s" % (status, len(payload),
                                             (" " + payload.hex()) if 0 < len(payload) <= 32 else ""))

    # -- input ---------------------------------------------------------------------
    def feed(self, data):
        self.buf += data
        self.process()

    def timeout(self):
        """Seconds until the next timed event, or None."""
        now = time.monotonic()
        dues = [d for d in (self.zero_due, self.learn_due) if d is not None]
        return max(0.0, min(dues) - now) if dues else None

    def tick(self):
        now = time.monotonic()
        if self.learn_due is not None and now >= self.learn_due:
            self.finish_learning()
        self.process()

    def process(self):
        while self.buf:
            if self.buf[0] == 0:
                if len(self.buf) == 1:
                    if not (self.ir_active or self.learn_id is not None):
                        self.buf = b""          # idle flush byte: ignored
                        return
                    if self.zero_due is None:
                        self.zero_due = time.monotonic() + STOP_WAIT_S
                    if time.monotonic() < self.zero_due:
                        return                  # wait: a packet may follow (then it was a flush)
                    self.buf = b""
                    self.zero_due = None
                    self.stop()
                    return
                # a flush byte before a packet: it ends IR or learning without a reply
                self.buf = self.buf[1:]
                self.zero_due = None
                self.end_activity("RX flush 00")
                continue
            if self.buf[:4] in (PREFIX_616, PREFIX_P5):
                # the reply framing follows the prefix of the request
                self.p5 = self.buf[:4] == PREFIX_P5
                if len(self.buf) < 6:
                    return
                n = int.from_bytes(self.buf[4:6], "big")
                if n == 0:
                    log("RX empty packet dropped")
                    self.buf = self.buf[6:]
                    continue
                if len(self.buf) < 6 + n:
                    return
                packet = self.buf[6:6 + n]
                self.buf = self.buf[6 + n:]
                self.command(packet[0], packet[1:])
                continue
            if len(self.buf) < 4 and (PREFIX_616.startswith(self.buf) or PREFIX_P5.startswith(self.buf)):
                return                          # a prefix may be arriving
            # resynchronise on the next prefix or 0x00
            cut = 1
            while cut < len(self.buf) and self.buf[cut] != 0 and self.buf[cut] not in b"@M":
                cut += 1
            log("RX %d stray byte(s) dropped: %s" % (cut, self.buf[:cut].hex()))
            self.buf = self.buf[cut:]

    def end_activity(self, why):
        """Ends IR or learning without a reply."""
        if self.ir_active:
            self.ir_active = False
            log("%s: IR off" % why)
        if self.learn_id is not None:
            self.learn_id = None
            self.learn_due = None
            log("%s: learning cancelled" % why)

    def stop(self):
        if self.learn_id is not None:
            log("RX stop (lone 00) while learning id=%04x" % self.learn_id)
            self.learn_id = None
            self.learn_due = None
            self.reply(LEARNING_ERROR_TIMEOUT)
        else:
            log("RX stop (lone 00): IR off")
            self.ir_active = False
            self.reply(OK)

    def finish_learning(self):
        lid = self.learn_id
        self.learn_id = None
        self.learn_due = None
        if self.pattern:
            self.learned[lid] = self.pattern
            log("learned id=%04x bytes=%d" % (lid, len(self.pattern)))
            self.reply(OK, self.pattern)
        else:
            log("learning id=%04x: no pattern to give" % lid)
            self.reply(LEARNING_ERROR_TIMEOUT)

    # -- commands ------------------------------------------------------------------
    def command(self, cmd, pl):
        # any packet ends IR still running from a hold-mode send, or a learn in progress
        self.end_activity("new command")
        handler = {
            0x0B: self.cmd_version, 0x11: self.cmd_list, 0x22: self.cmd_download,
            0x02: self.cmd_keymap, 0x01: self.cmd_send_key, 0x10: self.cmd_send_pattern,
            0x0C: self.cmd_delete, 0x09: self.cmd_clear, 0x12: self.cmd_learn,
            0x15: self.cmd_fw_start, 0x16: self.cmd_fw_data, 0x14: self.cmd_lvd,
        }.get(cmd)
        if handler is None:
            log("RX cmd=%02x unknown payload=%s" % (cmd, pl.hex()))
            self.reply(INVALIDCOMMAND)
            return
        handler(cmd, pl)

    def short(self, cmd, pl, need, what):
        """Answers a payload shorter than need bytes with INVALID_DATA_PACKET_FORMAT."""
        if len(pl) >= need:
            return False
        log("RX cmd=%02x %s: short payload %s" % (cmd, what, pl.hex()))
        self.reply(INVALID_DATA_PACKET_FORMAT)
        return True

    def cmd_version(self, cmd, pl):
        log("RX cmd=%02x version" % cmd)
        if self.fail_version:
            self.fail_version = False
            self.reply(UNDEFINEDERROR)
            return
        self.reply(OK, self.version)

    def cmd_list(self, cmd, pl):
        log("RX cmd=%02x list" % cmd)
        out = bytes([len(self.codesets)])
        for cid in self.codesets:
            out += cid.to_bytes(3, "big")[1:] if self.p5 else cid.to_bytes(3, "big")
        self.reply(OK, out)

    def cmd_download(self, cmd, pl):
        if self.short(cmd, pl, 3, "download"):
            return
        cid = read_id(pl)
        binary = pl[3:]
        log("RX cmd=%02x download codeset=%s bytes=%d" % (cmd, codeset_name(cid), len(binary)))
        if cid == RESET_CODESET_ID:
            if self.locked:
                log("reset image received: unlocked")
            self.locked = False
            self.reply(OK)
            return
        if cid in self.codesets:
            self.reply(DOWNLOAD_CODE_ALREADY_EXIST)
            return
        if len(binary) < 2 or 2 + binary[1] > len(binary):
            self.reply(INVALID_DATA_PACKET_FORMAT)
            return
        if len(self.codesets) >= self.slots:
            self.reply(OUT_OF_MEMORY)
            return
        self.codesets[cid] = (binary[2:2 + binary[1]], binary)
        self.reply(OK)

    def stored_id(self, cmd, pl, what):
        """The code-set id of a key map or delete request, or None once a failure is answered."""
        if self.short(cmd, pl, 3, what):
            return None
        cid = read_id(pl)
        log("RX cmd=%02x %s codeset=%s" % (cmd, what, codeset_name(cid)))
        if cid not in self.codesets:
            self.reply(INVALID_DEVICE_CODE)
            return None
        return cid

    def cmd_keymap(self, cmd, pl):
        cid = self.stored_id(cmd, pl, "keymap")
        if cid is not None:
            self.reply(OK, self.codesets[cid][0])

    def cmd_send_key(self, cmd, pl):
        if self.short(cmd, pl, 5, "sendkey"):
            return
        cid = read_id(pl)
        key, chan = pl[3], pl[4]
        macro = (chan & 0x80) != 0
        log("RX cmd=%02x sendkey codeset=%s key=%d chan=%02x %s"
            % (cmd, codeset_name(cid), key, chan, "macro" if macro else "hold"))
        if cid not in self.codesets:
            self.reply(INVALID_DEVICE_CODE)
            return
        if key not in self.codesets[cid][0]:
            self.reply(INVALID_KEY_CODE)
            return
        self.emit(macro, "codeset=%s key=%d" % (codeset_name(cid), key))

    def cmd_send_pattern(self, cmd, pl):
        if self.short(cmd, pl, 3, "pattern"):
            return
        index = int.from_bytes(pl[0:2], "big")
        addr = pl[2]
        data = pl[3:]
        macro = (addr & 0x80) != 0
        log("RX cmd=%02x pattern index=%04x addr=%02x bytes=%d %s"
            % (cmd, index, addr, len(data), "macro" if macro else "hold"))
        if not pattern_ok(data):
            self.reply(INVALID_DATA_PACKET_FORMAT)
            return
        self.emit(macro, "pattern index=%04x" % index)

    def emit(self, macro, what):
        """A macro send answers at once; otherwise IR stays on, with no reply, until a stop."""
        if macro:
            log("IR sent once: " + what)
            self.reply(OK)
        else:
            self.ir_active = True
            log("IR on: %s (until stop)" % what)

    def cmd_delete(self, cmd, pl):
        cid = self.stored_id(cmd, pl, "delete")
        if cid is not None:
            del self.codesets[cid]
            self.reply(OK)

    def cmd_clear(self, cmd, pl):
        mode = pl[0] if len(pl) == 1 else None
        log("RX cmd=%02x clear mode=%s" % (cmd, "%02x" % mode if mode is not None else pl.hex()))
        if mode not in (1, 2, 3):
            self.reply(INVALID_DATA_PACKET_FORMAT)
            return
        if mode in (1, 3):
            self.codesets.clear()
        self.learned.clear()
        self.reply(OK)

    def cmd_learn(self, cmd, pl):
        log("RX cmd=%02x learn id=%s" % (cmd, pl.hex()))
        if len(pl) != 2:
            self.reply(INVALID_LEARNCODEID)
            return
        self.learn_id = int.from_bytes(pl, "big")
        self.learn_due = time.monotonic() + self.learn_delay

    def cmd_fw_start(self, cmd, pl):
        log("RX cmd=%02x fwstart payload=%s" % (cmd, pl.hex()))
        if len(pl) != 2:
            self.reply(INVALID_DATA_PACKET_FORMAT)
            return
        count = int.from_bytes(pl, "big")
        if count == 0:
            self.fw_total = None
            self.reply(INVALIDIMAGE)
            return
        self.fw_total = count
        self.fw_next = 0
        self.reply(OK)

    def cmd_fw_data(self, cmd, pl):
        seq = int.from_bytes(pl[0:2], "big") if len(pl) >= 2 else -1
        log("RX cmd=%02x fwdata seq=%d bytes=%d" % (cmd, seq, max(0, len(pl) - 2)))
        if self.fw_total is None:
            self.reply(INVALIDCOMMAND)
            return
        if seq != self.fw_next:
            self.reply(INCORRECTSEQNUMBER)
            return
        if len(pl) - 2 != FIRMWARE_PACKET_SIZE:
            self.reply(INVALID_DATA_PACKET_FORMAT)
            return
        self.fw_next += 1
        if self.fw_next == self.fw_total:
            log("firmware image complete: %d packets" % self.fw_total)
            self.fw_total = None
            if self.reject_image:
                log("firmware image rejected")
                self.reply(INVALIDIMAGE)
                return
        self.reply(OK)

    def cmd_lvd(self, cmd, pl):
        log("RX cmd=%02x lowvoltage payload=%s" % (cmd, pl.hex()))
        if len(pl) != 1:
            self.reply(INVALID_DATA_PACKET_FORMAT)
            return
        self.reply(OK)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="IR blaster stand-in on a pseudo-terminal")
    ap.add_argument("--learn-file", default=os.path.join(here, "learn_pattern.txt"),
                    help="file with the learned pattern as hex bytes (default: %(default)s)")
    ap.add_argument("--locked", action="store_true", help="start with the lock flag set")
    ap.add_argument("--slots", type=int, default=16, help="code sets it can hold")
    ap.add_argument("--fail-first-version", action="store_true",
                    help="answer the first version request with status 0F (undefined error)")
    ap.add_argument("--reject-image", action="store_true",
                    help="answer the last firmware packet with C (invalid image)")
    args = ap.parse_args()

    try:
        with open(args.learn_file) as f:
            pattern = parse_hex(f.read())
    except OSError as e:
        log("no learn pattern: %s" % e)
        pattern = b""

    master, slave = os.openpty()
    tty.setraw(slave)
    # The slave stays open here so the master never sees a hang-up while the host
    # closes and reopens the port.
    print(os.ttyname(slave), flush=True)
    blaster = Blaster(master, slave, args, pattern)

    watch = [master]
    mode = os.fstat(0).st_mode
    if stat.S_ISFIFO(mode) or stat.S_ISSOCK(mode) or os.isatty(0):
        watch.append(0)
    while True:
        ready, _, _ = select.select(watch, [], [], blaster.timeout())
        if 0 in ready:
            if not os.read(0, 4096):
                break
        if master in ready:
            try:
                data = os.read(master, 4096)
            except OSError:
                data = b""
            if data:
                blaster.feed(data)
        blaster.tick()


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        pass
