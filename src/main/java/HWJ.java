/*
 * Loads the JInput native libraries out of the jar into a new temporary directory, picks the first
 * pollable joystick or gamepad, and passes its input to JavaScript functions whose names come from
 * applet parameters. init does the setup, and start reports its result once through the onLoad
 * callback. startWaitEvents runs a polling thread that sends button events and changed axis values
 * to the page. startDeadZoneCalibrate samples the analog axes for a fixed time and reports
 * suggested dead zones. The two threads share JoyStick, axesDeadZone and the isWaitEvent and
 * isCalibrating flags, and each start method clears the other loop's flag so that loop ends at its
 * next check.
 */
import java.applet.Applet;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import net.java.games.input.Component;
import net.java.games.input.Component.Identifier;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.ControllerEvent;
import net.java.games.input.ControllerListener;
import net.java.games.input.Event;
import net.java.games.input.EventQueue;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

public class HWJ extends Applet {
	private static final long serialVersionUID = 6084383943726735143L;

	/**
	 * Null until init finds a controller; the event loop sets it back to null when a poll fails.
	 */
	private Controller JoyStick = null;

	/**
	 * Folder inside the jar's resources that holds the packaged native libraries.
	 */
	private String EXT_LIB_PATH = "/ext";
	/**
	 * Milliseconds between polls in both loops, and how long destroy waits for a loop to notice
	 * its flag.
	 */
	private int pollTime = 50;
	private int calibrateTime = 5 * 1000;

	private JSObject jsObject = null;
	/**
	 * JavaScript function names indexed by the ON_ constants below; a null entry makes
	 * callJSFunction skip that event.
	 */
	private String[] jsCallbacks = new String[4];
	private static final int ON_LOAD = 0;
	private static final int ON_AXIS = 1;
	private static final int ON_BUTTON = 2;
	private static final int ON_ENDDEADZONECALIBRATE = 3;

	private Boolean isDebug = false;

	private boolean isWaitEvent = false;
	private Thread calibrateThread = null;
	private boolean isCalibrating = false;
	/**
	 * Per analog axis name, the absolute value at or below which a reading counts as 0;
	 * clearDeadZone puts keys only for analog axes.
	 */
	private Hashtable<String, Float> axesDeadZone = new Hashtable<String, Float>();
	private Thread eventThread = null;

	/**
	 * True only once the libraries were extracted and a joystick was found; the public methods
	 * check it before touching the device.
	 */
	private Boolean isSuccess = false;
	private Boolean isInit = false;
	private Boolean isLoadWasCalled = false;

	/**
	 * Returns true when the file already exists in basePath or was copied there from the jar
	 * resource. It throws when the resource is missing, and returns false when the output file
	 * cannot be opened.
	 */
	private boolean extractInternalLibrary(String basePath, String filename)
			throws FileNotFoundException {
		Boolean success = false;

		String fullPath = basePath + File.separator + filename;

		File file = new File(fullPath);
		log("Looking for " + fullPath);
		if (file.exists()) {
			success = true;
		} else {
			// Extract library resource to file system
			FileOutputStream fos;
			InputStream is;

			String fullResourcePath = EXT_LIB_PATH + "/" + filename;
			is = HWJ.class.getResourceAsStream(fullResourcePath);

			if (is == null) {
				throw new FileNotFoundException("Resource " + fullResourcePath
						+ " does not exist");
			}
			try {
				fos = new FileOutputStream(fullPath);
				log("Writing library from resource " + fullResourcePath
						+ " to: " + fullPath);

				// Copies in 8 KB chunks; read returns -1 at end of stream, and a chunk may be
				// shorter than the buffer, hence the bytesRead length on write.
				byte[] data = new byte[8192];

				try {
					int bytesRead = is.read(data);
					while (bytesRead != -1) {
						fos.write(data, 0, bytesRead);
						bytesRead = is.read(data);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				log(fullPath + " extracted successfully");
				success = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Set system prop to indicate JInput where lib is located
		System.setProperty("net.java.games.input.librarypath", basePath);
		return success;
	}

	/**
	 * Each call makes a new empty directory, so every library is copied fresh. On Windows the
	 * three extractions are chained with &&, so a false result stops the rest. An unmatched OS
	 * name leaves the result false.
	 */
	private Boolean loadLibraryFromJar() {
		log("load libraries from jar");
		Boolean isLoaded = false;

		String path;
		try {
			// Private directory under java.io.tmpdir, accessible only to this user
			path = Files.createTempDirectory("jinput").toString();
		} catch (IOException e) {
			e.printStackTrace();
			return isLoaded;
		}
		String OS = System.getProperty("os.name");
		log(OS);

		try {
			if (OS != null) {
				// os.name is matched by prefix, so a value such as "Windows 10" takes this branch.
				if (OS.startsWith("Win")) {
					isLoaded = extractInternalLibrary(path, "jinput-dx8.dll")
							&& extractInternalLibrary(path, "jinput-raw.dll")
							&& extractInternalLibrary(path,
									"jinput-wintab.dll");
				} else if (OS.startsWith("Mac")) {
					isLoaded = extractInternalLibrary(path,
							"libjinput-osx.jnilib");
				} else if (OS.startsWith("Linux") || OS.startsWith("FreeBSD")) {
					isLoaded = extractInternalLibrary(path,
							"libjinput-linux.so");
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return isLoaded;
	}

	/**
	 * The debug flag is read first so later log lines appear. If no JSObject can be obtained, init
	 * returns before loading libraries, leaving isSuccess false.
	 */
	public void init() {
		log("init");
		if (isInit) {
			return;
		} else {
			isInit = true;
		}
		if ("true".equalsIgnoreCase(getParameter("isDebug"))) {
			isDebug = true;
		} else {
			isDebug = false;
		}
		try {
			jsObject = JSObject.getWindow(this);
		} catch (JSException e) {
			log("Failed to get JSObject reference. JavaScript callbacks are disabled\n");
			return;
		}
		jsCallbacks[ON_LOAD] = getParameter("onLoad");
		log("onLoad -> " + jsCallbacks[ON_LOAD] + " js function");
		jsCallbacks[ON_AXIS] = getParameter("onAxis");
		log("onAxis -> " + jsCallbacks[ON_AXIS] + " js function");
		jsCallbacks[ON_BUTTON] = getParameter("onButton");
		log("onButton -> " + jsCallbacks[ON_BUTTON] + " js function");
		jsCallbacks[ON_ENDDEADZONECALIBRATE] = getParameter("onEndDeadZoneCalibrate");
		log("onEndDeadZoneCalibrate -> "
				+ jsCallbacks[ON_ENDDEADZONECALIBRATE] + " js function");
		if (!loadLibraryFromJar()) {
			log("Failed to load needed libraries");
			isSuccess = false;
		} else {
			// Register cb
			ControllerEnvironment.getDefaultEnvironment().addControllerListener(
					new ControllerListener() {
						public void controllerRemoved(ControllerEvent evt) {
							log("REMOVED");
						}

						public void controllerAdded(ControllerEvent evt) {
							log("ADDED");
						}
					});
			log("try to find Joystick");
			// clearDeadZone seeds a zero entry for every analog axis, which the event loop and
			// getJoystickInfo look up.
			JoyStick = getFirstJoystick();
			if (JoyStick != null) {
				clearDeadZone();
				isSuccess = true;
			}
		}
		log("Joystick found is " + isSuccess);
	}

	public void start() {
		log("start");
		// onLoad receives a single argument, isSuccess, and is sent only once however often start
		// runs.
		if (!isLoadWasCalled) {
			Object[] args = new Object[1];
			args[0] = isSuccess;
			callJSFunction(jsCallbacks[ON_LOAD], args);
			isLoadWasCalled = true;
		}
	}

	/**
	 * Does nothing when no joystick was found. Otherwise a new thread is made on every call.
	 */
	public void startWaitEvents() {
		isCalibrating = false;
		log("Stop calibrate thread");

		if (isSuccess && JoyStick != null) {

			eventThread = new Thread() {
				public void run() {
					isWaitEvent = true;
					Event e = new Event();
					Object[] args = new Object[2];
					Boolean isDirty = false;
					// axisValues holds the newest filtered value per axis and lastAxisValues the
					// last one reported. Both start at 0, so an axis resting at 0 is not reported
					// until it moves.
					Hashtable<String, Float> axisValues = new Hashtable<String, Float>();
					Hashtable<String, Float> lastAxisValues = new Hashtable<String, Float>();
					if (JoyStick != null) {
						for (Component component : JoyStick.getComponents()) {
							Identifier ident = component.getIdentifier();
							if (ident instanceof Identifier.Axis) {
								String name = ident.getName();
								axisValues.put(name, 0f);
								lastAxisValues.put(name, 0f);
							}
						}
					}
					while (isWaitEvent) {

						Boolean isPollFailed = true;
						if (JoyStick != null && JoyStick.poll()) {
							EventQueue queue = JoyStick.getEventQueue();

							isDirty = false;
							// Drains every event queued since the last poll, reusing the same
							// Event and args array each time.
							while (queue.getNextEvent(e)) {
								float value = e.getValue();
								Identifier ident = e.getComponent()
										.getIdentifier();
								if (ident instanceof Identifier.Axis) {
									// isAnalog is tested first, so non-analog axes, which have no
									// map entry, skip the lookup. Example: dead zone 0.06 and
									// value -0.05 gives |-0.05| <= 0.06, so 0 is stored.
									if (e.getComponent().isAnalog() && Math.abs(value) <=axesDeadZone.get(ident.getName())) {
										value = 0;
									}
									axisValues.put(ident.getName(), value);
									isDirty = true;

								} else if (ident instanceof Identifier.Button) {
									// Buttons go to JavaScript at once per event, while axes are
									// batched and sent after the queue is empty.
									args[0] = ident.getName();
									args[1] = value;
									callJSFunction(jsCallbacks[ON_BUTTON], args);
									log("Button " + ident.getName() + " "
											+ value);
								}
							}
							// Report only the axes whose value changed since the last report
							if (isDirty) {
								Iterator<Map.Entry<String, Float>> it = axisValues.entrySet().iterator();
								while (it.hasNext()) {
								     Map.Entry<String, Float> pairs = it.next();
								     String name = pairs.getKey();
								     float value = pairs.getValue();
								     // The Float is unboxed, so values are compared numerically;
								     // an axis going from 0 to 0.5 is sent, and one staying at 0.5
								     // is not.
								     if(lastAxisValues.get(name) != value)
								     {
								    	 args[0] = name;
								    	 args[1] = value;
								    	 callJSFunction(jsCallbacks[ON_AXIS],
												args);
								    	 log("Axis " + name + " "
													+ value);
								    	 lastAxisValues.put(name, value);
								     }
								    }
							}
							isPollFailed = false;
						}
						// A failed poll drops the joystick and ends the loop; it is not searched
						// for again.
						if (isPollFailed) {
							JoyStick = null;
							log("Cannot poll Joystick.");
							isWaitEvent = false;
						}
						try {
							// With the 50 ms default this is about 20 polls a second; an interrupt
							// only prints a trace and the loop goes on checking isWaitEvent.
							Thread.sleep(pollTime);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			};

			log("Start event thread");
			eventThread.start();

		}
	}

	public void run() {

	}

	/**
	 * Returns the first STICK or GAMEPAD whose poll succeeds, or null when none does.
	 */
	private Controller getFirstJoystick() {
		Controller retController = null;
		// Get a list of the controllers JInput knows about and can interact
		// with
		log("get list of controllers");
		Controller[] controllers = ControllerEnvironment.getDefaultEnvironment()
				.getControllers();
		log("number of controllers " + controllers.length);

		// Pick the first stick or gamepad that can be polled
		for (Controller controller : controllers) {
			log("type " + controller.getType());
			if (controller.getType() == Controller.Type.STICK
					|| controller.getType() == Controller.Type.GAMEPAD) {
				if (controller.poll()) {
					retController = controller;
					log(controller.getName());
					for (Component c : controller.getComponents()) {
						log(c.getName());
					}
					break;
				}
			}
		}
		return retController;
	}

	private void clearDeadZone() {
		if (JoyStick != null) {
			for (Component component : JoyStick.getComponents()) {
				Identifier ident = component.getIdentifier();
				if (component.isAnalog()) {
					if (ident instanceof Identifier.Axis) {
						axesDeadZone.put(ident.getName(), 0f);
					}
				}
			}
		}
	}

	/**
	 * With no joystick, the result is an empty JSON object. Values come from a fresh poll with the
	 * dead zone applied. append builds the "axis" and "button" arrays, creating each on its first
	 * call.
	 */
	public String getJoystickInfo() throws JSONException {
		JSONObject object = new JSONObject();

		if (isSuccess && JoyStick != null) {
			object.put("name", JoyStick.getName());
			JoyStick.poll();
			for (Component component : JoyStick.getComponents()) {
				Identifier ident = component.getIdentifier();
				String ID = ident.getName();
				if (ident instanceof Identifier.Axis) {
					Float value = component.getPollData();
					if (component.isAnalog()) {
						if (Math.abs(value) <= axesDeadZone.get(ID)) {
							value = 0f;
						}
					}
					JSONObject axis = new JSONObject();
					axis.put("name", ID);
					axis.put("value", value);
					axis.put("isAnalog", component.isAnalog());
					axis.put("DeadZone", axesDeadZone.get(ID));
					object.append("axis", axis);
				} else if (ident instanceof Identifier.Button) {
					JSONObject button = new JSONObject();
					button.put("name", ID);
					object.append("button", button);
				}
			}
		}
		return object.toString();
	}

	/**
	 * Only names already in axesDeadZone are updated, so unknown keys in the JSON are ignored.
	 * Each value is read with getString and parsed as a float, as in {"x":"0.1"}.
	 */
	public void setDeadZone(String JSONSettings) throws JSONException {

		if (!isSuccess) {
			return;
		}
		JSONObject settings = new JSONObject(JSONSettings);
		log("setDeadZone " + JSONSettings);
		Iterator<Map.Entry<String, Float>> it = axesDeadZone.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, Float> pairs = it.next();
			String name = pairs.getKey();
			if (settings.has(name)) {
				Float value = Float.parseFloat(settings.getString(name));
				log("Set " + name + " " + value);
				axesDeadZone.put(name, value);
			}
		}
	}

	public void destroy() {
		log("destroy");

		// Clearing jsObject first makes any callback from a still-running thread a no-op.
		jsObject = null;
		if (eventThread != null) {
			// Clearing the flag and sleeping one poll interval gives the loop a chance to exit on
			// its own before the interrupt.
			isWaitEvent = false;
			try {
				Thread.sleep(pollTime);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			eventThread.interrupt();
		}
		if (calibrateThread != null) {
			isCalibrating = false;
			try {
				Thread.sleep(pollTime);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			calibrateThread.interrupt();
		}
	}

	/**
	 * The joined argument text is built only for the log line. Any exception from the JavaScript
	 * call is logged and swallowed, so a failing callback does not end a polling thread.
	 */
	private void callJSFunction(final String functionName, final Object[] args) {
		if (jsObject != null && functionName != null) {
			try {
				String params = "";
				for (int i = 0; i < args.length; i++) {
					params += args[i];
					if (i < args.length - 1) {
						params += ", ";
					}
				}
				log("call " + functionName + "(" + params + ")");
				jsObject.call(functionName, args);
			} catch (Exception e) {
				log("Caught " + e.getClass().getName() + ", msg="
						+ e.getMessage() + " in " + functionName + " callback");
			}
		}
	}

	private void log(String txt) {
		if (isDebug) {
			System.out.println("[HWJ] " + txt);
		}
	}

	/**
	 * Setting isWaitEvent to false ends the event loop. Calibration then runs on its own thread.
	 */
	public void startDeadZoneCalibrate() {
		if (!isSuccess) {
			return;
		}
		isWaitEvent = false;
		log("Stop event thread");

		calibrateThread = new Thread() {
			public void run() {
				isCalibrating = true;
				float value;
				Boolean isPollFailed = true;
				long startTime = new Date().getTime();
				// Zeroing first makes each axis's running maximum start at 0.
				clearDeadZone();
				// Record the largest absolute value seen on each analog axis
				while (isCalibrating
						&& (new Date().getTime() - startTime) < calibrateTime) {
					isPollFailed = true;
					if (JoyStick != null) {
						JoyStick.poll();
						for (Component component : JoyStick.getComponents()) {
							Identifier ident = component.getIdentifier();
							String ID = ident.getName();
							if (component.isAnalog()) {
								if (ident instanceof Identifier.Axis) {
									value = component.getPollData();
									// Keeps the largest absolute reading; for readings 0.02, -0.04
									// and 0.03 the stored value ends at 0.04.
									if (axesDeadZone.get(ID) < Math
											.abs(value)) {
										axesDeadZone.put(ID, Math.abs(value));
										log(ID + " " + axesDeadZone.get(ID));
									}
								}
							}
						}
						isPollFailed = false;
					}
					if (isPollFailed) {
						JoyStick = null;
						log("Cannot poll Joystick.");
						isCalibrating = false;
					}
					try {
						Thread.sleep(pollTime);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				// Results are also reported when startWaitEvents cut the sampling short, as long
				// as the joystick was still present.
				if (!isPollFailed) {
					JSONObject object = new JSONObject();
					for (Component component : JoyStick.getComponents()) {
						Identifier ident = component.getIdentifier();
						if (component.isAnalog()) {
							if (ident instanceof Identifier.Axis) {
								// The reported dead zone is the peak times 1.5, so 0.04 becomes
								// 0.06. The stored value is then set back to 0, so filtering
								// changes again only through setDeadZone or another calibration.
								axesDeadZone.put(ident.getName(),
										axesDeadZone.get(ident.getName()) * 1.5f);
								JSONObject axis = new JSONObject();
								try {
									axis.put("name", ident.getName());
									axis.put("DeadZone",
											axesDeadZone.get(ident.getName()));
									object.append("axis", axis);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								axesDeadZone.put(ident.getName(), 0f);
								log(axesDeadZone.get(ident.getName())
										.toString());
							}
						}
					}
					Object[] args = new Object[1];
					args[0] = object.toString();
					callJSFunction(jsCallbacks[ON_ENDDEADZONECALIBRATE], args);
				}
			}
		};
		log("Start calibrate thread");
		calibrateThread.start();
	}
}
