/*
 * Drives ISetup's device jobs through the binder against the Python blaster, then checks the reply
 * parcels, the device list of code 8 and the blaster log. Each test starts the blaster and a
 * service, activates the host token, and opens sessions until code 22 reports ready. req() writes
 * the session and a new token and then encodes its arguments by type. Tests that stop the service
 * call start() again so that tearDown finds a live controller. Log counts rely on each
 * startBlaster truncating the log.
 */
package com.elvora.control;

import android.content.Context;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;

import com.elvora.cipher.XorMasker;
import com.elvora.control.core.SetupService;
import com.elvora.util.ActionNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The ISetup jobs from IR devices on: learning, firmware, config export/import, IR port, through the binder. */
@RunWith(RobolectricTestRunner.class)
public class SetupDevicesTest {

	private static final char[] SETUP = ActionNames.SETUP_ACTION;

	/**
	 * The wildcard lets a test run a Service subclass such as FullStorageService.
	 */
	private ServiceController<? extends Service> controller;
	private IBinder setup;
	private long session;

	@Before
	public void setUp() throws Exception {
		Host.startBlaster();
		start();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/** Starts the service and binds ISetup behind the licence check: activation, then a session. */
	private void start() throws Exception {
		start(Service.class);
	}

	private void start(Class<? extends Service> type) throws Exception {
		controller = Host.startService(type);
		setup = Host.bindSetup(controller.get());
		assertEquals(1, call(1, d -> d.writeString(Host.token())).readInt());
		// a new session until the result code says the services are ready (0, not 9)
		for (int i = 0; i < 250; i++) {
			session = call(4, null).readLong();
			if (call(22, null).readInt() == 0)
				return;
			Thread.sleep(20);
		}
		fail("services not ready");
	}

	private Parcel call(int code, Host.Args args) throws Exception {
		return Host.call(setup, SETUP, code, args);
	}

	/** A call whose arguments begin with the session and a fresh token. */
	private Parcel req(int code, Object... args) throws Exception {
		return call(code, d -> {
			d.writeLong(session);
			d.writeString(Host.token());
			for (Object a : args) {
				// Integer becomes an int and IBinder a strong binder; anything else is cast to
				// String, so a Long would throw ClassCastException.
				if (a instanceof Integer)
					d.writeInt((Integer) a);
				else if (a instanceof byte[]) {
					// The length is written ahead of writeByteArray, which writes its own, so the
					// count appears twice: req(54, image, callback) gives session, token, length,
					// array, binder.
					d.writeInt(((byte[]) a).length);
					d.writeByteArray((byte[]) a);
				} else if (a instanceof IBinder)
					d.writeStrongBinder((IBinder) a);
				else
					d.writeString((String) a);
			}
		});
	}

	private int reqInt(int code, Object... args) throws Exception {
		return req(code, args).readInt();
	}

	private static Device device(Parcel reply) {
		// Fails the test unless the reply's flag says a device follows.
		assertEquals(1, reply.readInt());
		return Device.CREATOR.createFromParcel(reply);
	}

	private Device[] devices() throws Exception {
		// Code 8 takes the token but no session.
		return call(8, d -> d.writeString(Host.token())).createTypedArray(Device.CREATOR);
	}

	/** name|type|brand|model|function count */
	private static String describe(Device d) {
		return d.Name + "|" + d.DeviceTypeName + "|" + d.Brand + "|" + d.Model + "|" + d.Functions.size();
	}

	private List<String> described() throws Exception {
		List<String> list = new ArrayList<String>();
		for (Device d : devices())
			list.add(describe(d));
		return list;
	}

	private static IRFunction function(Device d, int id) {
		for (Object f : d.Functions)
			if (((IRFunction) f).Id == id)
				return (IRFunction) f;
		return null;
	}

	private Device listed(int id) throws Exception {
		for (Device d : devices())
			if (d.Id == id)
				return d;
		return null;
	}

	private static String blasterLog() throws Exception {
		return new String(Files.readAllBytes(new File("target/fake_blaster.log").toPath()));
	}

	private static int count(String text, String part) {
		// A limit of -1 keeps trailing empty pieces, so a part at the very end still counts: "a x
		// b x" split on "x" gives three pieces, two occurrences.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/** Types, brands of TV, code sets of Acme: the steps before a device is added by index. */
	private void chooseAcmeTv() throws Exception {
		// Type 0 is TV, brand index 0 is Acme, and Acme has three code sets; code 16 below adds by
		// those indexes.
		assertEquals("TV", req(10).createStringArray()[0]);
		assertEquals(Arrays.asList("Acme", "Nova", "Orion"), Arrays.asList(req(12, 0).createStringArray()));
		assertEquals(3, reqInt(13, 0));
	}

	@Test
	public void addsRenamesListsRemovesAndRefreshesIrDevices() throws Exception {
		chooseAcmeTv();
		// Code 18 with index 0 precedes adding by index; the existing comment names T1001 as the
		// set used.
		req(18, 0);
		// by index: the code set tested last (T1001), its keys from the blaster's key map
		Device living = device(req(16, 0, "Living TV"));
		assertEquals("Living TV|TV|Acme||28", describe(living));
		// an index out of range gives an empty device named brand - type
		Device empty = device(req(15, 99));
		assertEquals("Acme - TV|TV|Acme||0", describe(empty));
		// Code 49 adds a device by type, brand and name, with no code set and so no functions.
		assertEquals("Desk fan|Fan|Breeze||0", describe(device(req(49, "Fan", "Breeze", "Desk fan"))));
		Device byCode = device(req(53, "Acme", "AC-55H6200", "Bedroom TV", "T1002"));
		assertEquals("Bedroom TV|TV|Acme|AC-55H6200|19", describe(byCode));

		assertEquals(0, reqInt(17, living.Id, "Lounge TV"));
		// Renaming answers 0 for a known id and 2 for an unknown one; the list below keeps the
		// order of adding.
		assertEquals(2, reqInt(17, 12345, "Nobody"));
		assertEquals(Arrays.asList("Lounge TV|TV|Acme||28", "Acme - TV|TV|Acme||0", "Desk fan|Fan|Breeze||0",
				"Bedroom TV|TV|Acme|AC-55H6200|19"), described());

		// removing a device drops its code set from the blaster
		assertEquals(0, reqInt(9, byCode.Id));
		assertEquals(0, reqInt(9, empty.Id));
		assertEquals(2, reqInt(9, 12345));
		// Code 22 still holds the 2 from the last removal.
		assertEquals(2, call(22, null).readInt());
		assertEquals(Arrays.asList("Lounge TV|TV|Acme||28", "Desk fan|Fan|Breeze||0"), described());
		// Only the device added by T1002 had a code set to delete; the one from index 99 sent
		// nothing.
		assertEquals(1, count(blasterLog(), "delete codeset=T1002"));
		// a code set left from a test is dropped by a refresh; code 101 loads one and drops it again,
		// and with a wrong app key touches nothing
		req(18, 2);
		assertEquals(0, reqInt(21));
		assertEquals(1, call(101, d -> { d.writeString(Host.token()); d.writeString("T1002"); }).readInt());
		assertEquals(0, call(101, d -> { d.writeString("not-a-token"); d.writeString("T1002"); }).readInt());
		String log = blasterLog();
		assertEquals(1, count(log, "delete codeset=T1003"));
		// T1002 is downloaded twice, by the add and by code 101, and deleted twice, by the removal
		// and by code 101; T1001 stays, because Lounge TV uses it.
		assertEquals(2, count(log, "download codeset=T1002"));
		assertEquals(2, count(log, "delete codeset=T1002"));
		assertEquals(0, count(log, "delete codeset=T1001"));
	}

	@Test
	public void learnsAKeyAddsItBothWaysTestsAndDeletesIt() throws Exception {
		final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		ILearnIRStatusCallback.Stub callback = new ILearnIRStatusCallback.Stub() {
			public void learnIRReady(int status) {
				heard.add("ready " + status);
			}

			public void learnIRCompleted(int result) {
				heard.add("completed " + result);
			}
		};
		// Code 46 registers the learning callback and takes neither session nor token.
		call(46, d -> d.writeStrongBinder(callback));
		Device tv = device(req(53, "Acme", "AC-40F6400", "TV", "T1001"));
		assertEquals(0, reqInt(42));
		// Saving a learned key before any learning has taken place answers 2.
		assertEquals(2, reqInt(43, tv.Id, "My key")); // nothing learned yet

		assertEquals(0, reqInt(41));
		// Each learning run reports ready and then completed; poll returns null after five
		// seconds, which fails the assertion.
		assertEquals("ready 0", heard.poll(5, TimeUnit.SECONDS));
		assertEquals("completed 0", heard.poll(5, TimeUnit.SECONDS));
		assertEquals(0, reqInt(50));
		// The learned key is added as a new function with id 256.
		assertEquals(256, reqInt(43, tv.Id, "My key"));

		assertEquals(0, reqInt(41));
		assertEquals("ready 0", heard.poll(5, TimeUnit.SECONDS));
		assertEquals("completed 0", heard.poll(5, TimeUnit.SECONDS));
		// Code 44 puts the second learned key onto the device's existing function 1.
		assertEquals(0, reqInt(44, tv.Id, 1));

		Device learned = listed(tv.Id);
		assertEquals("My key", function(learned, 256).Name);
		assertTrue(function(learned, 256).IsLearned);
		assertTrue(function(learned, 1).IsLearned);
		String log = blasterLog();
		assertTrue(log.contains("learn id=0001"));
		assertTrue(log.contains("pattern index=0001"));
		assertTrue(log.contains("learn id=0002"));

		assertEquals(0, reqInt(45, tv.Id, 256));
		// Deleting function 256 again answers 2, since it is gone.
		assertEquals(2, reqInt(45, tv.Id, 256));
		assertNull(function(listed(tv.Id), 256));
	}

	@Test
	public void updatesTheFirmwareAnsweringFourMeanwhile() throws Exception {
		BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		IFirmwareUpdateCallback.Stub callback = firmwareCallback(heard);
		// no image: 1, and the codes on the blaster stay
		assertEquals(1, call(54, d -> {
			d.writeLong(session);
			d.writeString(Host.token());
			d.writeInt(0);
			d.writeStrongBinder(callback);
		}).readInt());
		assertEquals(0, count(blasterLog(), "clear mode=01"));
		// An image is two header bytes giving the packet count, then 531 bytes per packet: 2 + 10
		// × 531 = 5312 bytes with a count of 10.
		byte[] image = new byte[2 + 10 * 531];
		image[1] = 10;
		assertEquals(0, reqInt(54, image, callback));
		// While the update runs, code 42 answers 4.
		assertEquals(4, reqInt(42));
		assertEquals(Arrays.asList("progress 10", "progress 20", "progress 30", "progress 40", "progress 50",
				"progress 60", "progress 70", "progress 80", "progress 90", "progress 100", "finished 0"),
				firmwareEvents(heard));
		String log = blasterLog();
		assertTrue(log.contains("fwstart payload=000a"));
		assertTrue(log.contains("firmware image complete: 10 packets"));
		// The successful update cleared the blaster once.
		assertEquals(1, count(log, "clear mode=01"));

		// an image shorter than its packet count: 18, and the blaster is master-reset
		image = Arrays.copyOf(image, 2 + 9 * 531);
		assertEquals(0, reqInt(54, image, callback));
		assertEquals(Arrays.asList("finished 18"), firmwareEvents(heard));
		// The count is cumulative in this blaster's log: one clear from the first update and two
		// from the failed one.
		assertEquals(3, count(blasterLog(), "clear mode=01"));
	}

	@Test
	public void aRejectedOrCancelledFirmwareUpdateIsNoSuccess() throws Exception {
		BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		IFirmwareUpdateCallback.Stub callback = firmwareCallback(heard);
		// all packets are taken, then the blaster's check of the image fails
		Host.startBlaster("--reject-image");
		Host.bindSetup(controller.get());
		byte[] image = new byte[2 + 2 * 531];
		image[1] = 2;
		assertEquals(0, reqInt(54, image, callback));
		assertEquals(Arrays.asList("progress 50", "progress 100", "finished 18"), firmwareEvents(heard));

		// the service stops midway through an update of 300 packets, which cancels it
		image = new byte[2 + 300 * 531];
		image[0] = 1;
		// The count is high byte first: 1 × 256 + 44 = 300 packets, just as 0 and 10 gave 10
		// ("fwstart payload=000a").
		image[1] = 44;
		assertEquals(0, reqInt(54, image, callback));
		assertTrue(heard.poll(10, TimeUnit.SECONDS).startsWith("progress"));
		controller.destroy();
		String event = heard.poll(10, TimeUnit.SECONDS);
		// Progress events may still be queued after destroy; they are skipped until the finishing
		// event.
		while (event != null && event.startsWith("progress"))
			event = heard.poll(10, TimeUnit.SECONDS);
		assertEquals("finished 21", event);
		// Waits up to two seconds for the update thread to stop before a new service starts.
		for (int i = 0; i < 100 && SetupService.isFirmwareUpdating(); i++)
			Thread.sleep(20);
		start();
	}

	/** A firmware callback that puts what it hears into the queue. */
	private static IFirmwareUpdateCallback.Stub firmwareCallback(final BlockingQueue<String> heard) {
		return new IFirmwareUpdateCallback.Stub() {
			public void updateProgress(int progress) {
				heard.add("progress " + progress);
			}

			public void updateFinished(int result) {
				heard.add("finished " + result);
			}
		};
	}

	/** What the firmware callback hears up to "finished"; then waits until calls stop answering 4. */
	private List<String> firmwareEvents(BlockingQueue<String> heard) throws Exception {
		List<String> events = new ArrayList<String>();
		// Stops at the first "finished" event or after a ten-second silence, so a missing event
		// returns a short list.
		for (String e = heard.poll(10, TimeUnit.SECONDS); e != null; e = heard.poll(10, TimeUnit.SECONDS)) {
			events.add(e);
			if (e.startsWith("finished"))
				break;
		}
		// Waits up to two seconds for code 42 to stop answering 4, then requires 0.
		for (int i = 0; i < 100 && reqInt(42) == 4; i++)
			Thread.sleep(20);
		assertEquals(0, reqInt(42));
		return events;
	}

	@Test
	public void exportsAndImportsTheConfigAndSelectsThePort() throws Exception {
		chooseAcmeTv();
		req(18, 0);
		device(req(16, 0, "Living TV"));
		device(req(49, "Fan", "Breeze", "Desk fan"));
		List<String> before = described();
		byte[] xml = req(65).createByteArray();

		controller.destroy();
		freshFiles();
		start();
		assertEquals(0, devices().length);
		// Three bytes that are not a configuration are refused with 1.
		assertEquals(1, reqInt(66, new byte[] {1, 2, 3}));
		assertEquals(0, reqInt(66, xml));
		assertEquals(before, described());

		assertEquals(0, selectPort(Host.token(), Host.port()));
		// Code 39 answers 10 for a bad token, and 2 below for a port that does not open.
		assertEquals(10, selectPort("not-a-token", Host.port()));
		// another blaster on another port
		String port = Host.startBlaster();
		assertEquals(0, selectPort(Host.token(), port));
		// The log was truncated by the new blaster, so the version query it shows went to the new
		// port.
		assertTrue(blasterLog().contains("RX cmd=0b version"));
		assertEquals(2, selectPort(Host.token(), "/dev/no-such-port"));
	}

	@Test
	public void aDeviceWithABadAttributeIsNotImportedHalfRead() throws Exception {
		chooseAcmeTv();
		req(18, 0);
		device(req(16, 0, "Living TV"));
		device(req(49, "Fan", "Breeze", "Desk fan"));
		// The export is masked UTF-16 text; mask is applied once to read it and once more to turn
		// it back.
		String xml = new String(XorMasker.mask(req(65).createByteArray()), "UTF-16");
		// Living TV, the first device, with a blank timestamp
		byte[] bad = XorMasker.mask(xml.replaceFirst("TM=\"\\d+\"", "TM=\"\"").getBytes("UTF-16"));
		assertEquals(0, reqInt(66, bad));
		// The import still answers 0, but the device with the blank timestamp is left out entirely
		// while the next one is kept.
		assertEquals(Arrays.asList("Desk fan|Fan|Breeze||0"), described());
	}

	/** The service on a storage that is full while full is set: a file opens (emptied) but takes no byte. */
	public static class FullStorageService extends Service {
		/**
		 * Volatile because the test thread sets it while the service may open files on other
		 * threads.
		 */
		static volatile boolean full;

		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			if (!full)
				return super.openFileOutput(name, mode);
			// FileOutputStream(File) truncates the file on opening, so a write while full leaves
			// it empty.
			return new FileOutputStream(getFileStreamPath(name)) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					throw new IOException("No space left on device");
				}

				@Override
				public void write(byte[] b) throws IOException {
					// Sends whole-array writes to the throwing method as well.
					write(b, 0, b.length);
				}
			};
		}
	}

	@Test
	public void aFailedConfigWriteKeepsTheSavedDevices() throws Exception {
		controller.destroy();
		start(FullStorageService.class);
		device(req(49, "Fan", "Breeze", "Desk fan"));
		FullStorageService.full = true;
		try {
			// The add is made while writes fail; only the saved list after a restart is checked.
			device(req(49, "Fan", "Breeze", "Hall fan"));
		} finally {
			FullStorageService.full = false;
		}
		controller.destroy();
		start();
		// After a restart the list is the one saved before the failed write.
		assertEquals(Arrays.asList("Desk fan|Fan|Breeze||0"), described());
	}

	@Test
	public void savesACopyOfTheConfigOnMountedExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		device(req(49, "Fan", "Breeze", "Desk fan"));
		// Adding a device also writes devices.cfg under OEM_URCQS on the mounted storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "OEM_URCQS/devices.cfg").exists());
	}

	private int selectPort(String token, String port) throws Exception {
		// Code 39 takes a token and a port path but no session.
		return call(39, d -> { d.writeString(token); d.writeString(port); }).readInt();
	}

	/** Deletes the device config and its backups, as on a fresh install. */
	private static void freshFiles() {
		Context ctx = RuntimeEnvironment.getApplication();
		for (File dir : new File[] {ctx.getFilesDir(), new File(Environment.getExternalStorageDirectory(), "OEM_URCQS")}) {
			File[] files = dir.listFiles();
			// listFiles gives null for a folder that does not exist, which the loop allows; any
			// file named with the devices.cfg prefix is deleted.
			for (int i = 0; files != null && i < files.length; i++)
				if (files[i].getName().startsWith("devices.cfg"))
					files[i].delete();
		}
	}
}
