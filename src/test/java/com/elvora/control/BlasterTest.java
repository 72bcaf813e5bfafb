package com.elvora.control;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.elvora.control.core.DeviceManager;
import com.elvora.control.core.LearnedRecord;
import com.elvora.control.core.QuicksetService;
import com.elvora.driver.PatternConverter;
import com.elvora.driver.SerialDataComm;
import com.elvora.util.ActionNames;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Blaster binder's jobs (and IControl's sendIRPattern) against the blaster stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BlasterTest {

	// Blaster binder transaction codes (IBinder.FIRST_CALL_TRANSACTION + n)
	private static final int SEND_IR = 1, SEND_IR_MACRO = 2, STOP_IR = 3, GET_KEY_CODES = 4,
			DOWNLOAD = 5, DOWNLOAD_BY_NAME = 6, REMOVE_CODE = 7, CHECK_CODE = 8, IS_LOCKED = 9,
			ERROR_TEXT = 10, REMOVE_UNUSED = 11;
	/**
	 * IControl's transaction code for sendIRPattern(carrier, pattern), sent through the
	 * CONTROL_ACTION binder rather than the Blaster one.
	 */
	private static final int CONTROL_SEND_IR_PATTERN = 18;
	private static final File LOG = new File("target/fake_blaster.log");

	private ServiceController<Service> controller;
	/**
	 * Taken from the service's static getter once setup has opened the port; every call() goes
	 * through it.
	 */
	private IBinder blaster;

	/** Starts the stand-in with the given options and the service, and has the service open its port. */
	private void start(String... blasterArgs) throws Exception {
		Host.startBlaster(blasterArgs);
		controller = Host.startService();
		assertNotNull(Host.bindSetup(controller.get()));
		blaster = Service.getBlasterBinder();
		assertNotNull(blaster);
	}

	@After
	public void tearDown() {
		// Null when a test fails before start() reaches the service.
		if (controller != null)
			controller.destroy();
	}

	private Parcel call(int code, Host.Args args) throws Exception {
		return Host.call(blaster, ActionNames.BLASTER_ACTION, code, args);
	}

	private int callInt(int code, Host.Args args) throws Exception {
		// Every Blaster reply used here begins with an int status; callers that need more read the
		// Parcel themselves.
		return call(code, args).readInt();
	}

	private int download(String codeset, byte[] binary) throws Exception {
		// Reply 0 means stored, and also covers a code set that is already there.
		return callInt(DOWNLOAD, d -> { d.writeString(codeset); d.writeByteArray(binary); });
	}

	private int check(String codeset) throws Exception {
		// 0 when the code set is on the blaster, 2 when it is not, as the tests below assert.
		return callInt(CHECK_CODE, d -> d.writeString(codeset));
	}

	private int[] keyCodes(String codeset) throws Exception {
		// An empty array for an unknown code set, and null when no blaster can be reached.
		return call(GET_KEY_CODES, d -> d.writeString(codeset)).createIntArray();
	}

	/** A code-set binary: flags, key count, key codes, then (opaque) timing bytes. */
	private static byte[] binary(int... keys) {
		byte[] b = new byte[keys.length + 4];
		b[1] = (byte) keys.length;
		for (int i = 0; i < keys.length; i++)
			b[2 + i] = (byte) keys[i];
		b[keys.length + 2] = 0x26;
		b[keys.length + 3] = 0x5a;
		return b;
	}

	private static long mark() {
		// The log's current length in bytes; later reads start here, so only the frames of this
		// step are searched.
		return LOG.length();
	}

	/** Waits (up to 2 s) until the stand-in's log, from the mark on, holds the parts in this order. */
	private static void assertLogged(long mark, String... parts) throws Exception {
		String text = "";
		for (int tries = 0; tries < 40; tries++) {
			text = since(mark);
			int at = 0;
			for (String part : parts) {
				// Each search starts past the previous match, and once a part is missing at stays
				// -1. For parts {"A", "B"} on the text "xBxA", A is found at 3 and at becomes 4; B
				// is not found after 4, so the check fails and the loop retries.
				at = at < 0 ? -1 : text.indexOf(part, at);
				if (at >= 0)
					at += part.length();
			}
			if (at >= 0)
				return;
			Thread.sleep(50);
		}
		// The last text read goes into the message, so a failure shows what did arrive.
		throw new AssertionError("blaster log lacks " + Arrays.toString(parts) + " in order:\n" + text);
	}

	private static String since(long mark) throws Exception {
		byte[] all = Files.readAllBytes(LOG.toPath());
		// The mark is clamped, so a mark past the end gives an empty string instead of an
		// out-of-range offset; the bytes are decoded with the platform charset.
		return new String(all, (int) Math.min(mark, all.length), (int) Math.max(0, all.length - mark));
	}

	@Test
	public void downloadedCodeSetIsSentHeldStoppedAndMapped() throws Exception {
		start();
		long m = mark();
		assertEquals(0, download("T1001", binary(1, 6, 0x92)));
		assertLogged(m, "download codeset=T1001 bytes=7", "TX status=00");
		m = mark();
		assertEquals("a code set already there counts as done", 0, download("T1001", binary(1, 6, 0x92)));
		assertLogged(m, "download codeset=T1001", "TX status=08");
		assertEquals(0, check("T1001"));
		assertEquals(2, check("T1002"));
		assertArrayEquals(new int[] {1, 6, 0x92}, keyCodes("T1001"));
		// A code set the blaster lacks gives an empty array, not null.
		assertArrayEquals(new int[0], keyCodes("T1002"));

		m = mark();
		// SEND_IR takes the code set, the key and a duration in ms; a duration of 0 keeps the key
		// held until STOP_IR.
		assertEquals(0, callInt(SEND_IR, d -> { d.writeString("T1001"); d.writeInt(6); d.writeInt(0); }));
		assertLogged(m, "sendkey codeset=T1001 key=6 chan=00 hold", "IR on");
		assertFalse("duration 0 keeps IR on", since(m).contains("IR off"));
		assertEquals(0, callInt(STOP_IR, null));
		assertLogged(m, "RX stop (lone 00): IR off", "TX status=00");

		m = mark();
		// A nonzero duration makes the service send the stop itself after that time, so this step
		// needs no STOP_IR call.
		assertEquals(0, callInt(SEND_IR, d -> { d.writeString("T1001"); d.writeInt(0x92); d.writeInt(200); }));
		assertLogged(m, "sendkey codeset=T1001 key=146 chan=00 hold", "RX stop (lone 00): IR off");

		m = mark();
		assertEquals(0, callInt(SEND_IR_MACRO, d -> { d.writeString("T1001"); d.writeInt(1); }));
		// The macro send goes out once with chan=80, where the held send uses chan=00.
		assertLogged(m, "sendkey codeset=T1001 key=1 chan=80 macro", "IR sent once", "TX status=00");

		// a key the code set lacks: the stand-in answers 03 (invalid key code)
		m = mark();
		assertEquals(1, callInt(SEND_IR_MACRO, d -> { d.writeString("T1001"); d.writeInt(99); }));
		assertEquals(1, callInt(SEND_IR, d -> { d.writeString("T1001"); d.writeInt(99); d.writeInt(0); }));
		assertLogged(m, "key=99 chan=80 macro", "TX status=03", "key=99 chan=00 hold", "TX status=03");

		m = mark();
		assertEquals("neither on the blaster nor a saved device's", 2,
				callInt(SEND_IR, d -> { d.writeString("T1002"); d.writeInt(6); d.writeInt(0); }));
		// Reply 2 comes before any frame is sent, since the log after the mark never names T1002.
		assertFalse(since(m).contains("T1002"));
		// 0 on a blaster started without --locked.
		assertEquals(0, callInt(IS_LOCKED, null));
	}

	@Test
	public void downloadsACodeSetByNameFromTheDatabaseWhenLicensed() throws Exception {
		start();
		// The T1002 line is read straight from the code-set database file; field 4, after
		// splitting on '|', holds the binary in hex.
		byte[] bin = null;
		for (String line : Files.readAllLines(new File("src/main/db/qsdb1.dac").toPath()))
			if (line.startsWith("codeset|TV|T1002|"))
				bin = hex(line.split("\\|")[4]);
		// bin[1] is the key count and the keys start at index 2, as in binary(); & 0xff reads each
		// key byte as 0 to 255.
		int[] keys = new int[bin[1]];
		for (int i = 0; i < keys.length; i++)
			keys[i] = bin[2 + i] & 0xff;

		long m = mark();
		// DOWNLOAD_BY_NAME takes the token and then a code-set name, and fetches the binary
		// itself.
		String token = Host.token();
		assertEquals(0, callInt(DOWNLOAD_BY_NAME, d -> { d.writeString(token); d.writeString("T1002"); }));
		assertLogged(m, "download codeset=T1002 bytes=" + bin.length, "TX status=00");
		assertArrayEquals(keys, keyCodes("T1002"));
		assertEquals(0, check("T1002"));

		m = mark();
		assertEquals("not licensed", 6,
				callInt(DOWNLOAD_BY_NAME, d -> { d.writeString("not-a-token"); d.writeString("T1003"); }));
		assertEquals("not in the database", 1,
				callInt(DOWNLOAD_BY_NAME, d -> { d.writeString(token); d.writeString("T9999"); }));
		// Neither refused call sends the frame that the log shows as cmd=22.
		assertFalse(since(m).contains("cmd=22"));
		assertEquals(2, check("T1003"));
	}

	private static byte[] hex(String s) {
		// Two hex digits per byte; an odd trailing digit is ignored, and Integer.parseInt accepts
		// either letter case.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void removesOneCodeSetTheUnlistedOnesOrAll() throws Exception {
		start();
		// Three code sets are stored, each holding keys 1 and 6.
		for (String cs : new String[] {"T1001", "T1002", "T1003"})
			assertEquals(0, download(cs, binary(1, 6)));

		long m = mark();
		assertEquals(0, callInt(REMOVE_CODE, d -> d.writeString("T1001")));
		assertLogged(m, "delete codeset=T1001", "TX status=00");
		assertEquals(2, check("T1001"));
		assertEquals("not stored", 1, callInt(REMOVE_CODE, d -> d.writeString("T1001")));

		m = mark();
		// REMOVE_UNUSED takes the code sets to keep and deletes the others one by one; T1001 is
		// already gone, so only T1002 is deleted.
		assertEquals(0, callInt(REMOVE_UNUSED, d -> d.writeStringList(Collections.singletonList("T1003"))));
		assertLogged(m, "delete codeset=T1002", "TX status=00");
		assertFalse(since(m).contains("delete codeset=T1003"));
		assertEquals(2, check("T1002"));
		assertEquals(0, check("T1003"));

		m = mark();
		assertEquals("an empty list clears all", 0,
				callInt(REMOVE_UNUSED, d -> d.writeStringList(Collections.<String>emptyList())));
		// An empty keep list goes out as one clear frame, not as one delete per code set.
		assertLogged(m, "clear mode=01", "TX status=00");
		assertEquals(2, check("T1003"));
		assertArrayEquals(new int[0], keyCodes("T1003"));
	}

	@Test
	public void outOfMemoryDropsTheLeastUsedCodeSetsOrAnswersSeven() throws Exception {
		start("--slots", "6");
		for (int i = 1; i <= 6; i++)
			assertEquals(0, download("T100" + i, binary(1, 6)));
		// A macro send on T1001 to T1003 marks them as used, which leaves T1004 to T1006 as the
		// unused ones.
		for (int i = 1; i <= 3; i++) {
			String cs = "T100" + i;
			assertEquals(0, callInt(SEND_IR_MACRO, d -> { d.writeString(cs); d.writeInt(6); }));
		}
		long m = mark();
		assertEquals(0, download("T1007", binary(1, 6)));
		assertLogged(m, "download codeset=T1007", "TX status=05", "delete codeset=T1004",
				"delete codeset=T1005", "delete codeset=T1006", "download codeset=T1007", "TX status=00");
		// Expected status per i: 4, 5 and 6 give 2 because they were deleted, and the others give
		// 0.
		for (int i = 1; i <= 7; i++)
			assertEquals("T100" + i, i >= 4 && i <= 6 ? 2 : 0, check("T100" + i));

		// five or fewer code sets on a full blaster: nothing is dropped
		Host.startBlaster("--slots", "1");
		Host.bindSetup(controller.get());
		assertEquals(0, download("T1001", binary(1, 6)));
		m = mark();
		// The 05 answer now becomes reply 7, because the service drops nothing.
		assertEquals(7, download("T1002", binary(1, 6)));
		assertFalse(since(m).contains("delete"));
		// ERROR_TEXT turns a reply code into its message.
		assertEquals("Out of Memory in Acme Blaster", call(ERROR_TEXT, d -> d.writeInt(7)).readString());
	}

	/** A device made through the QS binder (QS 4): its id; its code set is downloaded to the blaster. */
	private static int qsDevice(String codeset) throws Exception {
		IBinder qs = QuicksetService.getInstance();
		String token = Host.token();
		// QS 1 takes the token and must answer 1 before the device call.
		assertEquals(1, Host.call(qs, ActionNames.QS_ACTION, 1, d -> d.writeString(token)).readInt());
		Parcel r = Host.call(qs, ActionNames.QS_ACTION, 4, d -> {
			d.writeString(codeset);
			d.writeString("TV");
			d.writeString("Acme");
			d.writeString("AC-55H6250");
			d.writeString(token);
		});
		assertEquals(1, r.readInt());
		// QS 4 replies 1 and then the Device parcel, whose Id the tests pass to IControl calls.
		return Device.CREATOR.createFromParcel(r).Id;
	}

	@Test
	public void aSavedCodeSetThatCannotBeDownloadedIsNotSent() throws Exception {
		start("--slots", "1");
		qsDevice("T1002");
		// the device's code set leaves the blaster and another takes its only slot
		assertEquals(0, callInt(REMOVE_CODE, d -> d.writeString("T1002")));
		assertEquals(0, download("T1001", binary(1, 6)));
		long m = mark();
		// The service knows T1002 from the saved device, so it tries to download it first. The
		// full blaster answers 05, and with only one code set on it the reply is 7 for both send
		// kinds.
		assertEquals(7, callInt(SEND_IR, d -> { d.writeString("T1002"); d.writeInt(1); d.writeInt(0); }));
		assertEquals(7, callInt(SEND_IR_MACRO, d -> { d.writeString("T1002"); d.writeInt(1); }));
		assertLogged(m, "download codeset=T1002", "TX status=05", "download codeset=T1002", "TX status=05");
		// No send follows a failed download.
		assertFalse(since(m).contains("sendkey"));
	}

	@Test
	public void reportsTheLockFlagOfTheBlastersDownloadReply() throws Exception {
		start("--locked");
		assertEquals(0, download("T1001", binary(1, 6)));
		// IS_LOCKED answers 1 once a download reply has carried the lock flag.
		assertEquals(1, callInt(IS_LOCKED, null));
	}

	@Test
	public void controlSendIRPatternReachesTheBlaster() throws Exception {
		start();
		// The plain IControl bind is used here, not a binder taken from the service.
		IBinder control = Host.bind(controller.get(), ActionNames.CONTROL_ACTION);
		// On and off times in microseconds, sent with a 38 kHz carrier.
		int[] nec = {9000, 4500, 560, 560, 560, 1690, 560, 560, 560, 1690, 560, 40000};
		long m = mark();
		assertEquals(0, Host.call(control, ActionNames.CONTROL_ACTION, CONTROL_SEND_IR_PATTERN, d -> {
			d.writeInt(38000);
			d.writeIntArray(nec);
		}).readInt());
		// the stand-in answers 0 only to a pattern whose XOR checksum is right
		assertLogged(m, "RX cmd=10 pattern index=0001 addr=90", "macro", "IR sent once: pattern index=0001",
				"TX status=00");

		m = mark();
		assertEquals("no pattern", 1, Host.call(control, ActionNames.CONTROL_ACTION, CONTROL_SEND_IR_PATTERN, d -> {
			d.writeInt(38000);
			d.writeIntArray(new int[0]);
		}).readInt());
		// An empty pattern is refused before any frame is sent.
		assertFalse(since(m).contains("cmd=10"));
	}

	@Test
	public void aPatternWithNoBlasterOnThePortAnswersOne() throws Exception {
		// There is no start() here: setup is bound by hand to a port with nothing on it.
		controller = Host.startService();
		// The action names are char arrays, so they are turned into a String for the Intent.
		Intent setup = new Intent(new String(ActionNames.SETUP_ACTION));
		setup.putExtra("Port", "/dev/no-such-port");
		setup.putExtra("Baudrate", 115200);
		controller.get().onBind(setup); // no blaster answers there
		IBinder control = Host.bind(controller.get(), ActionNames.CONTROL_ACTION);
		// Reply 1 when the pattern cannot reach a blaster.
		assertEquals(1, Host.call(control, ActionNames.CONTROL_ACTION, CONTROL_SEND_IR_PATTERN, d -> {
			d.writeInt(38000);
			d.writeIntArray(new int[] {9000, 4500, 560, 40000});
		}).readInt());
	}

	@Test
	public void aVersionReadThatFailsOnceIsReadAgainAfterAReset() throws Exception {
		start("--fail-first-version");
		assertEquals(0, download("T1001", binary(1, 6)));
		// Mark 0 searches the whole log.
		assertLogged(0, "RX cmd=0b version", "TX status=0f", "RX cmd=0b version", "TX status=00",
				"download codeset=T1001");
		// split with limit -1 keeps trailing empty strings, so the piece count is the number of
		// occurrences plus one. Exactly two reads means that no further reset follows the read
		// that succeeds.
		assertEquals("the blaster is kept after the second read", 2, since(0).split("RX cmd=0b version", -1).length - 1);
	}

	@Test
	public void patternConverterPointsEachPairAtItsTableRowOnEveryCall() throws Exception {
		start();
		int[] nec = {9000, 4500, 560, 560, 560, 1690, 560, 40000};
		int[] bits = {560, 1690, 560, 560};
		PatternConverter converter = new PatternConverter();
		// A call with one pattern must not change what a later call with another pattern gives, so
		// each result is compared with a fresh converter's result.
		converter.convertPatterns(38000, nec);
		assertArrayEquals(new PatternConverter().convertPatterns(38000, bits), converter.convertPatterns(38000, bits));
		// A carrier of 0 is passed as well, and the next normal call must still match a fresh
		// converter.
		converter.convertPatterns(0, nec);
		assertArrayEquals(new PatternConverter().convertPatterns(38000, nec), converter.convertPatterns(38000, nec));
		// at 10 kHz 960 us and 1040 us are 8% apart yet both give 10 cycles: one table row, index 0 twice
		byte[] b = new PatternConverter().convertPatterns(10000, new int[] {960, 1000, 1040, 1000});
		// header, carrier, the row (10 cycles, gap 752 units), then two groups of one index each
		assertArrayEquals(new byte[] {0, 0, 1, 0x0C, 0, 0x04, (byte) 0xB5, 1, 0, (byte) 0xA0, 0x02, (byte) 0xF0, 1, 0, 1, 0},
				Arrays.copyOf(b, 16));
	}

	@Test
	public void serialPortQueuesEachPacketOfOneReadAndItsReaderStopsWhenInterrupted() throws Exception {
		start();
		// a pty that writes two status frames (2-byte length) in one go when told to
		Process pty = new ProcessBuilder("python3", "-c", "import os, sys, tty\n"
				+ "m, s = os.openpty()\ntty.setraw(s)\nprint(os.ttyname(s), flush=True)\n"
				+ "sys.stdin.readline()\nos.write(m, bytes.fromhex('00020041 00020042'))\nsys.stdin.readline()\n").start();
		// The child prints the path of the slave pty first.
		String path = new BufferedReader(new InputStreamReader(pty.getInputStream())).readLine();
		// The reader thread is found by class name among the threads that appear once the port
		// opens.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		SerialDataComm comm = new SerialDataComm(path, 115200);
		Thread reader = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getClass().getSimpleName().equals("SerialReadThread"))
				reader = t;
		assertNotNull(reader);
		try {
			// With a two-byte length header, the frame 00 02 00 41 is a length of 2 followed by
			// two bytes.
			comm.setHeaderSize(2);
			Thread.sleep(100);
			comm.pause(); // the reader listens while paused
			Thread.sleep(100);
			// The newline lets the child write both frames in one go, after the pause.
			pty.getOutputStream().write('\n');
			pty.getOutputStream().flush();
			// Each frame is queued on its own, even though both arrived in one read.
			assertArrayEquals(new byte[] {0, 2, 0, 0x41}, poll(comm));
			assertArrayEquals(new byte[] {0, 2, 0, 0x42}, poll(comm));

			// Interrupting the reader must end it within 1 s.
			reader.interrupt();
			reader.join(1000);
			assertFalse(reader.isAlive());
		} finally {
			// closePort runs even when an assertion fails, so neither the port nor the pty
			// outlives the test.
			comm.closePort();
			pty.destroy();
		}
	}

	private static byte[] poll(SerialDataComm comm) throws Exception {
		// Up to 40 polls 50 ms apart; the null returned on timeout makes the caller's
		// assertArrayEquals fail.
		for (int tries = 0; tries < 40; tries++) {
			byte[] b = comm.read();
			if (b != null)
				return b;
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void aLearnedPatternTheBlasterRefusesAnswersOne() throws Exception {
		start();
		IBinder control = Host.bind(controller.get(), ActionNames.CONTROL_ACTION);
		int tv = qsDevice("T1002");
		DeviceManager store = DeviceManager.getInstance();
		short code = store.nextLearnCodeId();
		int fn = store.getDeviceById(tv).addLearnedFunction(code, "Learned key");
		// its last two bytes are not the XOR checksum and its complement: the stand-in answers 07
		assertTrue(store.addLearnedRecord(new LearnedRecord(code, tv, new byte[] {0x01, 0x22, 0x33, 0x00, 0x00})));
		long m = mark();
		for (int txn = 1; txn <= 2; txn++)
			assertEquals("IControl " + txn, 1, Host.call(control, ActionNames.CONTROL_ACTION, txn, d -> {
				// The 1 marks a non-null IRAction ahead of its fields.
				d.writeInt(1);
				new IRAction(tv, fn, 0).writeToParcel(d, 0);
			}).readInt());
		assertLogged(m, "addr=10 bytes=5 hold", "TX status=07", "addr=90 bytes=5 macro", "TX status=07");
	}

	@Test
	public void aWrongPortAnswersFailuresAndTheServiceGoesOn() throws Exception {
		start();
		Intent intent = new Intent(new String(ActionNames.SETUP_ACTION));
		intent.putExtra("Port", "/dev/ttyNoSuchPort");
		intent.putExtra("Baudrate", 115200);
		// Binding setup to a port that does not exist still returns a binder; later calls fail,
		// but the service keeps running.
		assertNotNull(controller.get().onBind(intent));

		// With no blaster, STOP_IR, DOWNLOAD and IS_LOCKED answer 1, SEND_IR answers 2 and
		// GET_KEY_CODES gives null.
		assertEquals(1, callInt(STOP_IR, null));
		assertEquals(1, download("T1001", binary(1, 6)));
		assertEquals(2, callInt(SEND_IR, d -> { d.writeString("T1001"); d.writeInt(6); d.writeInt(0); }));
		assertNull(keyCodes("T1001"));
		assertEquals(1, callInt(IS_LOCKED, null));

		// the service still runs: the right port brings the blaster back
		Host.bindSetup(controller.get());
		assertEquals(0, download("T1001", binary(1, 6)));
		assertArrayEquals(new int[] {1, 6}, keyCodes("T1001"));
		assertEquals(0, callInt(IS_LOCKED, null));
	}
}
