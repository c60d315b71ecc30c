/*
 * Renders each present as a row with a title, an optional subtitle, a deadline line and an action
 * button. The button's label, colors and click handler follow the present's incentive and winner
 * state. getCount, getItem and getView all read items through getPresent, so they agree on the
 * same source. Button clicks are forwarded to the caller-set listener as either a receive or an
 * entry, and enteredIds lets the caller mark entries already submitted.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.data.Present;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class PresentAdapter extends BaseArrayAdapter {

	private Resources resources;
    private boolean compactMode;
	/**
	 * Holds incentive ids the caller has recorded as entered. An entry button whose incentive id
	 * is in this list shows the entered label.
	 */
	public List<Integer> enteredIds = new ArrayList<Integer>();
	private List<Present> presents;
	/**
	 * May stay null, in which case button clicks do nothing.
	 */
	public PresentActionListener listener;

	public static interface PresentActionListener {
		public void onReceiveClick(Present present);

		public void onEntryClick(Present present);
	}

	public PresentAdapter(Context context) {
		super(context, 0, new ArrayList<Present>());
		resources = context.getResources();
        compactMode = Utils.isTablet(context);
	}

    private Present getPresent(int position) {
        return (Present) (presents == null ? super.getItem(position) : presents.get(position));
    }

    @Override
    public Object getItem(int position) {
        return getPresent(position);
    }

    @Override
    public int getCount() {
        return presents == null ? super.getCount() : presents.size();
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h;
        View view;
		// Only a null convertView leads to inflation, so a recycled view is expected to carry a
		// Holder tag.
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.present_list_item, parent, false);
			h = new Holder(view);
			view.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
            view = convertView;
		}

		final Present present = getPresent(position);

		// A missing present returns the row without rebinding any of its views.
		if (present == null) {
			return view;
		}

		final Present.MissionEvent event = present.getMissionEvent();
		final Present.MissionEventIncentive incentive = present.getMissionEventIncentive();
		final Present.MissionEventIncentiveWinner winner = present.getMissionEventIncentiveWinner();

		// A receivedOn value of 0 means the winner has not received the present yet.
		boolean received = winner != null && winner.getReceivedOn() != 0;

		final String subTitle = incentive == null ? null : incentive.getLabel();

        // The subtitle is hidden on every bind so a recycled row drops the previous item's
        // subtitle; only the non-compact path shows it again.
        h.subTitle.setVisibility(View.GONE);

		// タイトル
		if (event != null) {
            // compactMode is true on tablets. There the subtitle is joined onto a single-line
            // title, so title "A" with subtitle "B" becomes "A", then the space_for_spannable
            // string, then "B", ellipsized in the middle.
            if(!compactMode) {
                h.title.setText(event.getTitle());
                h.title.setEllipsize(TextUtils.TruncateAt.END);
                if (subTitle != null) {
                    h.subTitle.setVisibility(View.VISIBLE);
                    h.subTitle.setText(subTitle);
                }
            } else {
                h.title.setSingleLine(true);
                h.title.setMaxLines(1);
                String title = event.getTitle();
                if(subTitle != null) {
                    title += getContext().getString(R.string.space_for_spannable) + subTitle;
                }
                h.title.setText(title);
                h.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            }
		}

		// サブテキスト（受取期限やエントリー期限）
		h.sub1.setVisibility(View.GONE);

		// ボタン
		h.button.setVisibility(View.VISIBLE);
		if (incentive != null) {
			// type 1 is a direct receive, anything else is an entry
			final boolean entry = incentive.getType().intValue() != 1;
			// The expiry is multiplied by 1000L to turn seconds into milliseconds in long
			// arithmetic. For example, 1,700,000,000 seconds becomes 1,700,000,000,000 ms, which
			// is far beyond the int range.
			final String expireDate = winner != null
					? DateFormatUtils.formatYmd(getContext(), new Date(winner.getReceivingExpireOn() * 1000L))
					: null;
			final boolean expired = winner != null && winner.isReceivingExpired();

			boolean enabled = true;
			String text;

			if (entry) { // エントリ
				// An entry without an apply-form URI hides its button and shows the notice-later
				// text instead. Setting enabled to false then only picks the muted colors for the
				// hidden button.
				if (TextUtils.isEmpty(incentive.getApplyFormUri())) {
					h.button.setVisibility(View.GONE);
					h.sub1.setVisibility(View.VISIBLE);
					h.sub1.setText(R.string.present_notice_later);
					enabled = false;
				} else {
					// The entered label is chosen if the winner has already received the present
					// or the caller recorded this incentive id; otherwise the receive label is
					// shown.
					text = getContext().getString(
							received || enteredIds.contains(incentive.getId())
									? R.string.present_btn_entered
									: R.string.present_btn_receive);
                    h.button.setText(text);
					// An expired entry keeps its label but loses its handler. The handler is
					// cleared explicitly because a recycled button may still hold the previous
					// row's listener.
					if (expired) {
                        h.button.setOnClickListener(null);
						enabled = false;
					} else {
                        h.button.setOnClickListener(new View.OnClickListener() {
							@Override
                            public void onClick(View v) {
								if (listener != null) {
									listener.onEntryClick(present);
								}
							}
						});
					}
					if (!TextUtils.isEmpty(expireDate)) {
						h.sub1.setVisibility(View.VISIBLE);
						h.sub1.setText(getContext().getString( R.string.present_attend_limit, expireDate));
					}
				}
			} else { // 受取
				// A received present is checked before an expired one, so a present that is both
				// shows the received label.
				if (received) {
                    h.button.setOnClickListener(null);
					text = getContext().getString(R.string.present_btn_received);
					enabled = false;
				} else if (expired) {
                    h.button.setOnClickListener(null);
					text = getContext().getString(R.string.expired);
					enabled = false;
				} else {
                    h.button.setOnClickListener(new View.OnClickListener() {
						@Override
                        public void onClick(View v) {
							if (listener != null) {
								listener.onReceiveClick(present);
							}
						}
					});
					text = getContext().getString(R.string.present_btn_receive);
				}
                h.button.setText(text);
				if (!TextUtils.isEmpty(expireDate)) {
					h.sub1.setVisibility(View.VISIBLE);
                    h.sub1.setText(getContext().getString( R.string.present_receive_limit, expireDate));
				}
			}

			// enabled only changes colors; whether the button responds depends on the click
			// listener set above.
			if (enabled) {
				h.button.setBackgroundColor(resources.getColor(R.color.yellow_btn_bg));
				h.button.setTextColor(resources.getColor(R.color.real_black));
			} else {
				h.button.setBackgroundColor(resources.getColor(R.color.trans));
				h.button.setTextColor(resources.getColor(R.color.warm_grey_four));
			}
		} else {
			// Without an incentive the button is hidden, and the deadline line stays hidden as
			// well.
			h.button.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Looks up the row's views once so that rebinding a recycled row skips findViewById.
	 */
	static class Holder {
		final TextView title;
		final TextView subTitle;
		final TextView sub1;
		final Button button;

		Holder(View layout) {
			title = (TextView) layout.findViewById(jp.quatenex.linemanga.android.R.id.title);
			subTitle = (TextView) layout.findViewById(jp.quatenex.linemanga.android.R.id.sub_title);
			sub1 = (TextView) layout.findViewById(jp.quatenex.linemanga.android.R.id.sub_1);
			button = (Button) layout.findViewById(jp.quatenex.linemanga.android.R.id.present_btn);
		}
	}
}
