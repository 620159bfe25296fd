// Stand-in for a web page in a browser with the Java plug-in: it hands HWJ the page's
// <param> values (name=value arguments), calls init() and start(), calls the applet's
// methods from the commands typed on standard input, and destroy() at the end.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class BrowserPage implements AppletStub {
	private Map<String, String> params = new HashMap<String, String>();

	public static void main(String[] args) throws IOException {
		BrowserPage page = new BrowserPage();
		for (String arg : args) {
			int equals = arg.indexOf('=');
			page.params.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		HWJ applet = new HWJ();
		applet.setStub(page);
		applet.init();
		applet.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String command = in.readLine();
		while (command != null && !command.trim().equals("quit")) {
			command = command.trim();
			try {
				if (command.equals("info")) {
					System.out.println(applet.getJoystickInfo());
				} else if (command.startsWith("deadzone")) {
					applet.setDeadZone(command.substring(8).trim());
				} else if (command.equals("calibrate")) {
					applet.startDeadZoneCalibrate();
				} else if (command.equals("events")) {
					applet.startWaitEvents();
				}
			} catch (JSONException e) {
				System.out.println(e);
			}
			command = in.readLine();
		}
		applet.destroy();
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public boolean isActive() {
		return true;
	}

	/**
	 * Null here, where a browser gives the page's URL.
	 */
	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
