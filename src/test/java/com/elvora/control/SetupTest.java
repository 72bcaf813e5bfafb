package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;

import com.elvora.search.SetupMap;
import com.elvora.util.ActionNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The ISetup jobs from activation to the setup map, through the binder as a client app calls it. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	private static final Path BLASTER_LOG = Paths.get("target/fake_blaster.log");
	/** The Acme TV setup map of the code database: functions and each code set's signal classes. */
	private static final int[] MAP_KEYS = {1, 6, 24, 27, 22};
	private static final String[] MAP_CODES = {"T1001", "T1002", "T1003"};
	private static final String[] MAP_CLASSES = {"AAAAA", "ABBAB", "BBA~C"};

	private ServiceController<Service> controller;
	private IBinder setup;
	private long session;

	@Before
	public void setUp() throws Exception {
		Host.startBlaster();
		controller = Host.startService();
		setup = Host.bindSetup(controller.get());
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/** Activates, takes a session and waits, as a client does, until the service says it is ready. */
	private void begin() throws Exception {
		assertEquals(1, raw(1, d -> d.writeString(Host.token())).readInt());
		session = raw(4, null).readLong();
		Ready ready = new Ready();
		register(26, ready);
		// a registration while the device store still loads hears 9 at once, then 0 when it is done
		Integer status;
		do {
			status = ready.heard.poll(30, TimeUnit.SECONDS);
		} while (status != null && status == 9);
		assertEquals(Integer.valueOf(0), status);
		register(27, ready);
	}

	private Parcel raw(int code, Host.Args args) throws Exception {
		return Host.call(setup, ActionNames.SETUP_ACTION, code, args);
	}

	/** A call that begins with the session and a fresh app key, then the given ints and strings. */
	private Parcel call(int code, Object... args) throws Exception {
		return raw(code, d -> {
			d.writeLong(session);
			d.writeString(Host.token());
			for (Object a : args) {
				if (a instanceof Integer)
					d.writeInt((Integer) a);
				else
					d.writeString((String) a);
			}
		});
	}

	private static class Ready extends ISetupReadyCallback.Stub {
		final LinkedBlockingQueue<Integer> heard = new LinkedBlockingQueue<Integer>();

		public void QSSetupIsReady(int status) {
			heard.add(status);
		}
	}

	private void register(int code, Ready ready) throws Exception {
		raw(code, d -> d.writeStrongBinder(ready));
	}

	private static int logMark() throws Exception {
		return Files.readAllBytes(BLASTER_LOG).length;
	}

	/** Waits for the blaster stand-in to log a line matching regex after mark; returns the match. */
	private static Matcher awaitLog(int mark, String regex) throws Exception {
		Pattern p = Pattern.compile(regex);
		for (int i = 0; i < 50; i++) {
			byte[] all = Files.readAllBytes(BLASTER_LOG);
			Matcher m = p.matcher(new String(all, mark, all.length - mark, StandardCharsets.UTF_8));
			if (m.find())
				return m;
			Thread.sleep(100);
		}
		fail("blaster stand-in never logged " + regex);
		return null;
	}

	private static SetupMapResult mapResult(Parcel p) {
		assertEquals(1, p.readInt());
		return (SetupMapResult) SetupMapResult.CREATOR.createFromParcel(p);
	}

	private static Device device(Parcel p) {
		assertEquals(1, p.readInt());
		return Device.CREATOR.createFromParcel(p);
	}

	@Test
	public void activationSessionAndServiceInfo() throws Exception {
		assertEquals(0, raw(1, d -> d.writeString("not-a-token")).readInt());
		assertEquals(10, raw(22, null).readInt());
		begin();
		assertEquals(6, raw(24, d -> d.writeLong(session - 1)).readInt());
		assertEquals(6, raw(22, null).readInt());
		assertEquals(0, raw(24, d -> d.writeLong(session)).readInt());
		assertEquals(0, raw(22, null).readInt());

		assertEquals("1.0", raw(5, null).readString());
		assertEquals(1, raw(6, null).readInt());
		// the stand-in answers an 18-character version, which the driver names by its fixed id
		assertEquals("25672567", raw(7, null).readString());
		assertEquals(1, raw(23, null).readInt());

		// every session call checks the key first, then the session
		assertEquals(10, raw(20, d -> {
			d.writeLong(session);
			d.writeString("not-a-token");
		}).readInt());
		session -= 1;
		assertEquals(6, call(20).readInt());
	}

	@Test
	public void regionsTypesAndBrands() throws Exception {
		begin();
		Ready ready = new Ready();
		register(26, ready);
		assertEquals(Integer.valueOf(0), ready.heard.poll(5, TimeUnit.SECONDS));
		assertEquals(8, raw(3, null).readInt());
		try {
			// another region restarts the code database; the ready callbacks hear when it is back
			assertEquals(0, raw(2, d -> d.writeInt(1)).readInt());
			assertEquals(Integer.valueOf(0), ready.heard.poll(10, TimeUnit.SECONDS));
			assertEquals(1, raw(3, null).readInt());
			call(10);
			assertArrayEquals(new String[] {"Acme", "Nova"}, call(60, 0).createStringArray());
			assertArrayEquals(new String[] {"Acme", "Nova", "Orion"}, call(61, 0, 0, "cn").createStringArray());
			// the brand translations are China's only
			assertEquals(0, call(31).createByteArray().length);
			assertEquals(2, raw(22, null).readInt());
		} finally {
			register(27, ready);
			Ready back = new Ready();
			register(26, back);
			back.heard.poll(5, TimeUnit.SECONDS);
			assertEquals(0, raw(2, d -> d.writeInt(8)).readInt());
			assertEquals(Integer.valueOf(0), back.heard.poll(10, TimeUnit.SECONDS));
		}
		assertNull(ready.heard.poll());
		assertEquals(8, raw(3, null).readInt());

		String[] types = {"TV", "STB", "Audio", "Aircon"};
		assertArrayEquals(types, call(10).createStringArray());
		assertArrayEquals(types, call(28).createStringArray());
		assertArrayEquals(new String[] {"Acme", "Nova", "Orion"}, call(12, 0).createStringArray());
		assertArrayEquals(new String[] {"Orion", "Acme", "Nova"}, call(60, 0).createStringArray());
		assertArrayEquals(new String[] {"艾克美", "新星", "猎户座"}, call(61, 0, 0, "cn").createStringArray());
		String xml = new String(call(31).createByteArray(), StandardCharsets.UTF_16);
		assertTrue(xml, xml.contains("<Brand><item lang=\"en\" name=\"Acme\"/><item lang=\"zh\" name=\"艾克美\"/></Brand>"));
	}

	@Test
	public void anOnlineBrandCountsTheCodeSetsOfItsFirstPage() throws Exception {
		// 51 code sets of one brand on the server, a page of 50 asked for
		StringBuilder sets = new StringBuilder();
		for (int i = 0; i < 51; i++)
			sets.append(i == 0 ? "" : ",").append("\"T").append(5000 + i)
					.append("\": {\"brand\": \"Manyco\", \"regions\": [1, 2, 3, 4, 5, 6], \"keys\": [1], \"timing\": \"00\"}");
		Path data = Paths.get("target/online_many.json");
		Files.write(data, ("{\"accounts\": [\"ELVORA\"], \"codesets\": {" + sets + "}, \"models\": []}").getBytes());
		Host.startOnline(data.toString());
		try {
			begin();
			call(10);
			assertArrayEquals(new String[] {"Manyco"}, call(62, 0, "Ma", 1).createStringArray());
			assertEquals(50, call(13, 0).readInt());
		} finally {
			Host.stopOnline();
		}
	}

	@Test
	public void manualCodeSetTest() throws Exception {
		begin();
		call(10);
		call(12, 0);
		assertEquals(3, call(13, 0).readInt());

		int mark = logMark();
		assertArrayEquals(new String[] {"Power", "Display", "Input", "OK"}, call(18, 0).createStringArray());
		awaitLog(mark, "download codeset=T1001 ");
		assertEquals(0, call(19, 0).readInt());
		awaitLog(mark, "sendkey codeset=T1001 key=1 ");
		assertEquals(0, call(20).readInt());
		awaitLog(mark, "IR off");
		assertEquals(2, call(19, 4).readInt());

		mark = logMark();
		int[] t1002 = {1, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 22, 24, 25, 27, 28, 33};
		assertArrayEquals(t1002, call(29, 1).createIntArray());
		awaitLog(mark, "download codeset=T1002 ");
		assertEquals(0, call(30, 24).readInt());
		awaitLog(mark, "sendkey codeset=T1002 key=24 ");
		assertEquals(0, call(20).readInt());

		String xml = call(25).readString();
		assertTrue(xml, xml.contains("<Codes Count=\"3\"><Code Index=\"0\" Keys=\"Power,Display,Input,OK\" />"
				+ "<Code Index=\"1\" Keys=\"Power,Display,Input,OK\" /><Code Index=\"2\" Keys=\"Power,Display,Input,OK\" /></Codes>"));
	}

	/** Runs the setup map as the user of a device with the given code set answers it: a test
	 * works when the signal the blaster sent is of the class the device's code set has there. */
	private void runSetupMap(String deviceCode) throws Exception {
		assertEquals(1, call(32, 0).readInt());
		SetupMapResult r = mapResult(call(33, 0, 0, 0));
		assertEquals(1, r.Status);
		assertEquals(3, r.CurrentCandidatesCount);
		assertEquals(1, call(38).readInt());
		assertEquals(5, call(51).readInt());
		String device = MAP_CLASSES[Arrays.asList(MAP_CODES).indexOf(deviceCode)];
		for (int step = 0; r.Status < 3; step++) {
			assertTrue(step < 5);
			int mark = logMark();
			assertEquals(0, call(30, r.FunctionId).readInt());
			Matcher sent = awaitLog(mark, "sendkey codeset=(T\\d+) key=(\\d+) ");
			call(20);
			int function = indexOf(MAP_KEYS, Integer.parseInt(sent.group(2)));
			String tested = MAP_CLASSES[Arrays.asList(MAP_CODES).indexOf(sent.group(1))];
			r = mapResult(call(34, tested.charAt(function) == device.charAt(function) ? 1 : 0));
			if (r.Status < 3)
				r = mapResult(call(35));
		}
		assertEquals(7, r.Status);
		assertEquals(7, call(38).readInt());
	}

	private static int indexOf(int[] values, int v) {
		for (int i = 0; i < values.length; i++)
			if (values[i] == v)
				return i;
		fail("not a setup-map function: " + v);
		return -1;
	}

	@Test
	public void setupMapFindsTheDevice() throws Exception {
		begin();
		call(10);
		call(12, 0);

		runSetupMap("T1002");
		Device named = device(call(37, "Living room"));
		assertEquals("Living room", named.Name);
		assertEquals("Acme", named.Brand);
		assertEquals("TV", named.DeviceTypeName);
		assertEquals(19, named.Functions.size());

		runSetupMap("T1001");
		Device unnamed = device(call(36));
		assertEquals("Acme - TV", unnamed.Name);
		assertEquals(28, unnamed.Functions.size());
	}

	/** The search starts at the map's primary code set, also when code sets before it are left
	 * out, and at the first kept one when a filtered load lacks its preferred code set. The code
	 * database's one map has neither case, so this runs on the engine. */
	@Test
	@SuppressWarnings("unchecked")
	public void setupMapStartsAtThePrimaryOfTheKeptCodeSets() throws Exception {
		SetupMap source = new SetupMap(1, 3);
		source.getFunctions().set(0, "power");
		String[] names = {"V0001", "T1001", "T1002"};
		for (int i = 0; i < names.length; i++) {
			source.getCodeSetNames().set(i, names[i]);
			source.getMappings().set(i, "ABC".substring(i, i + 1));
		}
		source.selectCodeSet("T1002");
		byte[] data = source.toBytes();

		SetupMap map = new SetupMap();
		map.setExcludedPrefixes("V,H,D");
		assertTrue(map.load(data));
		assertEquals("T1002", map.nextStep().name);

		map.setFilter(new String[] {"T1003", "T1001"});
		assertTrue(map.load(data));
		assertEquals("T1001", map.nextStep().name);
	}
}
