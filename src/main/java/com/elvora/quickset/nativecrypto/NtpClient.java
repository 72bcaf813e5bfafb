/*
 * Sends one SNTP client request over UDP to the configured server and turns the reply into a
 * corrected wall-clock time. getNetworkTime() builds the 48-byte packet and stamps the local send
 * time into its transmit field with writeTimestamp. It then checks the reply's length, mode,
 * stratum and echoed originate time before reading three timestamps with readTimestamp to compute
 * the clock offset. Every failure, including a receive that outlasts the one-second timeout, ends
 * in 0, and the socket is closed on every path.
 */
package com.elvora.quickset.nativecrypto;

import android.content.Context;

import com.elvora.control.core.QSApp;
import com.elvora.quicksetsdk.zte.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A small SNTP client (RFC 4330): asks the time server named by R.string.NtpServer once, with a
 * short timeout. getNetworkTime() gives the network time in ms since 1970, or 0 on any failure,
 * in which case the callers use the local clock.
 */
public class NtpClient {

	private static final int NTP_PORT = 123;
	private static final int TIMEOUT_MS = 1000;
	private static final int PACKET_SIZE = 48;
	/** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	private NtpClient() {
	}

	/**
	 * Static-only: there is no per-call state, so concurrent callers each open their own socket.
	 */
	public static long getNetworkTime() {
		DatagramSocket socket = null;
		try {
			Context context = QSApp.getAppContext();
			if (context == null)
				return 0;
			String server = context.getResources().getString(R.string.NtpServer);
			if (server == null || server.length() == 0)
				return 0;

			socket = new DatagramSocket();
			socket.setSoTimeout(TIMEOUT_MS);
			socket.connect(InetAddress.getByName(server), NTP_PORT);

			byte[] buffer = new byte[PACKET_SIZE];
			// LI = 0, version 3, mode 3 (client)
			buffer[0] = 0x1B;
			// Kept so it can be compared with the originate field the server echoes back.
			long requestTime = System.currentTimeMillis();
			writeTimestamp(buffer, 40, requestTime);
			socket.send(new DatagramPacket(buffer, buffer.length));

			DatagramPacket response = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
			socket.receive(response);
			long responseTime = System.currentTimeMillis();
			byte[] reply = response.getData();
			if (response.getLength() < PACKET_SIZE)
				return 0;

			int mode = reply[0] & 0x7;
			int stratum = reply[1] & 0xff;
			// Only server (4) and broadcast (5) replies pass; stratum 0 or a stratum above 15
			// means the server gives no usable time.
			if ((mode != 4 && mode != 5) || stratum == 0 || stratum > 15)
				return 0;

			long originate = readTimestamp(reply, 24);
			long receive = readTimestamp(reply, 32);
			long transmit = readTimestamp(reply, 40);
			// The server copies the request's transmit field into originate, so an exact match
			// rejects stray or stale replies. The match holds because readTimestamp rounds the
			// fraction back to the same millisecond writeTimestamp wrote.
			if (transmit == 0 || originate != requestTime)
				return 0;

			// clock offset = ((T2 - T1) + (T3 - T4)) / 2
			long offset = ((receive - requestTime) + (transmit - responseTime)) / 2;
			// Example: T1=1000, T2=1600, T3=1610, T4=1020 gives offset (600+590)/2 = 595, so
			// 1020+595 = 1615 is returned.
			return responseTime + offset;
		}
		catch (Exception e) {
			// A receive timeout, an unknown host or a send failure all land here and give 0.
			return 0;
		}
		finally {
			if (socket != null)
				socket.close();
		}
	}

	/** Reads a 64-bit NTP timestamp at offset as ms since 1970; 0 for an all-zero timestamp. */
	private static long readTimestamp(byte[] buffer, int offset) {
		long seconds = readUnsigned32(buffer, offset);
		long fraction = readUnsigned32(buffer, offset + 4);
		if (seconds == 0 && fraction == 0)
			return 0;
		// Adding half of 2^32 before dividing rounds to the nearest ms: the fraction 4294967 gives
		// (4294967000+2147483648)/4294967296 = 1.
		return (seconds - OFFSET_1900_TO_1970) * 1000L + (fraction * 1000L + 0x80000000L) / 0x100000000L;
	}

	private static long readUnsigned32(byte[] buffer, int offset) {
		// The top byte is widened to long before the shift, so values of 2^31 and above stay
		// positive.
		return ((long) (buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
				| ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
	}

	/** Writes ms since 1970 as a 64-bit NTP timestamp at offset. */
	private static void writeTimestamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L + OFFSET_1900_TO_1970;
		// Example: 1 ms gives 1 * 4294967296 / 1000 = 4294967.
		long fraction = (time % 1000L) * 0x100000000L / 1000L;
		// Writes big-endian: index 3 takes the low byte of each value, and each shift brings the
		// next byte to index 2, 1, then 0.
		for (int i = 3; i >= 0; i--) {
			buffer[offset + i] = (byte) seconds;
			seconds >>= 8;
			buffer[offset + 4 + i] = (byte) fraction;
			fraction >>= 8;
		}
	}
}
