package jp.quatenex.toybox;

import android.app.Application;

import jp.quatenex.toybox.system.AppContext;
import jp.quatenex.toybox.system.Providers;

/**
 * toybox 를 사용하기 전에 Application 에서 한 번 호출한다.
 */
public final class LibraryInitializer {

    private LibraryInitializer() {
    }

    public static void initialize(Application application) {
        Providers.appContext = new AppContext(application);
    }
}
