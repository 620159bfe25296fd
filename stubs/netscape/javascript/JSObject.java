// Stand-in for LiveConnect's netscape.javascript.JSObject, the browser Java plug-in's
// bridge to the page. The window it gives is the page's script: it prints each call
// on one line of standard output, as name(arg1, arg2).
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.stream.Collectors;

public class JSObject {

	public static JSObject getWindow(Applet applet) throws JSException {
		return new JSObject();
	}

	public Object call(String methodName, Object[] args) throws JSException {
		System.out.println(methodName + "("
				+ Arrays.stream(args).map(String::valueOf)
						.collect(Collectors.joining(", ")) + ")");
		// Always null, unlike the real bridge's script result.
		return null;
	}
}
