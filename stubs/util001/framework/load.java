// Stand-in for the app-protection framework's class loader, which the real build packs with the
// app. In this build no class is packed, so entry() has nothing to load: it decodes and loads
// nothing.
package util001.framework;

public class load {
    public static void entry() {
    }
}
