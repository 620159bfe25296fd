// Stand-in for a joystick device: a JInput plugin, named with -Djinput.plugins=VirtualGamepad,
// with one gamepad whose state is the text file named by -Dgamepad.file (gamepad.txt by
// default), one "name value" a line. No file means the gamepad is unplugged.
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Component.Identifier;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.Rumbler;

public class VirtualGamepad extends ControllerEnvironment {
	private Controller[] controllers = { new Gamepad() };

	public Controller[] getControllers() {
		return controllers;
	}

	public boolean isSupported() {
		return true;
	}

	private static class Gamepad extends AbstractController {
		private int nextEvent = 0;

		Gamepad() {
			super("Virtual Gamepad", new Component[] {
					new Part(Identifier.Axis.X, true),
					new Part(Identifier.Axis.Y, true),
					new Part(Identifier.Axis.POV, false),
					new Part(Identifier.Button._0, false),
					new Part(Identifier.Button._1, false) },
					new Controller[0], new Rumbler[0]);
		}

		public Type getType() {
			return Type.GAMEPAD;
		}

		/**
		 * A missing file makes readAllLines throw here, which is how the stub models an unplugged
		 * gamepad. Any component that is not listed in the file reads 0.
		 */
		protected void pollDevice() throws IOException {
			File file = new File(System.getProperty("gamepad.file", "gamepad.txt"));
			Map<String, Float> state = new HashMap<String, Float>();
			for (String line : Files.readAllLines(file.toPath())) {
				String[] pair = line.trim().split("\\s+");
				if (pair.length == 2) {
					state.put(pair[0], Float.parseFloat(pair[1]));
				}
			}
			for (Component component : getComponents()) {
				Part part = (Part) component;
				part.value = state.getOrDefault(part.getName(), (float) 0);
			}
			nextEvent = 0;
		}

		/**
		 * Each poll queues one event per component, in component order, whether or not its value
		 * changed.
		 */
		protected boolean getNextDeviceEvent(Event event) {
			Component[] components = getComponents();
			if (nextEvent == components.length) {
				return false;
			}
			Part part = (Part) components[nextEvent++];
			event.set(part, part.value, System.nanoTime());
			return true;
		}
	}

	private static class Part extends AbstractComponent {
		private boolean analog;
		private float value = 0;

		Part(Identifier identifier, boolean analog) {
			super(identifier.getName(), identifier);
			this.analog = analog;
		}

		public boolean isAnalog() {
			return analog;
		}

		public boolean isRelative() {
			return false;
		}

		protected float poll() {
			return value;
		}
	}
}
