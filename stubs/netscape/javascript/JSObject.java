// Stand-in for the browser's JavaScript bridge (LiveConnect), with only what the applet calls:
// getWindow() gives the page's window, and call() prints each call it receives, e.g. onProgress(42).
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String methodName, Object[] args) {
        StringBuffer line = new StringBuffer(methodName + "(");
        for (int i = 0; i < args.length; i++) {
            line.append(i > 0 ? "," : "").append(args[i]);
        }
        System.out.println(line + ")");
        // This stub always returns null, while the real bridge returns the result of the
        // JavaScript function.
        return null;
    }
}
