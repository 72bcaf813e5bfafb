/*
 * Checks which binders the service gives out, the token checks behind them, shutdown with a call
 * in progress, and BrandTranslator. setUp starts the blaster and a service; onBind picks a binder
 * by the intent's action. Besides transactions through Host.call, the tests call SetupService and
 * QuicksetService methods directly, which works because binding ISetup returns the SetupService
 * object itself.
 */
package com.elvora.control;

import android.content.Intent;
import android.os.IBinder;

import com.elvora.control.core.BrandTranslator;
import com.elvora.control.core.QSApp;
import com.elvora.control.core.QuicksetService;
import com.elvora.control.core.SetupService;
import com.elvora.token.TokenEncoder;
import com.elvora.util.ActionNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	private ServiceController<Service> controller;

	@Before
	public void setUp() throws Exception {
		Host.startBlaster();
		controller = Host.startService();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	@Test
	public void startsAndHandsOutTheControlBinder() throws Exception {
		// The control action needs no extras to bind.
		IBinder control = Host.bind(controller.get(), ActionNames.CONTROL_ACTION);
		assertNotNull(control);
		// getDeviceCount on a fresh install
		assertEquals(0, Host.call(control, ActionNames.CONTROL_ACTION, 9, null).readInt());
	}

	@Test
	public void quicksetAndBlasterNeedTheResetKey() {
		for (char[] action : new char[][] {ActionNames.QS_ACTION, ActionNames.BLASTER_ACTION}) {
			// QS and blaster binders are refused both with no extras and with SECRET under "Key".
			assertNull(Host.bind(controller.get(), action));
			Intent intent = new Intent(new String(action));
			intent.putExtra("Key", Host.SECRET);
			assertNull(controller.get().onBind(intent));
		}
	}

	@Test
	public void bothVerifiersAcceptATokenOfAListedSecretOnly() throws Exception {
		// The cast works because onBind gives out the SetupService object, not a proxy.
		SetupService setup = (SetupService) Host.bindSetup(controller.get());
		String token = Host.token();
		assertEquals(1, Host.call(setup, ActionNames.SETUP_ACTION, 1, d -> d.writeString(token)).readInt());
		long session = Host.call(setup, ActionNames.SETUP_ACTION, 4, null).readLong();
		// Both checks accept the token of the listed SECRET and refuse one made from any other
		// secret.
		assertTrue(setup.validateSession(session, token));
		assertTrue(QuicksetService.getInstance().isLicensed(token));

		String other = new TokenEncoder().encodeBase64("another-secret-of-the-same-size".getBytes());
		assertFalse(setup.validateSession(session, other));
		assertFalse(QuicksetService.getInstance().isLicensed(other));
	}

	@Test
	public void destroyWaitsBrieflyForACallInProgress() throws Exception {
		// Marks a call in progress, so destroy meets a call that does not end until the finally
		// block.
		QSApp.beginCall();
		try {
			long t0 = System.currentTimeMillis();
			controller.destroy();
			// onDestroy runs on the main thread: the host allows it far less than a minute
			assertTrue(System.currentTimeMillis() - t0 < 10000);
		} finally {
			QSApp.endCall();
		}
		// A new service is started so that tearDown has one to destroy.
		controller = Host.startService();
	}

	@Test
	public void brandTranslationsAreReadAgainAfterAClear() throws Exception {
		byte[] xml = "<Brands><Brand><item lang=\"en\" name=\"Acme\"/><item lang=\"zh\" name=\"艾克美\"/></Brand></Brands>"
				.getBytes("UTF-16");
		BrandTranslator translator = new BrandTranslator();
		// Parsing, clearing and parsing again must still translate "Acme" for the locale "zh".
		translator.parse(xml, "zh");
		translator.clear();
		translator.parse(xml, "zh");
		assertEquals("艾克美", translator.translate("Acme"));
	}
}
