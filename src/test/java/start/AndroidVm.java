package start;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The host's part: Robolectric runs the app on a JVM that does not call itself Dalvik, and the
 * libraries that ask (Retrofit hands its callbacks to the main looper only on Dalvik) would take
 * another path than on a device. Registered as Surefire's listener, it gives them the device's
 * answer before any test runs.
 */
public class AndroidVm extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        System.setProperty("java.vm.name", "Dalvik");
    }
}
