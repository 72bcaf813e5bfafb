/*
 * Each test starts the blaster and a fresh service and binds ISetup and IControl. It then signs in
 * with a token, reads a session and waits for the setup-ready callback before sending raw
 * transaction codes through Host.call. Replies are Parcels read back in the order the service
 * writes them. State changes arrive on the callback field, which keeps the last device id, states
 * and widget statuses as sorted strings for direct comparison. Some tests also check the frame the
 * engine built last (lastKeyData) and count the 43-byte patterns logged to
 * target/fake_blaster.log. tearDown destroys the service.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.util.Xml;

import com.elvora.actable.AcFrame;
import com.elvora.actable.AcTable;
import com.elvora.actable.AirConEngine;
import com.elvora.actable.DataFrame;
import com.elvora.actable.DescriptorData;
import com.elvora.actable.Pulse;
import com.elvora.actable.PulseTable;
import com.elvora.actable.TimedEntry;
import com.elvora.control.core.DeviceManager;
import com.elvora.driver.LearnerBufferBuilder;
import com.elvora.util.ActionNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The air-con jobs through the IControl and ISetup binders, on code set Z0001 of the code database
 * (src/main/db/aircon_descriptor.xml): Power 4, Mode 1, Temp Up 2, Temp Down 3, Fan 5; states
 * 101 Power, 102 Mode, 103 Temp, 104 Fan.
 */
@RunWith(RobolectricTestRunner.class)
public class AirConTest {

	/**
	 * Passed as the interface descriptor of each binder call.
	 */
	private static final char[] S = ActionNames.SETUP_ACTION;
	private static final char[] C = ActionNames.CONTROL_ACTION;
	/** Every frame of the code set: buffer header, 38 kHz, the four timings, the run header. */
	private static final String HEAD = "00 00 01 22 00 01 3D 04 01 50 01 A5 01 50 04 F7 15 60 0D 37 01 50 3A BE 1A ";
	private static final String PATTERN = "RX cmd=10 pattern index=0001 addr=10 bytes=43";

	private ServiceController<Service> controller;
	private IBinder setup;
	private IBinder control;
	/**
	 * Reassigned by every start(), so ISetup calls after restart() use the new session.
	 */
	private long session;
	private int heardId;
	private String heardStates;
	private String heardWidgets;

	private final IACStateChangedCallback.Stub callback = new IACStateChangedCallback.Stub() {
		@Override
		public void statesChanged(int id, AirConState[] states, AirConWidgetStatus[] widgets) {
			// TreeMap sorts by id, so the strings do not depend on the order the service lists
			// states in.
			TreeMap<Integer, String> s = new TreeMap<Integer, String>();
			for (AirConState st : states)
				s.put(st.Id, st.Display);
			TreeMap<Integer, Boolean> w = new TreeMap<Integer, Boolean>();
			for (AirConWidgetStatus ws : widgets)
				w.put(ws.Id, ws.Enabled);
			heardId = id;
			heardStates = s.toString();
			heardWidgets = w.toString();
		}
	};

	@Before
	public void setUp() throws Exception {
		Host.startBlaster();
		start();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private void start() throws Exception {
		controller = Host.startService();
		setup = Host.bindSetup(controller.get());
		control = Host.bind(controller.get(), C);
		// Code 1 takes the token before code 4 hands out a session.
		Host.call(setup, S, 1, d -> d.writeString(Host.token()));
		session = Host.call(setup, S, 4, null).readLong();
		// as a client app does, wait until the service says setup is ready
		CountDownLatch ready = new CountDownLatch(1);
		Host.call(setup, S, 26, d -> d.writeStrongBinder(new ISetupReadyCallback.Stub() {
			@Override
			public void QSSetupIsReady(int status) {
				// Any status other than 0 leaves the latch closed, so the await below fails after
				// 30 seconds.
				if (status == 0)
					ready.countDown();
			}
		}));
		assertTrue(ready.await(30, TimeUnit.SECONDS));
	}

	private void restart() throws Exception {
		controller.destroy();
		start();
	}

	/** An ISetup call with the session and a fresh token before its own arguments. */
	private Parcel setup(int code, Host.Args args) throws Exception {
		// Every call through this helper sends the session and a new token first. The region (2)
		// and timeout (63) calls go through Host.call directly without them.
		return Host.call(setup, S, code, d -> {
			d.writeLong(session);
			d.writeString(Host.token());
			args.write(d);
		});
	}

	private AirConDevice device(Parcel reply) {
		// 1 is the parcelable-present marker; a reply without a device fails here instead of in
		// createFromParcel.
		assertEquals(1, reply.readInt());
		return (AirConDevice) AirConDevice.CREATOR.createFromParcel(reply);
	}

	private AirConDevice add(String name) throws Exception {
		// Code 58 adds a device by name and code set id.
		return device(setup(58, p -> { p.writeString(name); p.writeString("Z0001"); }));
	}

	private int register(int deviceId) throws Exception {
		// Returns 0 on success and 2 for an unknown device id.
		return Host.call(control, C, 16, p -> { p.writeInt(deviceId); p.writeStrongBinder(callback); }).readInt();
	}

	/** IControl sendIR, held 20 ms. */
	private int press(int deviceId, int function) throws Exception {
		// The leading 1 marks a non-null IRAction. The reply is 0 when sent and 2 for an unknown
		// function or a key with no frame.
		return Host.call(control, C, 1, p -> { p.writeInt(1); new IRAction(deviceId, function, 20).writeToParcel(p, 0); }).readInt();
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X ", x));
		// Uppercase, space-separated and trimmed, matching the layout of HEAD plus each expected
		// frame.
		return sb.toString().trim();
	}

	/** The IR patterns of 43 bytes the blaster stand-in received. */
	private static long patternsReceived() throws Exception {
		return Files.readAllLines(Paths.get("target/fake_blaster.log")).stream().filter(l -> l.startsWith(PATTERN)).count();
	}

	private static List<Integer> ids(AirConDevice d) {
		List<Integer> ids = new ArrayList<Integer>();
		// AirConFunctions is read as plain Objects, hence the cast.
		for (Object f : d.AirConFunctions)
			ids.add(((AirConFunction) f).Id);
		return ids;
	}

	@Test
	public void addsAirConDevicesFromTheCodeDatabaseAndListsThem() throws Exception {
		AirConDevice byCode = add("Hall");
		String[] types = setup(10, p -> { }).createStringArray();
		// The brand list (12) and the function names (18) depend on this index being passed back.
		int aircon = Arrays.asList(types).indexOf("Aircon");
		assertArrayEquals(new String[] {"Zenix", "Acme"}, setup(12, p -> p.writeInt(aircon)).createStringArray());
		assertEquals(1, setup(13, p -> p.writeInt(0)).readInt());
		AirConDevice byIndex = device(setup(59, p -> { p.writeString("Bedroom"); p.writeInt(0); }));
		assertArrayEquals(new String[] {"Power", "Mode"}, setup(18, p -> p.writeInt(0)).createStringArray());
		AirConDevice tested = device(setup(64, p -> p.writeString("Office")));
		AirConDevice byModel;
		Host.startOnline();
		try {
			// selecting the region (China, 8) reads the brand translations: 55 names the brand in Chinese
			assertEquals(0, Host.call(setup, S, 2, p -> p.writeInt(8)).readInt());
			// Types and brands are listed again under the new region before the model search (57)
			// and the add by brand and model (55).
			setup(10, p -> { });
			setup(12, p -> p.writeInt(aircon));
			assertArrayEquals(new String[] {"AC-KFR35"}, setup(57, p -> { p.writeInt(1); p.writeString("AC-KFR35"); }).createStringArray());
			byModel = device(setup(55, p -> { p.writeString("Acme"); p.writeString("AC-KFR35"); p.writeString("Den"); }));
		} finally {
			Host.stopOnline();
		}

		AirConDevice[] listed = (AirConDevice[]) Host.call(control, C, 17, null).createTypedArray(AirConDevice.CREATOR);
		assertEquals(4, listed.length);
		// Devices list in the order they were added. Those added without a model have an empty
		// Model, hence two spaces: "Hall Acme  " plus the id.
		String[] expected = {"Hall Acme  " + byCode.Id, "Bedroom Zenix  " + byIndex.Id, "Office Zenix  " + tested.Id, "Den 艾克美 AC-KFR35 " + byModel.Id};
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[i], listed[i].Name + " " + listed[i].Brand + " " + listed[i].Model + " " + listed[i].Id);
			// Every device exposes the five keys and the four states of Z0001.
			assertEquals(Arrays.asList(1, 2, 3, 4, 5, 101, 102, 103, 104), ids(listed[i]));
		}
	}

	@Test
	public void theStateCallbackHearsTheStatesAndWidgetStatuses() throws Exception {
		AirConDevice d = add("Hall");
		assertEquals(0, register(d.Id));
		// Asserted straight after register, so the callback must have run before the register call
		// returned.
		assertEquals(d.Id, heardId);
		// Auto mode: no temperature; of the mode keys only Fan is enabled
		assertEquals("{101=Off, 102=Auto, 103=, 104=Auto}", heardStates);
		assertEquals("{2=false, 3=false, 5=true}", heardWidgets);
	}

	@Test
	public void keysSendTheFramesOfTheNewStatesWhichOutliveARestart() throws Exception {
		AirConDevice d = add("Hall");
		register(d.Id);
		// Each row is a key, the frame bytes after HEAD and the states heard afterwards. Power
		// turns the unit On; Mode leaves Auto for Cool at 25; Temp Up gives 26 and Temp Down 25
		// again; Fan sets Low.
		Object[][] keys = {
			{4, "21 01 01 00 01 00 10 00 00 01 11 00 03 00 00 00 EF 10", "{101=On, 102=Auto, 103=, 104=Auto}"},
			{1, "21 01 01 00 11 00 10 00 00 01 11 00 13 00 00 00 EF 10", "{101=On, 102=Cool, 103=25, 104=Auto}"},
			{2, "21 01 01 00 11 01 00 00 00 10 01 00 13 00 00 00 FF 00", "{101=On, 102=Cool, 103=26, 104=Auto}"},
			{3, "21 01 01 00 11 00 10 00 00 01 11 00 13 00 00 00 EF 10", "{101=On, 102=Cool, 103=25, 104=Auto}"},
			{5, "21 01 01 00 11 00 11 00 00 10 00 00 13 00 00 00 EE 11", "{101=On, 102=Cool, 103=25, 104=Low}"},
		};
		for (Object[] k : keys) {
			assertEquals(0, press(d.Id, (Integer) k[0]));
			assertEquals(HEAD + k[1], hex(AirConEngine.getInstance().lastKeyData));
			assertEquals(k[2], heardStates);
		}
		// Temp Up (2) and Temp Down (3) become enabled once the mode leaves Auto.
		assertEquals("{2=true, 3=true, 5=true}", heardWidgets);

		restart();
		assertEquals(0, register(d.Id));
		// register after the restart reports the states from before it, not the Off and Auto
		// defaults.
		assertEquals("{101=On, 102=Cool, 103=25, 104=Low}", heardStates);
		// the next frame carries the restored states too
		assertEquals(0, press(d.Id, 2));
		// This Temp Up frame differs from the one before the restart because it carries the Low
		// fan as well.
		assertEquals(HEAD + "21 01 01 00 11 01 01 00 00 10 10 00 13 00 00 00 EF 10", hex(AirConEngine.getInstance().lastKeyData));
		assertEquals("{101=On, 102=Cool, 103=26, 104=Low}", heardStates);
		// Five presses before the restart plus one after it.
		assertEquals(6, patternsReceived());
	}

	@Test
	public void keysOfTheActiveDeviceKeepItsStatesAfterAnotherIsAdded() throws Exception {
		AirConDevice attic = add("Attic");
		register(attic.Id);
		press(attic.Id, 4);
		press(attic.Id, 1);
		add("Cellar");
		// Power and Mode gave Cool at 25, so Temp Down must give 24 even though another device was
		// added in between.
		assertEquals(0, press(attic.Id, 3));
		assertEquals("{101=On, 102=Cool, 103=24, 104=Auto}", heardStates);
	}

	@Test
	public void setsTheStateTimeoutInHours() throws Exception {
		AirConDevice d = add("Hall");
		register(d.Id);
		// the device keeps its states with their expiry (EXP) when it is activated again
		for (int[] hours : new int[][] {{2, 2}, {24 * 365 + 1, 24 * 365}, {0, 0}}) {
			Host.call(setup, S, 63, p -> p.writeInt(hours[0]));
			// Read before register, which stamps the new expiry; the 60000 ms tolerance covers the
			// time between the two.
			long now = System.currentTimeMillis();
			register(d.Id);
			StringWriter xml = new StringWriter();
			XmlSerializer out = Xml.newSerializer();
			out.setOutput(xml);
			DeviceManager.getInstance().getAirConDevice(d.Id).saveToXml(out);
			out.flush();
			Matcher m = Pattern.compile("EXP=\"(\\d+)\"").matcher(xml.toString());
			assertTrue(m.find());
			// Example: 2 hours expects now + 7200000.
			long expected = hours[1] == 0 ? 0 : now + hours[1] * 3600000L;
			assertTrue(m.group(1) + " vs " + expected, Math.abs(Long.parseLong(m.group(1)) - expected) < 60000);
		}
	}

	/** No job writes a descriptor back, so the table is saved and loaded directly. */
	@Test
	public void aSavedTableLoadsBackWithItsStates() throws Exception {
		String xml = "<AT NM=\"Power\" TN=\"1\" CS=\"0\" AE=\"1\" DS=\"0\" NT=\"6\" DFS=\"0\" TX=\"0\" CR=\"\" BF=\"4\">"
				+ "<STL><ST DI=\"Off\" VA=\"0\"/><ST DI=\"On\" VA=\"1\"/></STL></AT>";
		// Pass 0 parses the literal and pass 1 parses what pass 0 wrote, so the save must keep
		// both states.
		for (int pass = 0; pass < 2; pass++) {
			AcTable table = new AcTable();
			XmlPullParser in = Xml.newPullParser();
			in.setInput(new StringReader(xml));
			assertTrue(table.load(in));
			assertEquals(2, table.states.size());
			assertEquals("On", table.states.get(1).text);
			assertEquals(1, table.states.get(1).value);
			StringWriter written = new StringWriter();
			XmlSerializer out = Xml.newSerializer();
			out.setOutput(written);
			assertTrue(table.save(out));
			out.flush();
			xml = written.toString();
		}
	}

	/** Id=enabled of each function of the listed air-con device. */
	private String enabled(int id) throws Exception {
		TreeMap<Integer, Boolean> m = new TreeMap<Integer, Boolean>();
		// Gives "{}" when no listed device has this id.
		for (AirConDevice d : (AirConDevice[]) Host.call(control, C, 17, null).createTypedArray(AirConDevice.CREATOR))
			if (d.Id == id)
				for (Object f : d.AirConFunctions)
					m.put(((AirConFunction) f).Id, ((AirConFunction) f).isEnabled());
		return m.toString();
	}

	@Test
	public void disabledFunctionsStayDisabledAfterARestart() throws Exception {
		AirConDevice d = add("Hall");
		register(d.Id);
		String before = enabled(d.Id);
		// Temp Up starts disabled because the device starts in Auto mode.
		assertTrue(before, before.contains("2=false"));
		restart();
		assertEquals(before, enabled(d.Id));
	}

	@Test
	public void unknownFunctionsDisabledKeysAndUnknownDevicesFail() throws Exception {
		AirConDevice d = add("Hall");
		register(d.Id);
		assertEquals(2, press(d.Id, 99));
		// Temp Up has no frame in Auto mode
		assertEquals(2, press(d.Id, 2));
		assertEquals(2, register(d.Id + 1));
		// None of the three failures reached the blaster.
		assertEquals(0, patternsReceived());
	}

	private static PulseTable bit(String... pulses) {
		PulseTable t = new PulseTable();
		// Each string becomes one pulse of the table, in order.
		for (String p : pulses)
			t.pulses.add(new Pulse(t, p));
		return t;
	}

	@Test
	public void theKeyBufferIndexesEachTimingAndClosesRunsAt127Nibbles() throws Exception {
		DescriptorData data = new DescriptorData();
		data.carrierKhz = 38;
		// the one bit ends with the zero bit's timing, registered before its own
		data.patterns = new PulseTable[] {bit("M560", "S560"), bit("M560", "S1690", "M560", "S560")};
		TimedEntry end = new TimedEntry();
		end.mark = 560;
		end.space = 20000;
		data.timings.add(end);
		data.frames.add(new AcFrame());
		// The timing table part of the expected buffer, shared by both checks.
		String table = "01 3D 03 01 50 01 A5 01 50 04 F7 01 50 3A BE ";

		Byte[] bits = {1};
		byte[] b = new LearnerBufferBuilder().buildLearnerBuffer(Collections.singletonList(new DataFrame(bits, 0)), data);
		// 5 header bytes, 15 table bytes and the 3 bytes of the one-bit run make the 23 compared.
		// Only this prefix is checked.
		assertEquals("00 00 01 13 00 " + table + "03 10 20", hex(Arrays.copyOf(b, 23)));

		// 64 one bits are 128 nibbles: 127 in the first run, the last one and the ending in the next
		bits = new Byte[64];
		Arrays.fill(bits, (byte) 1);
		b = new LearnerBufferBuilder().buildLearnerBuffer(Collections.singletonList(new DataFrame(bits, 0)), data);
		// 5 header bytes + 15 table bytes + the 7F run header + 64 bytes of nibble pairs + 2
		// closing bytes = 87. 7F is 127, the nibble count of the first run.
		assertEquals("00 00 01 53 00 " + table + "7F " + String.join(" ", Collections.nCopies(64, "10")) + " 02 02",
				hex(Arrays.copyOf(b, 87)));
	}
}
