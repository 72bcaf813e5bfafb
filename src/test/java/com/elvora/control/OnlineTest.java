/*
 * Exercises ISetup's online code lookups against the Python online server, together with the
 * blaster the service downloads code sets to. Every test starts both processes and a fresh
 * service, waits up to ten seconds for DeviceManager to be ready, activates the host token and
 * opens a session. call() then prefixes each request with that session and a new token. Assertions
 * read the reply parcels, the two logs under target/ (truncated at each start), and the result
 * code of code 22.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;

import com.elvora.cipher.XorMasker;
import com.elvora.control.core.DeviceManager;
import com.elvora.util.ActionNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ISetup's online jobs against the online server stand-in (stubs/online_server.py, online_data.json). */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

	private static final char[] S = ActionNames.SETUP_ACTION;
	/**
	 * The brands the server matches for the prefix "Ze", in its order.
	 */
	private static final String[] ZE = {"Zentra", "Zephra"};

	private ServiceController<Service> controller;
	private IBinder setup;
	private long session;

	@Before
	public void setUp() throws Exception {
		Host.startBlaster();
		Host.startOnline();
		start();
	}

	@After
	public void tearDown() {
		controller.destroy();
		// Stopping the server frees its port for the next setUp; the blaster is replaced by the
		// next startBlaster instead.
		Host.stopOnline();
	}

	private void start() throws Exception {
		controller = Host.startService();
		setup = Host.bindSetup(controller.get());
		// At most 200 waits of 50 ms, ten seconds; if DeviceManager never becomes ready the loop
		// just ends and start() goes on.
		for (int i = 0; i < 200 && !DeviceManager.isReady(); i++)
			Thread.sleep(50);
		// Code 1 activates the token and answers 1 when accepted; code 4 opens the session that
		// call() passes from then on.
		assertEquals(1, Host.call(setup, S, 1, d -> d.writeString(Host.token())).readInt());
		session = Host.call(setup, S, 4, null).readLong();
		assertEquals("TV", call(10, d -> { }).createStringArray()[0]); // the type indexes below
	}

	/** An ISetup call whose arguments begin with the session and a fresh token. */
	private Parcel call(int code, Host.Args more) throws Exception {
		return Host.call(setup, S, code, d -> {
			d.writeLong(session);
			d.writeString(Host.token());
			// more is always invoked, so a call with no extra arguments passes an empty lambda,
			// never null.
			more.write(d);
		});
	}

	/**
	 * Code 22 needs no session; tests read it right after the job it reports on, for example 23
	 * after a server call failed.
	 */
	private int result() throws Exception {
		return Host.call(setup, S, 22, null).readInt();
	}

	private String[] searchBrands(String prefix, int online) throws Exception {
		// The leading 0 is the type index, TV as start() checks; online 1 asks the server, while 0
		// tries the local data first.
		return call(62, d -> { d.writeInt(0); d.writeString(prefix); d.writeInt(online); }).createStringArray();
	}

	private int searchModel(String model, int online) throws Exception {
		return call(14, d -> { d.writeInt(0); d.writeString(model); d.writeInt(online); }).readInt();
	}

	private String[] onlineModels(String model) throws Exception {
		// Gives one entry per model and code set pair, so a model with two code sets appears
		// twice.
		return call(57, d -> { d.writeInt(0); d.writeString(model); }).createStringArray();
	}

	private Device device(Parcel reply) {
		// A leading 0 means no device was made; otherwise the Device follows in the same reply.
		return reply.readInt() == 0 ? null : Device.CREATOR.createFromParcel(reply);
	}

	private Device addByCodeset(String brand, String model, String code) throws Exception {
		// The empty third string is the name, so the service names the device brand - type, as in
		// "Zentra - TV".
		return device(call(53, d -> { d.writeString(brand); d.writeString(model); d.writeString(""); d.writeString(code); }));
	}

	private static int[] ids(Device device) {
		return device.Functions.stream().mapToInt(f -> ((IRFunction) f).Id).toArray();
	}

	private static String log(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get("target", name)));
	}

	@Test
	public void onlineBrandAndModelSearchGiveTheServersMatches() throws Exception {
		assertArrayEquals(ZE, searchBrands("Ze", 1));
		// Zentra "ZX-500": ZX-500 (T4001) and ZX-550 (T4001, T4002) match; two code sets
		assertEquals(2, searchModel("ZX-500", 1));
		// ZX-500 has T4001 and ZX-550 has T4001 and T4002: three model entries, but only two
		// distinct code sets, hence the 2 above.
		assertArrayEquals(new String[] {"ZX-500", "ZX-550", "ZX-550"}, onlineModels("ZX-500"));
		// 56 lists the local database's air-con brands of a locale (the code passes connected=false)
		assertArrayEquals(new String[] {"Zenix", "Acme"},
				call(56, d -> d.writeString("cn")).createStringArray());
	}

	@Test
	public void aModelOnlyTheServerKnowsIsFoundAndAddedWithItsPicks() throws Exception {
		// Code 12 lists the TV brands from the local data before the model searches.
		assertArrayEquals(new String[] {"Acme", "Nova", "Orion"}, call(12, d -> d.writeInt(0)).createStringArray());
		assertTrue(searchModel("AC-40F6400", 0) > 0);
		// The log dates from this test's own server start, so a missing ModelSearchEx line covers
		// only the search above.
		assertFalse("a local match asks no server", log("online_server.log").contains("ModelSearchEx"));
		// This model is not in the local data, yet it is found with online 0, so an empty local
		// search goes on to the server.
		assertEquals(1, searchModel("AC-65Q9000", 0));
		// Code 16 adds a device for the model just found, named Hall; its brand and model come
		// from the server's match.
		Device tv = device(call(16, d -> { d.writeInt(0); d.writeString("Hall"); }));
		assertEquals("Acme", tv.Brand);
		assertEquals("AC-65Q9000", tv.Model);
		assertArrayEquals(new int[] {1, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 24, 27}, ids(tv));
		// The code set the server supplied is downloaded to the blaster, whose log records its
		// size.
		assertTrue(log("fake_blaster.log").contains("download codeset=T4040 bytes=30"));

		Device zx = addByCodeset("Zentra", "ZX-500", "T4001");
		assertEquals("Zentra - TV", zx.Name);
		assertEquals(25, ids(zx).length);
		// Adding by an online code set asks the server for the function picks of its device type
		// and code.
		assertTrue(log("online_server.log").contains("GetPicks {\"deviceType\": \"T\", \"code\": \"T4001\"}"));
		assertTrue(log("fake_blaster.log").contains("download codeset=T4001 bytes=39"));
	}

	@Test
	public void theHundredthKeptOnlineCodeSetLocksModelSearch() throws Exception {
		// Code 11 answers 0 while the quota is not reached.
		assertEquals(0, Host.call(setup, S, 11, null).readInt());
		// The service is destroyed before its settings file is replaced, and start() creates one
		// that reads the new file, so the counter begins at 99.
		controller.destroy();
		File settings = RuntimeEnvironment.getApplication().getFileStreamPath("data");
		// XorMasker.mask gives the file the form the service reads; entries are separated by CRLF.
		Files.write(settings.toPath(), XorMasker.mask(("TIMESTAMP=" + System.currentTimeMillis()
				+ "\r\nONLINESYNC=0\r\nCOUNTER=99").getBytes()));
		start();
		searchBrands("Ze", 1);
		assertEquals(2, searchModel("ZX-500", 1));
		// Code 18 lists code sets of the found model; code 16 then keeps one, the hundredth online
		// set counted.
		assertTrue(call(18, d -> d.writeInt(0)).createStringArray().length > 0);
		assertEquals("Zentra", device(call(16, d -> { d.writeInt(0); d.writeString("Den"); })).Brand);
		// Masking the bytes again turns them back into text, so mask undoes itself; the counter
		// went from 99 to 100.
		assertTrue(new String(XorMasker.mask(Files.readAllBytes(settings.toPath()))).endsWith("COUNTER=100"));
		// at the quota: -1 days (no network time here), and model search answers 16
		assertEquals(-1, Host.call(setup, S, 11, null).readInt());
		assertEquals(0, searchModel("ZX-500", 1));
		assertEquals(16, result());
	}

	@Test
	public void withTheServerStoppedTheCallsFailAndTheServiceGoesOn() throws Exception {
		assertArrayEquals(ZE, searchBrands("Ze", 1));
		Host.startOnline(); // a new server knows no token: it answers 10, the code signs in again and retries
		assertArrayEquals(ZE, searchBrands("Ze", 1));
		// The restarted server's fresh log holds the 10 that made the service sign in again.
		assertTrue(log("online_server.log").contains("\"GetBrandsResponseResult\": 10"));

		Host.stopOnline();
		// With no server, an online search gives an empty list and result code 23; the model
		// search and model list below do the same.
		assertEquals(0, searchBrands("Ze", 1).length);
		assertEquals(23, result());
		// Lists the TV brands before the model search, in the same order as the test above.
		call(12, d -> d.writeInt(0));
		assertEquals(0, searchModel("AC-65Q9000", 1));
		assertEquals(23, result());
		assertEquals(0, onlineModels("AC-65Q9000").length);
		assertEquals(23, result());
		// Adding by a code set only the server has gives no device and result code 2, not 23.
		assertNull(addByCodeset("Acme", "AC-65Q9000", "T4040"));
		assertEquals(2, result());
		// local jobs go on
		assertTrue(searchModel("AC-40F6400", 0) > 0);
		// T1001 is in the local data, so this add works without the server.
		assertEquals("Acme", addByCodeset("Acme", "AC-40F6400", "T1001").Brand);
	}
}
