/*
 * Groups the three parts of an event mission present: the event, the incentive offered, and the
 * user's receipt state. Gson reads each part from its own key into a final field. Every type here
 * is final and unchangeable once built, and each has value-based equals and hashCode that accept
 * null fields. Present compares and hashes by delegating to the three nested types. Instances can
 * also be built directly through the all-argument constructors.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * イベントミッションのプレゼント情報
 */
public final class Present implements Serializable {
	
	/**
	 * Pinned explicitly, so deserialization checks this value instead of one computed from the
	 * class members. The nested types declare none, so they use the computed default.
	 */
	private static final long serialVersionUID = -9053329883896023005L;

	/**
	 * プレゼントミッションを実施しているイベント
	 */
	@SerializedName(value = "mission_event2")
	private final MissionEvent missionEvent;
	
	/**
	 * イベントプレゼントミッション
	 */
	@SerializedName(value = "mission_event2_mission")
	private final MissionEventIncentive missionEventIncentive;
	
	/**
	 * プレゼント受取状態
	 */
	@SerializedName(value = "mission_event2_incentive_winner")
	private final MissionEventIncentiveWinner missionEventIncentiveWinner;
	
	/**
	 * プレゼント関するイベント情報<br>
	 * e.g.: 応募イベント
	 * 
	 * @see jp.quatenex.linemanga.android.data.Present.MissionEventIncentive
	 */
	public final static class MissionEvent implements Serializable {
		
		/**
		 * Neither field carries a serialized-name annotation, so Gson matches the keys id and
		 * title by field name. Either can be null.
		 */
		private final Integer id;
		private final String title;
		
		public MissionEvent(Integer id, String title) {
			this.id = id;
			this.title = title;
		}
		
		@Override
		public String toString() {
			return "Present.MissionEvent(id=" + getId() + ", title=" + getTitle() + ")";
		}
		
		@Override
		public boolean equals(Object o) {
			// Two events are equal when both id and title match, with two nulls counting as a
			// match. Because the class is final, the instanceof check keeps equality symmetric.
			if (o == this) {
				return true;
			}
			if (!(o instanceof MissionEvent)) {
				return false;
			}
			MissionEvent other = (MissionEvent) o;
			Integer this$id = getId();
			Integer id = other.getId();
			if (this$id == null ? id != null : !this$id.equals(id)) {
				return false;
			}
			String this$title = getTitle();
			String title = other.getTitle();
			if (this$title == null ? title != null : !this$title.equals(title)) {
				return false;
			}
			return true;
		}
		
		@Override
		public int hashCode() {
			// Folds each field into the result with prime 59, using 0 for null. For id 3 and a
			// null title this gives (1*59+3)*59+0 = 3658.
			int prime = 59;
			int result = 1;
			Integer $id = getId();
			result = result * prime + ($id == null ? 0 : $id.hashCode());
			String $title = getTitle();
			result = result * prime + ($title == null ? 0 : $title.hashCode());
			return result;
		}
		
		public final Integer getId() {
			return id;
		}
		
		public final String getTitle() {
			return title;
		}
		
	}
	
	/**
	 * イベントプレゼントミッション
	 * 
	 * @see jp.quatenex.linemanga.android.data.Present.MissionEvent
	 */
	public final static class MissionEventIncentive implements Serializable {
		
		/**
		 * コイン
		 */
		public static final int TYPE_COIN = 1;
		
		/**
		 * 景品
		 */
		public static final int TYPE_GOODS = 2;
		
		
		/**
		 * Every reference field here is boxed or a String, so a key absent from the JSON leaves
		 * null. equals and hashCode treat null as a value of its own.
		 */
		private final Integer id;
		
		/**
		 * プレゼントタイプ<br>
		 * e.g.: コイン or 景品
		 * 
		 * @see jp.quatenex.linemanga.android.data.Present.MissionEventIncentive#TYPE_COIN
		 * @see jp.quatenex.linemanga.android.data.Present.MissionEventIncentive#TYPE_GOODS
		 */
		@SerializedName(value = "incentive_type")
		private final Integer type;
		
		/**
		 * コインの数量
		 */
		@SerializedName(value = "coin_amount")
		private final Integer coinAmount;
		
		/**
		 * プレゼント名
		 */
		@SerializedName(value = "prize_name")
		private final String prizeName;
		
		/**
		 * Kept as the raw string from apply_form_uri; this class does not parse or check it.
		 */
		@SerializedName(value = "apply_form_uri")
		private final String applyFormUri;
		
		/**
		 * プレゼント説明
		 */
		private final String description;
		
		/**
		 * No annotation, so Gson matches the key label by field name, as it does for description.
		 */
		private final String label;
		
		@SerializedName(value = "sub_text")
		private final String subText;
		
		/**
		 * Arguments follow field declaration order; no argument is checked, so any of them may be
		 * null.
		 */
		public MissionEventIncentive(Integer id, Integer type,
				Integer coinAmount, String prizeName, String applyFormUri,
				String description, String label, String subText) {
			this.id = id;
			this.type = type;
			this.coinAmount = coinAmount;
			this.prizeName = prizeName;
			this.applyFormUri = applyFormUri;
			this.description = description;
			this.label = label;
			this.subText = subText;
		}
		
		@Override
		public String toString() {
			return "Present.MissionEventIncentive("
					+ "id=" + getId()
					+ ", type=" + getType()
					+ ", coinAmount=" + getCoinAmount()
					+ ", prizeName=" + getPrizeName()
					+ ", applyFormUri=" + getApplyFormUri()
					+ ", description=" + getDescription()
					+ ", label=" + getLabel()
					+ ", subText=" + getSubText() + ")";
		}
		
		@Override
		public boolean equals(Object o) {
			// Compares all eight fields in declaration order and returns false at the first
			// mismatch. A pair of nulls counts as equal.
			if (o == this) {
				return true;
			}
			if (!(o instanceof MissionEventIncentive)) {
				return false;
			}
			MissionEventIncentive other = (MissionEventIncentive) o;
			Integer this$id = getId();
			Integer id = other.getId();
			if (this$id == null ? id != null : !this$id.equals(id)) {
				return false;
			}
			Integer this$type = getType();
			Integer type = other.getType();
			if (this$type == null ? type != null : !this$type.equals(type)) {
				return false;
			}
			Integer this$coinAmount = getCoinAmount();
			Integer coinAmount = other.getCoinAmount();
			if (this$coinAmount == null ? coinAmount != null : !this$coinAmount.equals(coinAmount)) {
				return false;
			}
			String this$prizeName = getPrizeName();
			String prizeName = other.getPrizeName();
			if (this$prizeName == null ? prizeName != null : !this$prizeName.equals(prizeName)) {
				return false;
			}
			String this$applyFormUri = getApplyFormUri();
			String applyFormUri = other.getApplyFormUri();
			if (this$applyFormUri == null ? applyFormUri != null : !this$applyFormUri.equals(applyFormUri)) {
				return false;
			}
			String this$description = getDescription();
			String description = other.getDescription();
			if (this$description == null ? description != null : !this$description.equals(description)) {
				return false;
			}
			String this$label = getLabel();
			String label = other.getLabel();
			if (this$label == null ? label != null : !this$label.equals(label)) {
				return false;
			}
			String this$subText = getSubText();
			String subText = other.getSubText();
			if (this$subText == null ? subText != null : !this$subText.equals(subText)) {
				return false;
			}
			return true;
		}
		
		@Override
		public int hashCode() {
			// Uses the same prime-59 scheme as MissionEvent over all eight fields. The
			// multiplication can wrap past the int range, but equal objects still get equal
			// hashes.
			int prime = 59;
			int result = 1;
			Integer $id = getId();
			result = result * prime + ($id == null ? 0 : $id.hashCode());
			Integer $type = getType();
			result = result * prime + ($type == null ? 0 : $type.hashCode());
			Integer $coinAmount = getCoinAmount();
			result = result * prime + ($coinAmount == null ? 0 : $coinAmount.hashCode());
			String $prizeName = getPrizeName();
			result = result * prime + ($prizeName == null ? 0 : $prizeName.hashCode());
			String $applyFormUri = getApplyFormUri();
			result = result * prime + ($applyFormUri == null ? 0 : $applyFormUri.hashCode());
			String $description = getDescription();
			result = result * prime + ($description == null ? 0 : $description.hashCode());
			String $label = getLabel();
			result = result * prime + ($label == null ? 0 : $label.hashCode());
			String $subText = getSubText();
			result = result * prime + ($subText == null ? 0 : $subText.hashCode());
			return result;
		}
		
		public final Integer getId() {
			return id;
		}
		
		/**
		 * Returned as read; nothing here checks that it equals TYPE_COIN or TYPE_GOODS, and it may
		 * be null.
		 */
		public final Integer getType() {
			return type;
		}
		
		public final Integer getCoinAmount() {
			return coinAmount;
		}
		
		public final String getPrizeName() {
			return prizeName;
		}
		
		public final String getApplyFormUri() {
			return applyFormUri;
		}
		
		public final String getDescription() {
			return description;
		}
		
		public final String getLabel() {
			return label;
		}
		
		public final String getSubText() {
			return subText;
		}
		
	}
	
	/**
	 * プレゼント受取状態
	 * 
	 * @see jp.quatenex.linemanga.android.data.Present.MissionEventIncentive
	 */
	public final static class MissionEventIncentiveWinner implements Serializable {
		
		/**
		 * Named values for incentiveStatus. Because the field is a primitive int, a missing key
		 * leaves 0, the same as INCENTIVE_STATUS_HIDE. Nothing here limits the field to these
		 * three values.
		 */
		public static final int INCENTIVE_STATUS_HIDE = 0;
		public static final int INCENTIVE_STATUS_AVAILABLE = 1;
		public static final int INCENTIVE_STATUS_RECEIVED = 2;
		
		@SerializedName(value = "incentive_status")
		private final int incentiveStatus;
		
		/**
		 * Kept as plain ints exactly as read from received_on and receiving_expired_on; no date
		 * conversion happens in this class.
		 */
		@SerializedName(value = "received_on")
		private final int receivedOn;
		
		@SerializedName(value = "receiving_expired_on")
		private final int receivingExpireOn;
		
		/**
		 * Read from its own key rather than derived from receivingExpireOn, so the two are not
		 * cross-checked here.
		 */
		@SerializedName(value = "is_receiving_expired")
		private final boolean isReceivingExpired;
		
		public MissionEventIncentiveWinner(int incentiveStatus
				, int receivedOn, int receivingExpireOn, boolean isReceivingExpired) {
			this.incentiveStatus = incentiveStatus;
			this.receivedOn = receivedOn;
			this.receivingExpireOn = receivingExpireOn;
			this.isReceivingExpired = isReceivingExpired;
		}
		
		@Override
		public String toString() {
			return "Present.MissionEventIncentiveWinner("
					+ "incentiveStatus=" + getIncentiveStatus()
					+ ", receivedOn=" + getReceivedOn()
					+ ", receivingExpireOn=" + getReceivingExpireOn()
					+ ", isReceivingExpired=" + isReceivingExpired() + ")";
		}
		
		@Override
		public boolean equals(Object o) {
			// All fields are primitives, so each one is compared with != and no null handling is
			// needed.
			if (o == this) {
				return true;
			}
			if (!(o instanceof MissionEventIncentiveWinner)) {
				return false;
			}
			MissionEventIncentiveWinner other = (MissionEventIncentiveWinner) o;
			if (getIncentiveStatus() != other.getIncentiveStatus()) {
				return false;
			}
			if (getReceivedOn() != other.getReceivedOn()) {
				return false;
			}
			if (getReceivingExpireOn() != other.getReceivingExpireOn()) {
				return false;
			}
			if (isReceivingExpired() != other.isReceivingExpired()) {
				return false;
			}
			return true;
		}
		
		@Override
		public int hashCode() {
			// The three ints are added directly at each step, and the boolean contributes 79 when
			// true and 97 when false. For status 1, both ints 0 and false, the result is
			// ((1*59+1)*59+0)*59*59+97 = 12322837.
			int prime = 59;
			int result = 1;
			result = result * prime + getIncentiveStatus();
			result = result * prime + getReceivedOn();
			result = result * prime + getReceivingExpireOn();
			result = result * prime + (isReceivingExpired() ? 79 : 97);
			return result;
		}
		
		public final int getIncentiveStatus() {
			return incentiveStatus;
		}
		
		public final int getReceivedOn() {
			return receivedOn;
		}
		
		public final int getReceivingExpireOn() {
			return receivingExpireOn;
		}
		
		public final boolean isReceivingExpired() {
			return isReceivingExpired;
		}
		
	}
	
	/**
	 * Stores the three parts as given. Any of them may be null; toString prints null as "null",
	 * and equals and hashCode accept it.
	 */
	public Present(MissionEvent missionEvent,
			MissionEventIncentive missionEventIncentive,
			MissionEventIncentiveWinner missionEventIncentiveWinner) {
		this.missionEvent = missionEvent;
		this.missionEventIncentive = missionEventIncentive;
		this.missionEventIncentiveWinner = missionEventIncentiveWinner;
	}
	
	@Override
	public String toString() {
		return "Present("
				+ "missionEvent=" + getMissionEvent()
				+ ", missionEventIncentive="
				+ getMissionEventIncentive()
				+ ", missionEventIncentiveWinner="
				+ getMissionEventIncentiveWinner() + ")";
	}
	
	@Override
	public boolean equals(Object o) {
		// Equal when each of the three parts is equal by its own equals, or is null on both sides.
		if (o == this) {
			return true;
		}
		if (!(o instanceof Present)) {
			return false;
		}
		Present other = (Present) o;
		MissionEvent this$missionEvent = getMissionEvent();
		MissionEvent missionEvent = other.getMissionEvent();
		if (this$missionEvent == null ? missionEvent != null : !this$missionEvent
				.equals(missionEvent)) {
			return false;
		}
		MissionEventIncentive this$missionEventIncentive = getMissionEventIncentive();
		MissionEventIncentive missionEventIncentive = other
				.getMissionEventIncentive();
		if (this$missionEventIncentive == null ? missionEventIncentive != null
				: !this$missionEventIncentive.equals(missionEventIncentive)) {
			return false;
		}
		MissionEventIncentiveWinner this$missionEventIncentiveWinner = getMissionEventIncentiveWinner();
		MissionEventIncentiveWinner missionEventIncentiveWinner = other
				.getMissionEventIncentiveWinner();
		if (this$missionEventIncentiveWinner == null ? missionEventIncentiveWinner != null
				: !this$missionEventIncentiveWinner
						.equals(missionEventIncentiveWinner)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// Same prime-59 scheme, with each part contributing its own hashCode, or 0 when that part
		// is null.
		int prime = 59;
		int result = 1;
		MissionEvent $missionEvent = getMissionEvent();
		result = result * prime + ($missionEvent == null ? 0 : $missionEvent.hashCode());
		MissionEventIncentive $missionEventIncentive = getMissionEventIncentive();
		result = result * prime
				+ ($missionEventIncentive == null ? 0 : $missionEventIncentive.hashCode());
		MissionEventIncentiveWinner $missionEventIncentiveWinner = getMissionEventIncentiveWinner();
		result = result * prime
				+ ($missionEventIncentiveWinner == null ? 0
						: $missionEventIncentiveWinner.hashCode());
		return result;
	}
	
	public final MissionEvent getMissionEvent() {
		return missionEvent;
	}
	
	public final MissionEventIncentive getMissionEventIncentive() {
		return missionEventIncentive;
	}
	
	public final MissionEventIncentiveWinner getMissionEventIncentiveWinner() {
		return missionEventIncentiveWinner;
	}
	
}
