/*
 * These tests start BrowserPage in a child JVM with the test class path and name=value parameters,
 * then send it commands one line at a time on standard input. They change the virtual gamepad by
 * replacing a file in a temporary folder. A daemon thread copies the child's standard output into
 * a shared buffer, and await polls that buffer for an expected line. open must run before type,
 * info or quit, because they all use page. close kills whatever process is left after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test starts the page as the README does, in a JVM of its own, and drives it
// through standard input and the gamepad file; the page's callbacks come back on standard output.
public class HWJTest {
	/**
	 * Gives each test a fresh directory for gamepad.txt, so gamepad state never carries over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Process page;
	/**
	 * Uses StringBuffer because the reader thread appends to it while the test thread reads and
	 * clears it, and its methods are synchronized.
	 */
	private StringBuffer output = new StringBuffer();

	private void setGamepad(String state) throws IOException {
		File gamepad = new File(folder.getRoot(), "gamepad.txt");
		// Passing null deletes the file, which the virtual gamepad treats as unplugged.
		if (state == null) {
			gamepad.delete();
			return;
		}
		// The state is written to a side file and then moved with ATOMIC_MOVE, so a poll sees
		// either the old state or the new one, never a half-written file.
		File written = new File(folder.getRoot(), "gamepad.new");
		Files.write(written.toPath(), state.getBytes());
		Files.move(written.toPath(), gamepad.toPath(),
				StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	private void open(String state) throws Exception {
		setGamepad(state);
		// Clearing the buffer matters when a test opens the page twice, so that the earlier onLoad
		// line cannot satisfy the await below.
		output.setLength(0);
		// The arguments after BrowserPage become the page's parameters. Standard error is
		// discarded, so only standard output reaches the buffer.
		Process started = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--limit-modules", "java.se", "-Djinput.plugins=VirtualGamepad",
				"-Dgamepad.file=" + new File(folder.getRoot(), "gamepad.txt"),
				"-cp", System.getProperty("java.class.path"), "BrowserPage",
				"onLoad=onLoad", "onAxis=onAxis", "onButton=onButton",
				"onEndDeadZoneCalibrate=onEndDeadZoneCalibrate", "isDebug=true")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		page = started;
		Thread reader = new Thread() {
			public void run() {
				try (BufferedReader in = new BufferedReader(
						new InputStreamReader(started.getInputStream()))) {
					String line;
					while ((line = in.readLine()) != null) {
						output.append(line).append('\n');
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		// As a daemon, a reader still blocked in readLine cannot keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		await("onLoad(");
	}

	private void type(String command) throws IOException {
		// BrowserPage reads whole lines, so the newline ends the command, and the flush pushes the
		// buffered bytes to the child.
		page.getOutputStream().write((command + "\n").getBytes());
		page.getOutputStream().flush();
	}

	// Waits for a line that starts with the text, and gives that line.
	private String await(String start) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Each pass rescans the whole buffer, so an older matching line also counts; callers
			// clear the buffer first when they need a fresh reply.
			for (String line : output.toString().split("\n")) {
				if (line.startsWith(start)) {
					return line;
				}
			}
			Thread.sleep(20);
		}
		// fail throws an AssertionError, so the return below only satisfies the compiler.
		fail("no line starting with " + start + " in:\n" + output);
		return null;
	}

	private JSONObject info() throws Exception {
		// Without this clear, await("{") could return an earlier info reply.
		output.setLength(0);
		type("info");
		return new JSONObject(await("{"));
	}

	private JSONObject axis(JSONObject info, String name) {
		JSONArray axes = info.getJSONArray("axis");
		for (int i = 0; i < axes.length(); i++) {
			if (axes.getJSONObject(i).getString("name").equals(name)) {
				return axes.getJSONObject(i);
			}
		}
		throw new AssertionError("no axis " + name + " in " + info);
	}

	// Quits the page and tells whether it ended in time.
	private boolean quit(long millis) throws Exception {
		type("quit");
		// waitFor gives false on timeout but leaves the process running; close kills it.
		return page.waitFor(millis, TimeUnit.MILLISECONDS);
	}

	@After
	public void close() {
		if (page != null) {
			page.destroyForcibly();
		}
	}

	@Test
	public void loadFindsTheGamepad() throws Exception {
		open("x 0.3");
		assertTrue(output.toString().contains("\nonLoad(true)\n"));
		assertTrue(output.toString().contains("[HWJ] Joystick found is true"));
	}

	@Test
	public void withNoStickLoadIsFalseAndInfoEmpty() throws Exception {
		open(null);
		assertTrue(output.toString().contains("\nonLoad(false)\n"));
		type("info");
		assertEquals("{}", await("{"));
	}

	@Test
	public void infoDescribesTheGamepad() throws Exception {
		open("x 0.3\ny -1\npov 0.25");
		JSONObject info = info();
		assertEquals("Virtual Gamepad", info.getString("name"));
		assertEquals(0.3, axis(info, "x").getDouble("value"), 1e-6);
		assertEquals(-1, axis(info, "y").getDouble("value"), 1e-6);
		assertTrue(axis(info, "x").getBoolean("isAnalog"));
		assertEquals(0, axis(info, "x").getDouble("DeadZone"), 0);
		assertFalse(axis(info, "pov").getBoolean("isAnalog"));
		assertEquals(0.25, axis(info, "pov").getDouble("value"), 1e-6);
		assertEquals(2, info.getJSONArray("button").length());
	}

	@Test
	public void deadZoneZeroesAnalogAxesWithinIt() throws Exception {
		// x 0.3 lies within dead zone 0.5 and reads 0. y 0.6 lies outside and keeps its value. pov
		// is not analog, so it gets no DeadZone and keeps 0.25.
		open("x 0.3\ny 0.6\npov 0.25");
		type("deadzone {\"x\":\"0.5\",\"y\":\"0.5\",\"pov\":\"0.5\"}");
		JSONObject info = info();
		assertEquals(0.5, axis(info, "x").getDouble("DeadZone"), 1e-6);
		assertEquals(0, axis(info, "x").getDouble("value"), 0);
		assertEquals(0.6, axis(info, "y").getDouble("value"), 1e-6);
		assertFalse(axis(info, "pov").has("DeadZone"));
		assertEquals(0.25, axis(info, "pov").getDouble("value"), 1e-6);
	}

	@Test
	public void calibrateGivesOneAndAHalfTheLargestValueThenClears() throws Exception {
		// The largest magnitudes seen are x 0.2 and y 0.4 (from -0.4). Times 1.5, these give 0.3
		// and 0.6, and the lower values that follow do not change them.
		open("x 0.2\ny -0.4");
		type("calibrate");
		// Waiting for this line ensures the first state was sampled before the file changes.
		await("[HWJ] y 0.4");
		setGamepad("x 0.2\ny 0.1");
		JSONObject result = new JSONObject(await("onEndDeadZoneCalibrate(")
				.replaceAll("^onEndDeadZoneCalibrate\\((.*)\\)$", "$1"));
		assertEquals(2, result.getJSONArray("axis").length());
		assertEquals(0.3, axis(result, "x").getDouble("DeadZone"), 1e-6);
		assertEquals(0.6, axis(result, "y").getDouble("DeadZone"), 1e-6);
		JSONObject info = info();
		assertEquals(0, axis(info, "x").getDouble("DeadZone"), 0);
		assertEquals(0.2, axis(info, "x").getDouble("value"), 1e-6);
	}

	@Test
	public void eventsReportButtonsAndAxes() throws Exception {
		open("x 0");
		type("events");
		await("[HWJ] Start event thread");
		setGamepad("x 0.6\n0 1");
		await("onAxis(x, 0.6)");
		await("onButton(0, 1.0)");
	}

	@Test
	public void eventsApplyTheDeadZoneAndReportOnlyChangedAxes() throws Exception {
		open("x 0");
		type("deadzone {\"x\":\"0.5\"}");
		type("events");
		await("[HWJ] Start event thread");
		// x 0.4 is inside dead zone 0.5, so only y is reported. y stays 0.7 in the next state and
		// must not be reported again.
		setGamepad("x 0.4\ny 0.7");
		await("onAxis(y, 0.7)");
		setGamepad("x 0.8\ny 0.7");
		await("onAxis(x, 0.8)");
		// Quitting first ensures the page has stopped writing before the whole buffer is checked.
		assertTrue(quit(10000));
		String all = output.toString();
		assertFalse(all.contains("onAxis(x, 0.4)"));
		assertEquals(all.indexOf("\nonAxis(y"), all.lastIndexOf("\nonAxis(y"));
	}

	@Test
	public void eventsStopWhenTheGamepadIsUnplugged() throws Exception {
		open("x 0");
		type("events");
		await("[HWJ] Start event thread");
		setGamepad(null);
		await("[HWJ] Cannot poll Joystick.");
	}

	@Test
	public void destroyStopsEventsAndCalibration() throws Exception {
		open("x 0");
		type("events");
		await("[HWJ] Start event thread");
		// Asserts that the child JVM ends within 3 s of quit while an event thread is running, and
		// then the same for a calibrate thread.
		assertTrue(quit(3000));
		open("x 0");
		type("calibrate");
		await("[HWJ] Start calibrate thread");
		assertTrue(quit(3000));
	}
}
