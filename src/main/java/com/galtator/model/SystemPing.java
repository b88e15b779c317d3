package com.galtator.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One echo request through the system's ping command. Throws when the command can't be run, so
 * that PingProbe falls back to a reachability check.
 */
public class SystemPing {
	private static final Pattern TIME = Pattern.compile("^.*time=([0-9.]+).*$", Pattern.MULTILINE);

	public static PingResult ping(InetAddress address, PingConfig config) throws IOException, InterruptedException {
		final String seconds = String.valueOf(Math.max(1, config.getTimeout() / 1000));
		final Process process = new ProcessBuilder(address instanceof Inet6Address ? "ping6" : "ping",
				"-c", "1", "-W", seconds, "-t", String.valueOf(config.getTtl()), address.getHostAddress())
				.redirectErrorStream(true).start();
		final String output = read(process.getInputStream());
		final int exitCode = process.waitFor();

		final PingResult result = new PingResult(address);
		result.fullOutput = output;
		final Matcher matcher = TIME.matcher(output);
		if (exitCode == 0 && matcher.find()) {
			result.reachable = true;
			result.timeTaken = Float.parseFloat(matcher.group(1));
			result.resultText = matcher.group();
		} else {
			result.reachable = false;
			result.error = exitCode == 1 ? "Timed Out" : "Error: " + output.trim();
		}
		return result;
	}

	private static String read(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toString();
	}
}
