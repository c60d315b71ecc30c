/*
 * Applies the bootstrap response to app state. Success and failure both clear the activity's
 * bootstrapRequested flag. On success, unless the activity is finishing, config domains go into
 * PrefUtils, and member, reward and mission-event values go into the LineManga singleton.
 */
package jp.quatenex.linemanga.android;

import jp.quatenex.linemanga.android.api.BootstrapApi;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

class BootstrapCallback extends ApiCallback {

	final LineMangaMainActivity activity;


	BootstrapCallback(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void success(ApiResponse response) {
		BootstrapApi.BootstrapResponse bootstrap = (BootstrapApi.BootstrapResponse) response;
		super.success(bootstrap);
		// The flag is cleared before the finishing check, so it is reset even when the rest of the
		// response is discarded.
		activity.bootstrapRequested = false;
		if (!activity.isFinishing()) {
			BootstrapApi.BootstrapResponse.Result.Config config = bootstrap.getResult().getConfig();
			PrefUtils prefUtils = PrefUtils.getInstance(activity);
			if (config != null) {
				prefUtils.setWhiteList(config.getIabWhiteListDomain());
				prefUtils.setLinemangaDomain(config.getInternalDomain());

				if (config.getLap() != null) {
					LineManga lineManga = LineManga.getInstance();
					if (config.getLap().isEnable()) {
						Utils.isTablet(activity);
					}
					// loggedIn mirrors the lap enable flag. It is left as it was when the config
					// carries no lap section.
					lineManga.loggedIn = config.getLap().isEnable();
				}
			}

			if (bootstrap.getResult().getMember() != null) {
				// A stored gender of -1 means none has been saved yet. In that case the server's
				// gender is used for lastTabIndex and also stored. Otherwise the saved gender
				// takes precedence over the server's value.
				if (PrefUtils.getInstance(activity).getGender() == -1) {
					LineManga.getInstance().lastTabIndex = bootstrap.getResult().getMember().getGender();
					PrefUtils.getInstance(activity).setGender(bootstrap.getResult().getMember().getGender());
				} else {
					LineManga.getInstance().lastTabIndex = PrefUtils.getInstance(activity).getGender();
				}
	
				LineManga.getInstance().memberId = bootstrap.getResult().getMember().getId();
			}

			if (bootstrap.getResult().getReward() != null) {
			    LineManga.getInstance().lastNoticeKey = bootstrap.getResult().getReward().getOfferWallUrl();
				LineManga.getInstance().lastNotice = bootstrap.getResult().getReward().getIabBaseUrl();
			}

			// A null missionEvent2 keeps whatever mission event the singleton already holds.
			if (bootstrap.getResult().getMissionEvent2() != null) {
				LineManga.getInstance().missionEvent = bootstrap.getResult().getMissionEvent2();
			}
		}
	}
	

	@Override
	public void failure(ApiResponse response) {
		super.failure(response);
		activity.bootstrapRequested = false;
	}

}
