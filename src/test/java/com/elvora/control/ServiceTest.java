package com.elvora.control;

import android.content.Intent;
import android.os.IBinder;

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
		IBinder control = Host.bind(controller.get(), ActionNames.CONTROL_ACTION);
		assertNotNull(control);
		// getDeviceCount on a fresh install
		assertEquals(0, Host.call(control, ActionNames.CONTROL_ACTION, 9, null).readInt());
	}

	@Test
	public void quicksetAndBlasterNeedTheResetKey() {
		for (char[] action : new char[][] {ActionNames.QS_ACTION, ActionNames.BLASTER_ACTION}) {
			assertNull(Host.bind(controller.get(), action));
			Intent intent = new Intent(new String(action));
			intent.putExtra("Key", Host.SECRET);
			assertNull(controller.get().onBind(intent));
		}
	}

	@Test
	public void bothVerifiersAcceptATokenOfAListedSecretOnly() throws Exception {
		SetupService setup = (SetupService) Host.bindSetup(controller.get());
		String token = Host.token();
		assertEquals(1, Host.call(setup, ActionNames.SETUP_ACTION, 1, d -> d.writeString(token)).readInt());
		long session = Host.call(setup, ActionNames.SETUP_ACTION, 4, null).readLong();
		assertTrue(setup.validateSession(session, token));
		assertTrue(QuicksetService.getInstance().isLicensed(token));

		String other = new TokenEncoder().encodeBase64("another-secret-of-the-same-size".getBytes());
		assertFalse(setup.validateSession(session, other));
		assertFalse(QuicksetService.getInstance().isLicensed(other));
	}
}
