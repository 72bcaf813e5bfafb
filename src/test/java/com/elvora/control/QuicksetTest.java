/*
 * Drives the QS binder the way a client app would, on the data set shipped with the service. The
 * binder comes from QuicksetService.getInstance(), not from onBind. Each test starts the blaster
 * and a service, binds ISetup only so the service learns the blaster's port, and activates the
 * host token with code 1. QS calls take no session and pass the token last. Search state stays in
 * the service, so a brand index refers to the last brands() list and a model index to the last
 * models() list; tests list brands before asking for models or code sets.
 */
package com.elvora.control;

import android.os.Parcel;

import com.elvora.control.core.QuicksetService;
import com.elvora.token.TokenEncoder;
import com.elvora.util.ActionNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The QS binder's jobs, called as a client app calls them, on the shipped data set. */
@RunWith(RobolectricTestRunner.class)
public class QuicksetTest {

	private ServiceController<Service> controller;
	private String token;

	@Before
	public void setUp() throws Exception {
		Host.startBlaster();
		controller = Host.startService();
		// The returned binder is unused; binding only passes the port and baud rate from
		// startBlaster.
		Host.bindSetup(controller.get());
		token = Host.token();
		// Activation answers 1 for a token of SECRET, which startService listed.
		assertEquals(1, qs(1, d -> d.writeString(token)).readInt());
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private static Parcel qs(int code, Host.Args args) throws Exception {
		// Uses the singleton's binder directly, so its state, such as the fuzzy threshold, lasts
		// across tests in one JVM.
		return Host.call(QuicksetService.getInstance(), ActionNames.QS_ACTION, code, args);
	}

	private String[] brands(String type, String locale) throws Exception {
		// The type is given by name, not by index, and an empty locale lists every brand of the
		// type.
		return qs(7, d -> { d.writeString(type); d.writeString(locale); d.writeString(token); }).createStringArray();
	}

	private String[] models(int brand, String text) throws Exception {
		// brand indexes the list from the last brands() call; text is the model searched for.
		return qs(8, d -> { d.writeInt(brand); d.writeString(text); d.writeString(token); }).createStringArray();
	}

	private String[] codesets(int code, int index) throws Exception {
		// Code 9 takes a model index from the last models() list, code 10 a brand index from the
		// last brands() list.
		return qs(code, d -> { d.writeInt(index); d.writeString(token); }).createStringArray();
	}

	private int threshold(int value) throws Exception {
		// Replies with the threshold now in force, which may differ from the value sent.
		return qs(12, d -> { d.writeInt(value); d.writeString(token); }).readInt();
	}

	@Test
	public void activatesAndServesOnlyTokensOfAListedSecret() throws Exception {
		String other = new TokenEncoder().encodeBase64("another-secret-of-the-same-size".getBytes());
		// A token of a secret that is not listed is refused: activation gives 0, and the calls
		// below give empty, -1, null or 0.
		assertEquals(0, qs(1, d -> d.writeString(other)).readInt());
		assertEquals(1, qs(2, null).readInt());
		assertEquals(0, qs(6, d -> d.writeString(other)).createStringArray().length);
		assertEquals(-1, qs(12, d -> { d.writeInt(50); d.writeString(other); }).readInt());
		assertNull(qs(13, d -> { d.writeString(other); d.writeString("T1001"); }).createByteArray());
		assertEquals(0, qs(16, d -> d.writeString(other)).readInt());
	}

	@Test
	public void listsTheDeviceTypes() throws Exception {
		assertArrayEquals(new String[] {"TV", "STB", "Audio", "Aircon"},
				qs(6, d -> d.writeString(token)).createStringArray());
	}

	@Test
	public void listsTheBrandsOfATypeAllOrByLocale() throws Exception {
		assertArrayEquals(new String[] {"Acme", "Nova", "Orion"}, brands("TV", ""));
		assertArrayEquals(new String[] {"Acme", "Nova"}, brands("TV", "us"));
		// A type that does not exist gives an empty array rather than an error.
		assertEquals(0, brands("Fridge", "").length);
	}

	@Test
	public void findsTheModelsOfABrandAndTheirCodeSets() throws Exception {
		brands("TV", "");
		// A search by model text returns the exact model first, followed by a close one.
		assertArrayEquals(new String[] {"AC-55H6250", "AC-55H6200"}, models(0, "AC-55H6250"));
		assertArrayEquals(new String[] {"T1002", "T1003"}, codesets(9, 0));
		// Model index 5 is past the two models listed, so the reply is empty; brand index 7 below
		// is likewise past the three brands.
		assertEquals(0, codesets(9, 5).length);
		assertEquals(0, models(7, "AC-55H6250").length);
	}

	@Test
	public void listsTheCodeSetsOfABrand() throws Exception {
		brands("TV", "");
		assertArrayEquals(new String[] {"T1001", "T1002", "T1003"}, codesets(10, 0));
		// Acme has three code sets, indexes 0 to 2, so index 3 gives an empty list.
		assertEquals(0, codesets(10, 3).length);
	}

	@Test
	public void givesFuzzyValuesAndSetsTheThreshold() throws Exception {
		brands("TV", "");
		models(0, "AC-55H6250");
		// Asks for two fuzzy values, one for each model of the last search: the exact match scores
		// 100 and the other 89.
		assertArrayEquals(new int[] {100, 89}, qs(11, d -> { d.writeInt(2); d.writeString(token); }).createIntArray());
		try {
			assertEquals(100, threshold(100));
			// 101 is held at 100, so only the exact model passes the threshold.
			assertEquals(100, threshold(101));
			assertArrayEquals(new String[] {"AC-55H6250"}, models(0, "AC-55H6250"));
		} finally {
			// Restores the default because the singleton keeps the threshold for the tests that
			// follow.
			threshold(QuicksetService.FUZZY_THRESHOLD_DEFAULT);
		}
	}

	@Test
	public void givesACodeSetBinary() throws Exception {
		byte[] binary = qs(13, d -> { d.writeString(token); d.writeString("T1001"); }).createByteArray();
		// Checks the binary's length and two of its bytes against the shipped data; an unknown
		// code set gives null.
		assertEquals(42, binary.length);
		assertEquals(0x1c, binary[1]);
		assertEquals((byte) 0x20, binary[41]);
		assertNull(qs(13, d -> { d.writeString(token); d.writeString("T9999"); }).createByteArray());
	}

	@Test
	public void findsDevicesAndSavesThem() throws Exception {
		// Arguments are code set, type, brand, model and token; the reply starts with 1 when a
		// device follows.
		Parcel reply = qs(4, d -> { d.writeString("T1002"); d.writeString("TV"); d.writeString("Acme");
				d.writeString("AC-55H6250"); d.writeString(token); });
		assertEquals(1, reply.readInt());
		Device tv = Device.CREATOR.createFromParcel(reply);
		assertEquals("Acme - TV", tv.Name);
		assertEquals("TV", tv.DeviceTypeName);
		assertEquals("Acme", tv.Brand);
		assertEquals("AC-55H6250", tv.Model);
		assertEquals(19, tv.Functions.size());
		// Code 5 maps a device id back to its code set; id 0 matches no device and gives "".
		assertEquals("T1002", qs(5, d -> { d.writeString(""); d.writeInt(tv.Id); }).readString());

		reply = qs(14, d -> { d.writeString("N2001"); d.writeString("STB"); d.writeString("Apex");
				// Code 14 adds the same way, with one more string after the token.
				d.writeString("APX-100"); d.writeString(token); d.writeString("1.0"); });
		assertEquals(1, reply.readInt());
		Device stb = Device.CREATOR.createFromParcel(reply);
		assertEquals("APX-100", stb.Model);
		assertEquals("N2001", qs(5, d -> { d.writeString(""); d.writeInt(stb.Id); }).readString());
		String log = new String(Files.readAllBytes(Paths.get("target/fake_blaster.log")));
		assertTrue(log, log.contains("download codeset=T1002") && log.contains("download codeset=N2001"));
		assertEquals("", qs(5, d -> { d.writeString(""); d.writeInt(0); }).readString());

		Parcel xmlReply = qs(16, d -> d.writeString(token));
		// The size comes first and equals the byte array's length; the bytes are UTF-16 text.
		int size = xmlReply.readInt();
		byte[] bytes = xmlReply.createByteArray();
		assertEquals(size, bytes.length);
		String xml = new String(bytes, StandardCharsets.UTF_16);
		assertTrue(xml, xml.contains("AC-55H6250") && xml.contains("APX-100"));
	}

	@Test
	public void resetRestartsTheDatabase() throws Exception {
		brands("TV", "");
		// After a reset the Acme selection is gone, so its code sets list empty, while the four
		// types are still served.
		assertEquals(1, qs(15, null).readInt());
		assertEquals(0, codesets(10, 0).length);
		assertEquals(4, qs(6, d -> d.writeString(token)).createStringArray().length);
	}

	@Test
	public void givesTheUtilsSource() throws Exception {
		// Code 3 takes no token and returns a description of the data's source.
		assertEquals("plain-text code database of the configurations asset (stand-in data set)",
				qs(3, null).readString());
	}
}
