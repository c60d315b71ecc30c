/*
 * Loads the list of login devices for one login key through API in the background, and returns the
 * list or the caught exception in an AsyncResult.
 */
package jp.quatenex.linemanga.android.loader;

import jp.quatenex.linemanga.android.task.AsyncResult;
import android.content.Context;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.LoginDevice;
import jp.quatenex.linemanga.android.model.API;

public class LoginDevicesLoader extends SimpleAsyncTaskLoader {

	private String loginKey;
	
	
	private AsyncResult<ArrayList<LoginDevice>> loadLoginDevices() {
		AsyncResult<ArrayList<LoginDevice>> result = new AsyncResult<ArrayList<LoginDevice>>();
		try {
			// On any failure data stays unset, the exception is stored in error, and the stack
			// trace is printed every time.
			result.data = new API(getContext()).getLoginDevices(this.loginKey); 
		} catch (Exception e) {
			result.error = e;
			e.printStackTrace();
		}
		return result;
	}	

	@Override
	public Object loadInBackground() {
		return loadLoginDevices();
	}

	public LoginDevicesLoader(Context context, String loginKey) {
		super(context);
		this.loginKey = loginKey;
	}

}
