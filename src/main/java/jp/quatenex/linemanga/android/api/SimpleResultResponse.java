/*
 * Generic wrapper whose result type supplies its own check, so validity chains the base check, a
 * non-null result and the result's own isValid.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
public class SimpleResultResponse<T extends Validation> extends ApiResponse {

	@Getter @Setter
	private T result;

	@Override
	public boolean isValid() {
		return super.isValid() && result != null && result.isValid();
	}

}
