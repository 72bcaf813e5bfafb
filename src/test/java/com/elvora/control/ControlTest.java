package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;

import com.elvora.control.core.DeviceRecord;
import com.elvora.control.core.DeviceManager;
import com.elvora.control.core.LearnedRecord;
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
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The IControl binder's jobs, on devices saved through ISetup, with the blaster stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

	/**
	 * The action names are char arrays; these short aliases keep the Host.call lines short.
	 */
	private static final char[] C = ActionNames.CONTROL_ACTION;
	private static final char[] S = ActionNames.SETUP_ACTION;
	/** A learned pattern as the stand-in checks it: data, XOR of the bytes after the first, its complement. */
	private static final byte[] PATTERN = {0x01, 0x22, 0x33, 0x11, (byte) 0xEE};

	private ServiceController<Service> controller;
	private IBinder control;
	private IBinder setup;
	/**
	 * The reply of ISetup 4, passed as the first argument of every add().
	 */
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

	private void start() throws Exception {
		controller = Host.startService();
		setup = Host.bindSetup(controller.get());
		control = Host.bind(controller.get(), C);
		// Waits up to 200 times 50 ms, 10 s, for the device store to load before any ISetup call.
		for (int i = 0; i < 200 && !DeviceManager.isReady(); i++)
			Thread.sleep(50);
		assertTrue(DeviceManager.isReady());
		String token = Host.token();
		// ISetup 1 takes the token and answers 1 when it is accepted.
		assertEquals(1, Host.call(setup, S, 1, d -> d.writeString(token)).readInt());
		session = Host.call(setup, S, 4, null).readLong();
	}

	/** ISetup 53 addDeviceByCodeset(session, key, brand, model, name, code set): the new device's id, or 0. */
	private int add(String name, String code) throws Exception {
		Parcel r = Host.call(setup, S, 53, d -> {
			d.writeLong(session);
			d.writeString(Host.token());
			d.writeString("Acme");
			d.writeString("M1");
			d.writeString(name);
			d.writeString(code);
		});
		// A leading 0 means no device was made, as with an unknown code set; otherwise the Device
		// parcel follows.
		return r.readInt() == 0 ? 0 : Device.CREATOR.createFromParcel(r).Id;
	}

	/** A learned key on a device, as SetupService.addLearnedIRFunction stores it; its function id. */
	private int addLearnedKey(int deviceId, String name) {
		DeviceManager store = DeviceManager.getInstance();
		DeviceRecord device = store.getDeviceById(deviceId);
		// A fresh learned code id ties the device's function to the stored record.
		short code = store.nextLearnCodeId();
		int fn = device.addLearnedFunction(code, name);
		assertTrue(store.addLearnedRecord(new LearnedRecord(code, deviceId, PATTERN)));
		return fn;
	}

	private int send(int code, int deviceId, int function, int duration) throws Exception {
		return Host.call(control, C, code, d -> {
			// The 1 marks a non-null IRAction.
			d.writeInt(1);
			new IRAction(deviceId, function, duration).writeToParcel(d, 0);
		}).readInt();
	}

	private static String blasterLog() throws Exception {
		return new String(Files.readAllBytes(new File("target/fake_blaster.log").toPath()));
	}

	@Test
	public void sendsKeysMacrosListsAndStopsIr() throws Exception {
		int tv = add("Living room", "T1001");
		int learned = addLearnedKey(tv, "Learned key");
		short code = DeviceManager.getInstance().getDeviceById(tv).getFunction(learned).LearnedCode;
		// Code 1 sends held, which the log shows as hold; code 2 sends a macro.
		assertEquals(0, send(1, tv, 1, 100));
		assertEquals(0, send(1, tv, learned, 100));
		assertEquals(0, send(2, tv, 6, 0));
		assertEquals(0, send(2, tv, learned, 0));
		List<IRAction> list = Arrays.asList(new IRAction(tv, 24, 100), new IRAction(tv, 10, 0));
		// Code 3 sends a list: the action with duration 100 goes out held and the one with 0 as a
		// macro, as the frames checked below show.
		assertEquals(0, Host.call(control, C, 3, d -> d.writeTypedList(list)).readInt());
		assertEquals(0, send(1, tv, 27, 0));
		// Code 4 stops the held key 27.
		assertEquals(0, Host.call(control, C, 4, null).readInt());

		String log = blasterLog();
		// Learned sends log the learned code as four hex digits.
		String pattern = String.format("pattern index=%04x ", code);
		for (String frame : new String[] {"codeset=T1001 key=1 chan=00 hold", pattern + "addr=10 bytes=5 hold",
				"codeset=T1001 key=6 chan=80 macro", pattern + "addr=90 bytes=5 macro",
				"codeset=T1001 key=24 chan=00 hold", "codeset=T1001 key=10 chan=80 macro"})
			assertTrue(frame, log.contains(frame));
		// the hold send of key 27 stays on until IControl 4 stops it
		assertTrue(log.matches("(?s).*key=27 chan=00 hold\nIR on: [^\n]*\nRX stop \\(lone 00\\): IR off\n.*"));
	}

	@Test
	public void listsDevicesNamesAndStatus() throws Exception {
		int tv = add("Living room", "T1001");
		int stb = add("Box", "N2001");
		int learned = addLearnedKey(tv, "My key");

		// Code 8 lists the devices in the order they were added, and 9 counts them. Code 10 takes
		// an index from 0, so index 1 is the second device and index 2 answers 0.
		Device[] devices = Host.call(control, C, 8, null).createTypedArray(Device.CREATOR);
		assertEquals(2, devices.length);
		assertEquals(Arrays.asList(tv, stb), Arrays.asList(devices[0].Id, devices[1].Id));
		assertEquals(Arrays.asList("Living room", "Box"), Arrays.asList(devices[0].Name, devices[1].Name));
		assertEquals(29, devices[0].Functions.size()); // the 28 keys of T1001 and the learned one
		assertEquals(2, Host.call(control, C, 9, null).readInt());
		Parcel one = Host.call(control, C, 10, d -> d.writeInt(1));
		assertEquals(1, one.readInt());
		assertEquals(stb, Device.CREATOR.createFromParcel(one).Id);
		assertEquals(0, Host.call(control, C, 10, d -> d.writeInt(2)).readInt());

		// Code 7 names function ids without a device, while 14 and 15 name them on one device,
		// learned keys included. Code 5 names the single id 27, and code 6 answers "Not found" for
		// 2.
		assertArrayEquals(new String[] {"Power", "Volume Up", "Digit 0"},
				Host.call(control, C, 7, d -> d.writeIntArray(new int[] {1, 24, 9})).createStringArray());
		assertEquals("My key", Host.call(control, C, 14, d -> { d.writeInt(tv); d.writeInt(learned); }).readString());
		assertArrayEquals(new String[] {"Mute", "My key"}, Host.call(control, C, 15, d -> {
			d.writeInt(tv);
			d.writeIntArray(new int[] {6, learned});
		}).createStringArray());
		assertEquals("Channel Up", Host.call(control, C, 5, d -> d.writeInt(27)).readString());
		assertEquals("Not found", Host.call(control, C, 6, d -> d.writeInt(2)).readString());

		// Code 13 gives 0 before the failed add of T9999, which makes no device, and 2 after it.
		assertEquals(0, Host.call(control, C, 13, null).readInt());
		assertEquals(0, add("Nothing", "T9999"));
		assertEquals(2, Host.call(control, C, 13, null).readInt());
	}

	@Test
	public void callbacksHearSavesUntilUnregistered() throws Exception {
		int[] heard = {0};
		IControlCallback.Stub cb = new IControlCallback.Stub() {
			public void devicesChanged() {
				heard[0]++;
			}
		};
		// 11 registers the callback and 12 unregisters it; the count is checked straight after
		// add(), with no wait.
		Host.call(control, C, 11, d -> d.writeStrongBinder(cb));
		add("Living room", "T1001");
		assertEquals(1, heard[0]);
		Host.call(control, C, 12, d -> d.writeStrongBinder(cb));
		add("Box", "N2001");
		assertEquals(1, heard[0]);
	}

	@Test
	public void devicesSurviveARestartAndADamagedConfig() throws Exception {
		int tv = add("Living room", "T1001");
		int stb = add("Box", "N2001");
		int learned = addLearnedKey(tv, "My key");
		// destroy() then start() gives a new service over the same saved files.
		controller.destroy();
		start();
		assertEquals(2, Host.call(control, C, 9, null).readInt());
		assertEquals("My key", Host.call(control, C, 14, d -> { d.writeInt(tv); d.writeInt(learned); }).readString());
		assertEquals(0, send(2, tv, learned, 0));
		assertTrue(blasterLog().contains("addr=90 bytes=5 macro"));

		controller.destroy();
		// With devices.cfg overwritten by junk, both devices must still come back with their ids
		// and still send.
		Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("devices.cfg").toPath(), "junk, not a config".getBytes());
		start();
		Device[] devices = Host.call(control, C, 8, null).createTypedArray(Device.CREATOR);
		assertEquals(2, devices.length);
		assertEquals(Arrays.asList(tv, stb), Arrays.asList(devices[0].Id, devices[1].Id));
		assertEquals(0, send(2, stb, 4, 0));
	}

	@Test
	public void unknownDeviceAndFunctionGiveTheirCodes() throws Exception {
		int tv = add("Living room", "T1001");
		// An id other than tv; with a single device added, it names no device.
		int other = tv == 1 ? 2 : tv - 1;
		assertEquals(1, send(1, other, 1, 0));
		assertEquals(1, send(2, other, 1, 0));
		assertEquals(2, send(1, tv, 200, 0));
		assertEquals(2, send(2, tv, 200, 0));
		// Neither kind of failure sends anything to the blaster.
		assertFalse(blasterLog().contains("sendkey"));
	}
}
