// Plays a script of touches, keys and frames against the app on the Robolectric host (a stand-in for a phone,
// not part of the game). Usage: Play <script file>
// Steps, one a line (# comments): frames N | tap X Y | drag X1 Y1 X2 Y2 [frames] | hold X Y frames | type TEXT | key NAME
package com.evtavio.host;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

public final class Play {
	private Play () {
	}

	public static void main (String[] args) {
		if (args.length < 1) {
			System.err.println("usage: Play <script>");
			System.exit(2);
		}
		System.setProperty("play.script", Paths.get(args[0]).toAbsolutePath().toString());
		Result result = new JUnitCore().run(Request.method(Script.class, "play"));
		for (Failure f : result.getFailures())
			System.out.println("FAILED " + f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Runs inside Robolectric's sandbox; not a test (surefire skips nested classes). */
	@RunWith(RobolectricTestRunner.class)
	public static class Script {
		@Test
		public void play () throws Exception {
			Host host = Host.start();
			try {
				for (String line : Files.readAllLines(Paths.get(System.getProperty("play.script")))) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) continue;
					System.out.println("> " + line);
					String[] w = line.split("\\s+");
					switch (w[0]) {
					case "frames":
						host.frames(Integer.parseInt(w[1]));
						break;
					case "tap":
						host.tap(f(w[1]), f(w[2]));
						break;
					case "drag":
						host.drag(f(w[1]), f(w[2]), f(w[3]), f(w[4]), w.length > 5 ? Integer.parseInt(w[5]) : 30);
						break;
					case "hold":
						host.hold(f(w[1]), f(w[2]), Integer.parseInt(w[3]));
						break;
					case "type":
						host.type(line.substring(4).trim());
						break;
					case "key":
						host.key(w[1]);
						break;
					default:
						throw new IllegalArgumentException("unknown step: " + line);
					}
				}
			} finally {
				host.files();
			}
		}

		private static float f (String s) {
			return Float.parseFloat(s);
		}
	}
}
