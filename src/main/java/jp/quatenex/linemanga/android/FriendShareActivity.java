/*
 * Lets the user pick a friend or a group and share the Item passed in the intent with them.
 * onCreate builds two tabs, Friend and Group, each a LineFriendListFragment told its type through
 * the "line_share_tab_type" argument, and recolors the tab headers when the selection changes.
 * When a fragment reports a choice through onFriendSelected, a LineFriendShareTask sends the share
 * while a non-cancelable progress dialog shows. Its result then becomes an error message, a
 * failure toast or the success dialog. A missing or invalid item builds no tabs and instead shows
 * the default error and closes the screen one second later.
 */
package jp.quatenex.linemanga.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import jp.quatenex.linemanga.android.data.BaseLineFriendData;
import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.ShareResult;
import jp.quatenex.linemanga.android.fragment.LineFriendListFragment;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.task.LineFriendShareTask;
import jp.quatenex.linemanga.android.utils.Utils;

public class FriendShareActivity extends ShareBaseActivity implements LineFriendListFragment.LineFriendListListener {

	/**
	 * Set only from the "ITEM" extra; the tabs that can call onFriendSelected are built only when
	 * it is non-null and valid.
	 */
	Item item = null;
	private FragmentTabHost tabHost;
	/**
	 * Holds the latest share so onFriendSelected can refuse a second one while it runs and
	 * onDestroy can cancel it.
	 */
	private LineFriendShareTask shareTask = null;

    public static Intent createIntent(Context context, Item mItem) {
        Intent intent = new Intent(context, FriendShareActivity.class);
        intent.putExtra("ITEM", mItem);
        return intent;
    }

	ProgressDialog progressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(jp.linebd.lbdmanga.R.layout.friend);
        TextView title = (TextView) findViewById(R.id.header_center_text_title);
        title.setText(jp.linebd.lbdmanga.R.string.choose_line_friend);
        title.setVisibility(View.VISIBLE);
       	// The header under bar may be absent from this layout, hence the null check.
       	View headerBar = findViewById(R.id.header_under_bar);
		if(headerBar != null) {
			headerBar.setVisibility(View.GONE);
		}
        final View cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });

        // intentからITEMを作成
        item = (Item) getIntent().getSerializableExtra("ITEM");
        if (item != null && item.isValid()) {
        	tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        	// setup must come before any addTab call; tab content is placed in the R.id.content
        	// container.
        	tabHost.setup(this, getSupportFragmentManager(), R.id.content);      	
        	LayoutInflater inflater = LayoutInflater.from(this);
        	View friendTab = inflater.inflate(jp.linebd.lbdmanga.R.layout.common_header_tab, null, false);
        	final View friendUnderBar = friendTab.findViewById(R.id.under_bar);
        	// The Friend tab starts selected, so its under bar and selected color are set here,
        	// while the Group tab below starts in the opposite state.
        	friendUnderBar.setVisibility(View.VISIBLE);
        	final TextView friendText = (TextView) friendTab.findViewById(R.id.text);
        	friendText.setTextColor(getResources().getColor(jp.linebd.lbdmanga.R.color.header_tab_selected));
        	friendText.setTypeface(Typeface.DEFAULT);
        	friendText.setText(jp.linebd.lbdmanga.R.string.friend);
        	// The tab id is the enum name, which onTabChanged compares against to know which
        	// header to highlight.
        	TabHost.TabSpec tabSpec = tabHost.newTabSpec(BaseLineFriendData.LineFriendType.Friend.name()).setIndicator(friendTab);
        	Bundle friendArgs = new Bundle();
        	friendArgs.putSerializable("line_share_tab_type", BaseLineFriendData.LineFriendType.Friend);
        	tabHost.addTab(tabSpec, LineFriendListFragment.class, friendArgs);
        	
        	View groupTab = inflater.inflate(jp.linebd.lbdmanga.R.layout.common_header_tab, null, false);
        	final View groupUnderBar = groupTab.findViewById(R.id.under_bar);
        	groupUnderBar.setVisibility(View.GONE);
			final TextView groupText = (TextView) groupTab.findViewById(R.id.text);
			groupText.setTextColor(getResources().getColor(jp.linebd.lbdmanga.R.color.header_tab_unselected));
        	TextView groupTextView = (TextView) groupTab.findViewById(R.id.text);
        	groupTextView.setTypeface(Typeface.DEFAULT);
        	groupTextView.setText(jp.linebd.lbdmanga.R.string.group);
        	TabHost.TabSpec group_tabSpec = tabHost.newTabSpec(BaseLineFriendData.LineFriendType.Group.name()).setIndicator(groupTab);
        	Bundle groupArgs = new Bundle();
        	groupArgs.putSerializable("line_share_tab_type", BaseLineFriendData.LineFriendType.Group);
        	tabHost.addTab(group_tabSpec, LineFriendListFragment.class, groupArgs);
		
			// Built once here, then shown and dismissed by each share task's callbacks.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(jp.linebd.lbdmanga.R.string.sending));
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMax(1);
			progressDialog.setCancelable(false); // 戻るボタンでキャンセルできなくする

        	tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				public void onTabChanged(String tabId) {
					// A tab id other than Friend or Group leaves both headers unchanged.
					if (BaseLineFriendData.LineFriendType.Friend.name().equals(tabId)) {
						friendUnderBar.setVisibility(View.VISIBLE);
						groupUnderBar.setVisibility(View.GONE);
						friendText.setTextColor(getResources().getColor(jp.linebd.lbdmanga.R.color.header_tab_selected));
						groupText.setTextColor(getResources().getColor(jp.linebd.lbdmanga.R.color.header_tab_unselected));
					} else if (BaseLineFriendData.LineFriendType.Group.name().equals(tabId)) {
						friendUnderBar.setVisibility(View.GONE);
						groupUnderBar.setVisibility(View.VISIBLE);
						friendText.setTextColor(getResources().getColor(jp.linebd.lbdmanga.R.color.header_tab_unselected));
						groupText.setTextColor(getResources().getColor(jp.linebd.lbdmanga.R.color.header_tab_selected));
					}
				}
			});
        } else {
            // The Handler is bound to the main thread here, so the error and finish run there one
            // second after onCreate.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                	Utils.showDefaultError(FriendShareActivity.this);
                	finish();
                }
            }, 1000L);
        }

	}

	@Override 
	public void onResume(){
		super.onResume();       
		// Tabs accept taps only while the activity is resumed; onPause turns them off again.
		if(tabHost != null && tabHost.getTabWidget() != null) {
			tabHost.getTabWidget().setEnabled(true);
		}

	}

	@Override
	public void onPause(){
		super.onPause();        
		if(tabHost != null && tabHost.getTabWidget() != null) {
			tabHost.getTabWidget().setEnabled(false);
		}
	}

    @Override
    public void onDestroy() {
        // cancel(false) lets a share already sent finish; only its result no longer reaches
        // this activity.
        if (shareTask != null) {
            shareTask.cancel(false);
        }
        // Closes a dialog still showing from a share that has not finished.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the close animation on every finish, including the cancel button and the
        // invalid-item path.
        overridePendingTransition(jp.linebd.lbdmanga.R.anim.close_enter, jp.linebd.lbdmanga.R.anim.close_exit);
    }

    final void showPostError() {
        Toast.makeText(FriendShareActivity.this, getString(jp.linebd.lbdmanga.R.string.error_post_to_line_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onFriendSelected(BaseLineFriendData friend) {
        if (friend != null) {
            // A tap while a share is RUNNING is ignored; a task in any other status is replaced by
            // a new one.
            if (shareTask == null || shareTask.getStatus() != AsyncTask.Status.RUNNING) {
                shareTask = new LineFriendShareTask(FriendShareActivity.this, item, friend) {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog.show();
                    }

                    @Override
                    protected void onPostExecute(AsyncResult result) {
                        super.onPostExecute(result);
                        progressDialog.dismiss();
                        // An error result is shown as given; a missing or unsuccessful ShareResult
                        // instead counts as a failed post.
                        if (result.hasError()) {
                            Utils.showError(FriendShareActivity.this, result.error);
                        } else
                        {
                            ShareResult shareResult = (ShareResult)result.data;
                            if (shareResult != null && shareResult.isShareSuccess()) {
                                String caption;
                                // The result's own message takes the place of the stock
                                // send-complete text when present.
                                if (shareResult.hasMessage()) {
                                    caption = shareResult.getMessage();
                                } else {
                                    caption = FriendShareActivity.this.getString(jp.linebd.lbdmanga.R.string.send_complete);
                                }
                                if (shareResult.isEnableReadingAhead()) {
                                    // 先読みが有効な場合、フラグを立てておく
                                    FriendShareActivity.this.setResult(1);
                                }

                                // The success dialog also gets the shared item and the result's
                                // free-coin flag.
                                FriendShareActivity.this.showShareSuccessDialog(caption, FriendShareActivity.this.item, shareResult.showFreeCoin());
                            } else {
                                FriendShareActivity.this.showPostError();
                            }
                        }
                    }
                };
                shareTask.execute();
            }
        } else {
            // A null friend gets the same failure toast as a failed share, and no task starts.
            FriendShareActivity.this.showPostError();
        }
    }

}
