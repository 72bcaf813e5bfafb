package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;

import com.elvora.control.core.QuicksetService;
import com.elvora.util.ActionNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The example client, run by the README's start command: it does the host's part (stand-ins,
 * service start) and a client app's part (binding each action, sending the calls of the script
 * file named by -Dscript, printing every reply). Script lines: binder code args... -> reply,
 * e.g. "setup 12 l:$S s:$K i:0 -> s[]"; "sleep ms", "restart", "frames" (what the blaster
 * stand-in received since the last "frames") and "# comment" lines too. $S is the session from
 * the last "setup 4", $K a fresh token, $P the blaster's port, $R the last reply and $D the id of
 * the last device in a reply, $B the last byte array in a reply and $L its length.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleClient {

	private ServiceController<Service> controller;
	/**
	 * Indexed as in run(line): control, setup, qs, blaster.
	 */
	private final IBinder[] binders = new IBinder[4];
	/**
	 * The session long as text, so subst() can put it into l: args.
	 */
	private String session = "0";
	private String last = "";
	/**
	 * Static because the static read() and describe() set them.
	 */
	private static int device;
	private static String bytes = "";
	/**
	 * Log lines already shown, so that "frames" prints only the new RX lines.
	 */
	private int framesShown;

	@Test
	public void run() throws Exception {
		String script = System.getProperty("script", "example/script.txt");
		System.out.println("blaster stand-in on " + Host.startBlaster());
		// The stopOnline call in finally runs even when start() throws.
		Host.startOnline();
		try {
			start();
			for (String line : Files.readAllLines(Paths.get(script))) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				System.out.println("> " + line);
				try {
					System.out.println("< " + run(line));
				} catch (Exception e) {
					System.out.println("< failed: " + e);
				}
			}
		} finally {
			Host.stopOnline();
		}
	}

	private void start() throws Exception {
		controller = Host.startService();
		Service service = controller.get();
		binders[0] = Host.bind(service, ActionNames.CONTROL_ACTION);
		binders[1] = Host.bindSetup(service);
		binders[2] = Host.bind(service, ActionNames.QS_ACTION);
		binders[3] = Host.bind(service, ActionNames.BLASTER_ACTION);
		// Shows whether an ordinary bind gets each binder before the QS and Blaster ones are
		// replaced below.
		System.out.println("bound IControl=" + (binders[0] != null) + " ISetup=" + (binders[1] != null)
				+ " QS without the reset key=" + (binders[2] != null)
				+ " Blaster without the reset key=" + (binders[3] != null));
		// Behind the licence check, as the service's own process reaches them.
		binders[2] = QuicksetService.getInstance();
		binders[3] = Service.getBlasterBinder();
	}

	private String run(String line) throws Exception {
		String[] t = line.split("\\s+");
		if (t[0].equals("sleep")) {
			Thread.sleep(Long.parseLong(t[1]));
			return "slept";
		}
		if (t[0].equals("frames")) {
			List<String> log = Files.readAllLines(Paths.get("target/fake_blaster.log"));
			StringBuilder sb = new StringBuilder("the blaster stand-in received:");
			for (String rx : log.subList(framesShown, log.size()))
				if (rx.startsWith("RX"))
					sb.append("\n    ").append(rx);
			framesShown = log.size();
			return sb.toString();
		}
		if (t[0].equals("restart")) {
			controller.destroy();
			start();
			return "restarted";
		}
		// Index into binders and actions; a name not in the list gives -1.
		int which = Arrays.asList("control", "setup", "qs", "blaster").indexOf(t[0]);
		char[][] actions = {ActionNames.CONTROL_ACTION, ActionNames.SETUP_ACTION, ActionNames.QS_ACTION,
				ActionNames.BLASTER_ACTION};
		int code = Integer.parseInt(t[1]);
		int arrow = Arrays.asList(t).indexOf("->");
		// "setup 12 l:$S s:$K i:0 -> s[]" gives which 1, code 12, arrow 5, the args l:$S s:$K i:0
		// and the reply type s[]. With no arrow, every token after the code is an arg and the
		// reply is not read.
		List<String> args = new ArrayList<String>(Arrays.asList(t).subList(2, arrow < 0 ? t.length : arrow));
		String type = arrow < 0 || arrow + 1 == t.length ? "" : t[arrow + 1];
		Parcel reply = Host.call(binders[which], actions[which], code, data -> {
			for (String a : args)
				write(data, a);
		});
		String result = read(reply, type);
		// The reply is recycled only after read() has taken what it needs.
		reply.recycle();
		// The reply to setup 4 becomes $S.
		if (which == 1 && code == 4)
			session = result;
		last = result;
		return result;
	}

	private String subst(String v) {
		// %20 becomes a space, because lines are split on whitespace and a string arg cannot hold
		// a literal space.
		return v.replace("$S", session).replace("$K", Host.token()).replace("$P", Host.port())
				.replace("$R", last).replace("$D", String.valueOf(device))
				.replace("$L", String.valueOf(bytes.length() / 2)).replace("$B", bytes).replace("%20", " ");
	}

	private void write(Parcel data, String arg) {
		int colon = arg.indexOf(':');
		String kind = arg.substring(0, colon);
		String v = subst(arg.substring(colon + 1));
		switch (kind) {
			case "i": data.writeInt(Integer.parseInt(v)); break;
			case "l": data.writeLong(Long.parseLong(v)); break;
			// Booleans go out as the int 1 or 0.
			case "z": data.writeInt(Boolean.parseBoolean(v) ? 1 : 0); break;
			// "-" stands for a null string.
			case "s": data.writeString(v.equals("-") ? null : v); break;
			case "b": data.writeByteArray(hex(v)); break;
			case "i[]": data.writeIntArray(Arrays.stream(v.split(",")).mapToInt(Integer::parseInt).toArray()); break;
			case "s[]": data.writeStringList(Arrays.asList(v.split(","))); break;
			// One action is written after a 1 that marks it non-null; its value is
			// device,function,duration.
			case "a": data.writeInt(1); action(v).writeToParcel(data, 0); break;
			// Actions are separated by ';', each written as device,function,duration.
			case "a[]": {
				List<IRAction> list = new ArrayList<IRAction>();
				for (String one : v.split(";"))
					list.add(action(one));
				data.writeTypedList(list);
				break;
			}
			case "cb": data.writeStrongBinder(callback(v)); break;
			default: throw new IllegalArgumentException("argument type " + kind);
		}
	}

	private static IRAction action(String v) {
		String[] f = v.split(",");
		return new IRAction(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
	}

	private static byte[] hex(String v) {
		// Two hex digits per byte, the same form as b: args and $B.
		byte[] b = new byte[v.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(v.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static String read(Parcel reply, String type) {
		switch (type) {
			case "": return "done";
			case "i": return String.valueOf(reply.readInt());
			case "l": return String.valueOf(reply.readLong());
			case "z": return String.valueOf(reply.readInt() != 0);
			case "s": return reply.readString();
			case "s[]": return Arrays.toString(reply.createStringArray());
			case "i[]": return Arrays.toString(reply.createIntArray());
			// The hex is kept as $B, and $L is its length in bytes; a null array leaves bytes
			// empty and prints null.
			case "b[]": {
				byte[] b = reply.createByteArray();
				StringBuilder sb = new StringBuilder();
				for (int i = 0; b != null && i < b.length; i++)
					sb.append(String.format("%02x", b[i]));
				bytes = sb.toString();
				return b == null ? "null" : bytes;
			}
			case "Device[]": return describe(reply.createTypedArray(Device.CREATOR));
			// A leading int of 0 means a null Device.
			case "Device": return reply.readInt() == 0 ? "null" : describe(new Device[] {Device.CREATOR.createFromParcel(reply)});
			case "AirConDevice": {
				if (reply.readInt() == 0)
					return "null";
				AirConDevice ac = (AirConDevice) AirConDevice.CREATOR.createFromParcel(reply);
				// Sets $D to this air-con device's id.
				device = ac.Id;
				return String.format("{id=%d name=%s brand=%s model=%s functions=%d}", ac.Id, ac.Name, ac.Brand,
						ac.Model, ac.AirConFunctions.size());
			}
			case "Result": {
				if (reply.readInt() == 0)
					return "null";
				SetupMapResult r = (SetupMapResult) SetupMapResult.CREATOR.createFromParcel(reply);
				return String.format("{status=%d function=%d %s candidates=%d}", r.Status, r.FunctionId,
						r.FunctionLabel, r.CurrentCandidatesCount);
			}
			case "AirConDevice[]": return Arrays.toString((Object[]) reply.createTypedArray(AirConDevice.CREATOR));
			default: throw new IllegalArgumentException("reply type " + type);
		}
	}

	private static String describe(Device[] devices) {
		if (devices == null)
			return "null";
		StringBuilder sb = new StringBuilder("[");
		for (Device d : devices) {
			// Overwritten for each device, so $D ends up as the id of the last one.
			device = d.Id;
			sb.append(String.format("{id=%d name=%s type=%s brand=%s model=%s keys=%d} ", d.Id, d.Name,
					d.DeviceTypeName, d.Brand, d.Model, d.Functions.size()));
		}
		return sb.append("]").toString();
	}

	private static IBinder callback(String kind) {
		// Each kind makes a stub that prints whatever the service calls back.
		switch (kind) {
			case "control": return new IControlCallback.Stub() {
				public void devicesChanged() { System.out.println("  callback: devicesChanged"); }
			};
			case "ready": return new ISetupReadyCallback.Stub() {
				public void QSSetupIsReady(int status) { System.out.println("  callback: setup ready " + status); }
			};
			case "learn": return new ILearnIRStatusCallback.Stub() {
				public void learnIRReady(int idx) { System.out.println("  callback: learn ready " + idx); }
				public void learnIRCompleted(int result) { System.out.println("  callback: learn completed " + result); }
			};
			case "fw": return new IFirmwareUpdateCallback.Stub() {
				public void updateProgress(int progress) { System.out.println("  callback: firmware " + progress + "%"); }
				public void updateFinished(int result) { System.out.println("  callback: firmware finished " + result); }
			};
			case "ac": return new IACStateChangedCallback.Stub() {
				public void statesChanged(int id, AirConState[] states, AirConWidgetStatus[] widgets) {
					StringBuilder sb = new StringBuilder("  callback: air-con " + id + " states");
					for (AirConState st : states)
						sb.append(" ").append(st.Id).append('=').append(st.Display);
					sb.append(", widgets");
					for (AirConWidgetStatus w : widgets)
						sb.append(" ").append(w.Id).append(w.Enabled ? "=on" : "=off");
					System.out.println(sb);
				}
			};
			default: throw new IllegalArgumentException("callback " + kind);
		}
	}
}
