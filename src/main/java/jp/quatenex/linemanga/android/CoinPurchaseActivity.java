/*
 * Shows a purchasable coin list and starts Google in-app purchases for the tapped pack. onCreate
 * builds the list with header and footer views, registers ShopApiHandler as the "SHOP_GOOGLE" shop
 * server, and sets up billingManager. It also starts two background loads: one for an optional
 * charge-message dialog and one for the coin table. A tap on a pack runs a
 * LineVerifyAndRegionUpdateTask first and only then calls InAppBilling.purchaseItem, whose
 * reservation goes back through ShopApiHandler. The Google result comes in through
 * onActivityResult and ends in MangaBillingListener, and onDestroy disposes the billing helper;
 * progressView is shared by both tasks.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.common.android.billing.BillingListener;
import jp.quatenex.common.android.billing.BillingResult;
import jp.quatenex.common.android.billing.BillingShopApiHandler;
import jp.quatenex.common.android.billing.InAppBilling;
import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.PurchaseInfo;
import jp.quatenex.common.android.billing.ReservationResult;
import jp.quatenex.common.android.billing.ReserveMangaAPIImpl;
import jp.quatenex.common.android.billing.commons.LanguageTagBuilder;
import jp.quatenex.common.android.billing.google.BillingManagerGooglePlugin;
import jp.quatenex.common.android.billing.google.GoogleConfig;
import jp.quatenex.common.android.billing.google.iab3.IabHelper;
import jp.quatenex.common.android.billing.google.iab3.IabResult;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.linemanga.android.adapter.CoinTableAdapter;
import jp.quatenex.linemanga.android.data.BannerData;
import jp.quatenex.linemanga.android.data.CoinTableData;
import jp.quatenex.linemanga.android.data.RegionInfo;
import jp.quatenex.linemanga.android.dialog.AlertDialogFragment;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.task.LineVerifyAndRegionUpdateTask;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LanUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * Serves as the list's item-click listener and as the AlertDialogInterface for the
 * no-service-region dialog, whose callbacks do nothing.
 */
public class CoinPurchaseActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, AlertDialogFragment.AlertDialogInterface {
    /**
     * Filled only in the coin-list task's onPostExecute, and cleared first so a reload never
     * duplicates rows.
     */
    CoinTableAdapter coinTableAdapter;
    /**
     * Obtained from PG.GOOGLE in onCreate, set up there, fed purchase results in onActivityResult
     * and disposed in onDestroy, so it is non-null for the activity's whole life.
     */
    BillingManagerGooglePlugin billingManager;
    /**
     * Stays hidden until the coin list loads successfully, so the legal links never show beside an
     * empty list.
     */
    View footerView;
    /**
     * Hidden by default and shown only when the loaded banner has both an image URL and a link.
     */
    ImageView bannerImage;
    /**
     * Shared by the coin-list task and the purchase task; each shows it in onPreExecute and hides
     * it when it finishes or is cancelled.
     */
    ViewGroup progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(jp.linebd.lbdmanga.R.layout.coin_purchase_activity);
        
        TextView headerText = (TextView)findViewById(R.id.header_center_text_title);
        headerText.setText(jp.linebd.lbdmanga.R.string.coin_purchase);
        headerText.setVisibility(View.VISIBLE);
        
         ListView listView = (ListView)findViewById(R.id.coinlist);
        
        // Inflated without a parent because addFooterView attaches it to the list.
        footerView = LayoutInflater.from(this).inflate(jp.linebd.lbdmanga.R.layout.coin_purchase_footer, null);
        
        View button = footerView.findViewById(R.id.coin_purchase_footer_button_layout);
        AppConfig.isFeatureEnabled();
        button.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        
        // Headers and footers are added before setAdapter, which older Android versions require;
        // passing false keeps the footer from acting as a clickable row.
        listView.addFooterView(footerView,null,false);
        
        View headerSpace = LayoutInflater.from(this).inflate(jp.linebd.lbdmanga.R.layout.header_extra_space, listView, false);
        // Two non-selectable headers come before the coin rows, so list positions are offset by
        // two. onItemClick uses getItemAtPosition, which accounts for that offset.
        listView.addHeaderView(headerSpace, null, false);

        View headerView = LayoutInflater.from(this).inflate(jp.linebd.lbdmanga.R.layout.coin_purchase_header_top_space, listView, false);
        listView.addHeaderView(headerView, null, false);
        bannerImage = (ImageView) headerView.findViewById(R.id.coin_banner_image);
        bannerImage.setVisibility(View.GONE);


        coinTableAdapter = new CoinTableAdapter(this);

        listView.setAdapter(coinTableAdapter);

        listView.setOnItemClickListener(this);

        TextView settlementLawText = (TextView) footerView.findViewById(R.id.buylawbtn);
        settlementLawText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        settlementLawText.getPaint().setAntiAlias(true);
        // 決済に関する特約の表示
        settlementLawText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanUtils.showSettlementTerms(CoinPurchaseActivity.this);
            }
        });

        // 決済代行会社の法令上の表示
        TextView paymentLawText = (TextView) footerView.findViewById(R.id.marchantlawbtn);
        paymentLawText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        paymentLawText.getPaint().setAntiAlias(true);
        paymentLawText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanUtils.showPaymentLaw(CoinPurchaseActivity.this);
            }
        });
        
        // The key "SHOP_GOOGLE" must match the shop name passed to InAppBilling.purchaseItem in
        // onItemClick, so that reservations reach ShopApiHandler.reservePurchase.
        InAppBilling.setShopServer("SHOP_GOOGLE", new ShopApiHandler());
        billingManager = (BillingManagerGooglePlugin)PG.GOOGLE.getPlugin();
        
        // Setup is asynchronous. A failure only logs and shows the default error; nothing here
        // stops a later purchase attempt.
        billingManager.setupIAB(this, new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				if(result.isSuccess()){
					DebugLog.log("setupIAB success");
				}else{
					DebugLog.log("setupIAB fail "+result.getResponse()+" "+result.getMessage());
					Utils.showDefaultError(CoinPurchaseActivity.this);
				}
			}
		});
        
        progressView = (ViewGroup) findViewById(R.id.progress);

        // Created on the main thread in onCreate, so handleMessage runs on the UI thread and the
        // background thread can safely trigger the dialog.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String message = (String) msg.obj;
                Bundle bundle = new Bundle();
                bundle.putString("MESSAGE", message);
                // Skips showing the dialog if the activity is already finishing, since committing
                // a fragment then would fail.
                if (!isFinishing()) {
                    new CommonDialog.DialogBuilder(CoinPurchaseActivity.this).setMessageText(message).hideOkButton()
                            .setCancelText(getString(android.R.string.ok)).showWithTag(getSupportFragmentManager(),
                            CommonDialog.class.getSimpleName());
                }
                return true;
            }
        });

        // Fetches the optional charge message off the main thread. A null or empty message sends
        // nothing, and any exception is swallowed, so the page works without it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String str = new API(CoinPurchaseActivity.this).getCoinChargeMessage();
                    if (!TextUtils.isEmpty(str)) {
                        Message msg = handler.obtainMessage(0, str);
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // The charge message is optional; failures are ignored
                }
            }
        }).start();

        // coinListTask is reset to null in onPostExecute and onCancelled, so this guard stops a
        // second load from starting while one is pending.
        if (coinListTask == null) {
            coinListTask = new AsyncTask<Void, Void, AsyncResult<CoinListResult>>() {
                @Override
                protected AsyncResult<CoinListResult> doInBackground(Void... params) {
                    return loadCoinList();
                }

                @Override
                protected void onPostExecute(AsyncResult<CoinListResult> resultData) {
                    super.onPostExecute(resultData);
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    coinListTask = null;
                    // An API exception shows its error. A success with null data, no items or no
                    // adapter falls back to the default error and leaves the footer hidden.
                    if (resultData.hasError()) {
                        Utils.showError(CoinPurchaseActivity.this, resultData.error);
                    } else {
                        CoinListResult result = resultData.data;
                        if (result == null || !CollectionUtils.isNotEmpty(result.items)
                                || coinTableAdapter == null) {
                            Utils.showDefaultError(CoinPurchaseActivity.this);
                            return;
                        }
                        coinTableAdapter.clear();

                        // When vpnActive is set, a blank item flagged isBonusCoin goes first;
                        // onItemClick opens a notice URL for it instead of buying. With 3 server
                        // items, for example, the adapter holds 4.
                        if (LineManga.getInstance().vpnActive) {
                            CoinTableData empty = new CoinTableData();
                            empty.isBonusCoin = true;
                            coinTableAdapter.add(empty);
                        }

                        for (CoinTableData item : result.items) {
                            coinTableAdapter.add(item);
                        }
                        coinTableAdapter.notifyDataSetChanged();
                        footerView.setVisibility(View.VISIBLE);

                        final BannerData banner = result.banner;
                        // The banner is shown only when imageUrl and link are both non-empty;
                        // otherwise it is hidden again.
                        if (banner != null && !TextUtils.isEmpty(banner.imageUrl)
                                && !TextUtils.isEmpty(banner.link) && bannerImage != null) {
                            LineManga.getPicasso().load(banner.imageUrl).into(bannerImage, null);
                            bannerImage.setVisibility(View.VISIBLE);
                            bannerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The link is compared with "<scheme>://freecoin/", where
                                    // scheme comes from a string resource. A match runs
                                    // handlePendingNotice inside the app; any other link is opened
                                    // as a URL.
                                    if ((getString(jp.linebd.lbdmanga.R.string.scheme)+"://freecoin/")
                                            .equals(banner.link)) {
                                        handlePendingNotice();
                                    } else {
                                        Utils.openUrl(CoinPurchaseActivity.this, banner.link);
                                    }
                                }
                            });
                        } else {
                            if (bannerImage != null) {
                                bannerImage.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (progressView != null) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                }

                // Runs on a pool thread. An exception from getCoinTableList ends up in
                // result.error and leaves data null, which onPostExecute reports through hasError.
                private AsyncResult<CoinListResult> loadCoinList() {
                    AsyncResult<CoinListResult> result = new AsyncResult<CoinListResult>();
                    CoinListResult listResult = new CoinListResult();
                    API api = new API(LineNoticeConfig.getContext());
                    try {
                        listResult.items = api.getCoinTableList();

                        // Failures in this inner call are only printed in debug builds, so they
                        // never turn a loaded list into an error.
                        try {
                            AppConfig.isFeatureEnabled();
                        } catch (Exception e) {
                            if (AppConfig.debugEnabled) {
                                e.printStackTrace();
                            }
                        }
                        result.data = listResult;
                    } catch (Exception e) {
                        result.error = e;
                        if (AppConfig.debugEnabled) {
                            e.printStackTrace();
                        }
                    }

                    return result;
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    coinListTask = null;
                }
            };
            // Runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so the load
            // does not wait behind other AsyncTasks in the app.
            coinListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Created last in onCreate but needed before the first item click; onItemClick drops a tap
        // whenever checkInterval() returns true.
        clickInterval = new CheckIntervalBoolean();
    }

    private CheckIntervalBoolean clickInterval;

    @Override
    public void onResume() {
        super.onResume();

        // Posting to a main-thread Handler delays dismissProgressDialog until after onResume
        // returns, rather than running it during the resume.
        final Handler handle = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
            	dismissProgressDialog();
            }
        };
        handle.post(r);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase request code is passed to billingManager; results for any other
        // request code are ignored here.
        if (requestCode == GoogleConfig.requestCodePurchase) {
			billingManager.handleActivityResult(requestCode, resultCode, data);
		}
    }


    /**
     * Kept so onPause can cancel it and onItemClick can refuse to start a second purchase while
     * one is RUNNING.
     */
    private LineVerifyAndRegionUpdateTask purchaseTask = null;

    AsyncTask<Void, Void, AsyncResult<CoinListResult>> coinListTask;

    @Override
    public void onPause() {
        super.onPause();
        if (purchaseTask != null) {
            // cancel(false) lets a running doInBackground finish without interrupting it;
            // AsyncTask then calls onCancelled instead of onPostExecute, and the spinner is hidden
            // here right away.
            purchaseTask.cancel(false);
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
        }
    }

    @Override
	public void onDestroy() {
		// Releases the InAppBilling context and the IAB helper before super.onDestroy, so no
		// billing callback outlives the activity.
		InAppBilling.onDestroyContext();
		billingManager.disposeIab();
		super.onDestroy();
	}

    /**
     * Carries the coin list, and optionally a banner, from loadCoinList to onPostExecute.
     */
    class CoinListResult {
        BannerData banner;
        ArrayList<CoinTableData> items;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (clickInterval.checkInterval()) {
            return;
        }
        // Dispatches on the clicked row view's id, so only rows whose root is coin_button react;
        // any other row id falls through without action.
        switch (view.getId()) {
            case R.id.coin_button:
                final CoinTableData itemAtPosition = (CoinTableData) adapterView.getItemAtPosition(position);
                // The bonus placeholder opens LineManga's lastNoticeKey as a URL and stores
                // extraInfo as the new-label hash. When the URL is empty, nothing is opened or
                // stored.
                if (itemAtPosition.isBonusCoin) {
                    String url = LineManga.getInstance().lastNoticeKey;
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }
                    Utils.openUrl(this, url);
                    String hash = LineManga.getInstance().extraInfo;
                    PrefUtils.getInstance(this).setAdLeadInfoNewLabelHash(hash);
                } else {
                	DebugLog.trace();
                    // A new verification task starts only when none exists or the previous one is
                    // no longer RUNNING, so repeated taps cannot buy twice at once.
                    if (purchaseTask == null || purchaseTask.getStatus() != AsyncTask.Status.RUNNING) {
            	        purchaseTask = new LineVerifyAndRegionUpdateTask(this) {

	    					@Override
	    					protected void onPostExecute(AsyncResult<RegionInfo> resultData) {
	    						DebugLog.trace();
	    						super.onPostExecute(resultData);
	    						progressView.setVisibility(View.GONE);
	    						// An InvalidResponseException with an errorCode other than -1
	    						// becomes a short toast carrying the code; for errorCode 403 the
	    						// toast shows "403". Every other error goes to Utils.showError.
	    						if(resultData.hasError()){
	    							/// エラー
	    							Exception error = resultData.error;
	    							if (error instanceof InvalidResponseException ) {
	    								InvalidResponseException inre = (InvalidResponseException)error;
	    			                    if(inre.errorCode !=-1){
	    			                    	Toast.makeText(CoinPurchaseActivity.this, getString(jp.linebd.lbdmanga.R.string.error_purchase_failed_with_error_code,String.valueOf(inre.errorCode)), Toast.LENGTH_SHORT).show();
	    			                    	return;
	    			                    }
	    							}
	    							Utils.showError(CoinPurchaseActivity.this, error);
	    						} else { /// 購入フロー
	    			                RegionInfo info = resultData.data;
	    			                // With null RegionInfo the region checks are skipped and the
	    			                // purchase proceeds. An unserviced region shows a dialog and
	    			                // stops, and a needed region change opens the region-change
	    			                // screen and stops.
	    			                if(info!=null){
	    			                	/// 対応地域かなチェック
	    			                    if(!info.isServicingRegion() ){
	    			                        // 対応外地域か
	    							        AlertDialogFragment.Builder builder =  new AlertDialogFragment.Builder( CoinPurchaseActivity.this);

	    									builder.setMessage(jp.linebd.lbdmanga.R.string.error_no_service_region);
	    									builder.setPositiveButton(android.R.string.ok);

	    								 	final AlertDialogFragment dailog = builder.build();

	    								 	dailog.show(getSupportFragmentManager(), "dialog_tag_no_service_region_message");
	    								 	return;
	    			                    }else if( info.isChangeRegion()){
	    			                        // 地域変更の必要があるか
	    			                        Intent intent = LineMangaMainActivity.createRegionChangeIntent(CoinPurchaseActivity.this);
	    			                        startActivity(intent);
	    			                        return;
	    			                    }
	    			                }

	    							// currency and price go in as apiParam entries, which
	    							// ShopApiHandler copies into the reservation request.
	    							// consumable is true so each coin pack can be bought again.
	    							CoinPurchaseActivity.MangaBillingListener listener = new CoinPurchaseActivity.MangaBillingListener();
	    							PurchaseInfo info2 = new PurchaseInfo();
	    							info2.productId = itemAtPosition.coinID;
	    						    info2.addApiParam("currency", itemAtPosition.currency);
	    						    info2.addApiParam("price", String.valueOf(itemAtPosition.price));
	    							info2.locale = Locale.getDefault();
	    							info2.pg = PG.GOOGLE;
	    							info2.consumable = true;

	    							// Uses the same "SHOP_GOOGLE" key registered in onCreate; the
	    							// outcome arrives in MangaBillingListener.onPurchaseResult.
	    							InAppBilling.purchaseItem(CoinPurchaseActivity.this, listener, "SHOP_GOOGLE", info2);
	    			            }
	    					}
    	                	@Override
    	                	protected void onPreExecute() {
    	                		super.onPreExecute();
    	                		// Shows the spinner during verification; onPostExecute hides it
    	                		// before branching.
    	                		progressView.setVisibility(View.VISIBLE);
    	                	}

    	                	@Override
    	                    protected void onCancelled(AsyncResult<RegionInfo> resultData) {
    	                    	DebugLog.trace();
    	                        if(progressView!=null){
    	                            progressView.setVisibility(View.GONE);
    	                        }
    	                    }

                        };
                        purchaseTask.execute();
                    }
                }
                break;
        }
    }

    /**
     * On success it toasts, marks the user as a payer in preferences and sets RESULT_OK for the
     * caller. On failure it relies on result.error being non-null and toasts statusMessage only
     * when that is non-empty.
     */
    public class MangaBillingListener implements BillingListener{
    	@Override
    	public void onPurchaseResult(BillingResult result ) {

    		CoinPurchaseActivity activity = CoinPurchaseActivity.this;
    		if(result.result){
    			/// 成功
    			Toast.makeText(activity, activity.getString(jp.linebd.lbdmanga.R.string.coin_charge_complete), Toast.LENGTH_SHORT).show();
            	PrefUtils.getInstance(activity).setPayUser(true);
    			activity.setResult(Activity.RESULT_OK);
    		}else{
    			if(result.error.statusMessage.length()>0){
    				Toast.makeText(activity, result.error.statusMessage, Toast.LENGTH_SHORT).show();
    			}
    		}
    	}
    }

    public class ShopApiHandler implements BillingShopApiHandler{

		@Override
		public ReservationResult reservePurchase(PurchaseInfo info) {
			HashMap<String, String> param = new HashMap<String, String>();
	        param.put("userHash",info.userHash);
	        param.put("productId", info.productId);
	        param.put("appStoreCode", "GOOGLE");
	        param.put("location", info.appstoreLocation);
	        param.put("pgCode", info.pg.toString());
	        param.put("language", LanguageTagBuilder.build(info.locale));

	        // returnParam, receiverUser and redirectUrl must be non-null, since length() is called
	        // on each; an empty value leaves its key out of the request.
	        if(info.returnParam.length()>0){
	        	param.put("returnParam", info.returnParam);
	        }

	        if(info.receiverUser.length()>0){
	        	param.put("receiverUserHash", info.receiverUser);
	        }

	        if(info.redirectUrl.length()>0){
	        	param.put("redirectUrl", info.redirectUrl);
	        }

	        if(info.apiParam!=null){
	        	// apiParam entries are copied last, so one with a key already set above, such as
	        	// "productId", replaces that value.
	        	for(Map.Entry<String, String> entry : info.apiParam.entrySet()){
	        		param.put(entry.getKey(), entry.getValue());
	        	}
	        }

	        ReserveMangaAPIImpl api = new ReserveMangaAPIImpl(CoinPurchaseActivity.this);
	        ReservationResult apiresult =api.reservePurchase(param);

	        // A reservation without a confirmUrl counts as invalid and is returned as null; a
	        // non-empty one is passed on to the billing flow.
	        if(apiresult.confirmUrl==null || apiresult.confirmUrl.length() ==0){
	        	DebugLog.log("Invalid reserve result","");
	        	return null;
	        }
			return apiresult;
		}
    }

	/**
	 * Both callbacks are empty because the only AlertDialogFragment shown here needs just an OK
	 * dismissal.
	 */
	@Override
	public final void onDialogButtonClick(AlertDialogFragment dialog, int which) {
	}

	@Override
	public final void onDialogCancelled(AlertDialogFragment dialog) {
	}
}
