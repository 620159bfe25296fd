// Stand-in for LiveConnect's netscape.javascript.JSException: a call to the page failed.
package netscape.javascript;

public class JSException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
