/*
 * Runs the external processes the Robolectric tests talk to, and drives the service through its
 * binders. startBlaster and startOnline each stop any earlier process of their kind and truncate
 * its log under target/, so a test's log checks see only that process's output. The blaster's pty
 * path is kept in a static field that bindSetup later sends as the Port extra, so startBlaster
 * must run before bindSetup. call is the single transaction path every test uses.
 */
package com.elvora.control;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;

import com.elvora.control.core.QSApp;
import com.elvora.token.TokenEncoder;
import com.elvora.util.ActionNames;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Does the host's part for the tests and the example: starts the stand-ins of stubs/ (the IR
 * blaster on a pseudo-terminal, the online code server), installs the serial-port library into
 * the app's files folder, lists the test's own app-key secret before the service starts, starts
 * Service and binds its actions.
 */
public final class Host {

	/** The tests' own app-key secret; the service ships none. */
	public static final byte[] SECRET = "host-secret-for-tests".getBytes();

	/**
	 * Only one process of each kind runs at a time: the start methods stop the one held here
	 * before starting another.
	 */
	private static Process blaster;
	private static Process online;
	/**
	 * The pty path from the last startBlaster; it is null until then, and bindSetup sends it as it
	 * is.
	 */
	private static String port;

	private Host() {
	}

	/** Starts a fresh blaster stand-in (with fake_blaster.py's options, if any) and returns its pty path. */
	public static synchronized String startBlaster(String... args) throws Exception {
		// Stopping first releases the earlier pty before a new process takes over, so a test can
		// restart the blaster with other options.
		stop(blaster);
		java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList("python3", "stubs/fake_blaster.py"));
		cmd.addAll(java.util.Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// Redirecting to a File truncates it, so the log holds only this process's lines, which
		// the tests count.
		pb.redirectError(new File("target/fake_blaster.log"));
		blaster = pb.start();
		// Blocks until the script prints its first line, the pty path; if the process exits first,
		// readLine gives null and so does port().
		port = new BufferedReader(new InputStreamReader(blaster.getInputStream())).readLine();
		return port;
	}

	public static String port() {
		return port;
	}

	/** Starts the online code server stand-in on the port of ActionNames.SERVER_URL. */
	public static synchronized void startOnline() throws Exception {
		startOnline("stubs/online_data.json");
	}

	/** Starts the online code server stand-in on the data file given. */
	public static synchronized void startOnline(String data) throws Exception {
		stop(online);
		String url = new String(ActionNames.SERVER_URL);
		// The greedy .* leaves the group holding the digits after the last colon that digits
		// follow, so the server listens where the service's URL points.
		String p = url.replaceAll(".*:(\\d+).*", "$1");
		ProcessBuilder pb = new ProcessBuilder("python3", "stubs/online_server.py", "--port", p, "--data", data);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File("target/online_server.log"));
		online = pb.start();
		// Tries to connect up to 50 times, 100 ms apart, about five seconds; after that it returns
		// without error even if nothing listens.
		for (int i = 0; i < 50; i++) {
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", Integer.parseInt(p))) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
	}

	public static synchronized void stopOnline() {
		stop(online);
		online = null;
	}

	private static void stop(Process p) {
		if (p != null) {
			p.destroy();
			try {
				// Waiting for exit frees the process's port or pty before a successor needs it; on
				// interrupt the flag is set again for the caller.
				p.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Lists the secret, installs the serial library and creates the service. */
	public static ServiceController<Service> startService() throws Exception {
		return startService(Service.class);
	}

	/** The same with a test's subclass of the service. */
	public static <T extends Service> ServiceController<T> startService(Class<T> type) throws Exception {
		// Guarded so that a service started again in the same JVM finds SECRET listed once, not
		// twice.
		if (!QSApp.getRegionEntries().contains(SECRET))
			QSApp.getRegionEntries().add(SECRET);
		Context ctx = RuntimeEnvironment.getApplication();
		// A device has an Android id; the host under test has none until it is set.
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "5e7a01d2c3b4a596");
		File lib = new File(ctx.getFilesDir(), "libserial_port.so");
		// REPLACE_EXISTING lets a later start overwrite the copy an earlier one left; without it
		// Files.copy throws when the file exists.
		Files.copy(new File("target/native/libserial_port.so").toPath(), lib.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// create() runs onCreate only; binding happens afterwards through bind or bindSetup.
		return Robolectric.buildService(type).create();
	}

	public static String token() {
		return new TokenEncoder().encodeBase64(SECRET);
	}

	public static IBinder bind(Service service, char[] action) {
		// The intent carries only the action, and onBind may return null, as ServiceTest shows for
		// some actions.
		return service.onBind(new Intent(new String(action)));
	}

	/** Binds ISetup with the blaster stand-in's port, as a client app names it. */
	public static IBinder bindSetup(Service service) {
		Intent intent = new Intent(new String(ActionNames.SETUP_ACTION));
		// Port is null if startBlaster has not run yet; the baud rate is always 115200.
		intent.putExtra("Port", port);
		intent.putExtra("Baudrate", 115200);
		return service.onBind(intent);
	}

	/**
	 * Writes a transaction's arguments after the interface token; passing null to call writes
	 * none.
	 */
	public interface Args {
		void write(Parcel data);
	}

	/** One transaction: writes the descriptor (the action's name) and the arguments, returns the
	 * reply after its exception header. */
	public static Parcel call(IBinder binder, char[] action, int code, Args args) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken(new String(action));
		if (args != null)
			args.write(data);
		// Flags 0 make a two-way call, so the reply is filled when transact returns.
		binder.transact(code, data, reply, 0);
		// The reply is rewound before reading; readException throws any exception the service
		// wrote, which fails the calling test.
		reply.setDataPosition(0);
		reply.readException();
		// Only data is recycled; the returned reply belongs to the caller.
		data.recycle();
		return reply;
	}
}
