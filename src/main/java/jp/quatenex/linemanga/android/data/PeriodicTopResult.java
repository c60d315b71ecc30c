/*
 * Wraps the periodic top response and decides whether it is usable. isValid passes only when both
 * inherited status checks pass, a payload exists, its weekday list is non-empty, and every entry
 * has a week date.
 */
package jp.quatenex.linemanga.android.data;

import java.util.Iterator;

public class PeriodicTopResult extends AuthResult {
	private PeriodicTopResult$Result result;
	
	public PeriodicTopResult$Result getResult() {
		return result;
	}
	
	public boolean hasResult() {
		return this.result != null;
	}
	
	public boolean isValid() {
		if (!isValidAuthStatus()) {
			return false;
		}

		if (!isValidResponseStatus()) {
			return false;
		}

		if (!hasResult()) {
			return false;
		}

		if (!result.hasWeekDays()) {
			return false;
		}
		// One entry with a null week date is enough to reject the whole response.
		Iterator<PeriodicTopWeekDay> iterator = result.getWeekDays().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getWeekDate() == null) {
				return false;
			}
		}

		return true;
	}

}
