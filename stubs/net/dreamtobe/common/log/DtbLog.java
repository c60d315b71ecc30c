// Stand-in for the MangoPlayer library's log switch (net.dreamtobe, not served).
package net.dreamtobe.common.log;

public class DtbLog {
    /** Turns the library's log output off; the stand-in writes none. */
    public static void a() {
    }
}
