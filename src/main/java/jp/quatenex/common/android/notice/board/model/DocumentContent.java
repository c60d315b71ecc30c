/*
 * Holds one notice-board document as a plain bean and, through the nested LgAtcAttr, converts its
 * attribute block to and from org.json objects. generateLgAtcAttr reads seven fixed keys into
 * public fields and collects every other non-empty key into reserveMap. getJSON writes the fixed
 * fields back and then merges the reserveMap entries into the same object, so extra keys survive a
 * round trip. LgAtcAttr's private key map is what tells fixed keys apart from extra ones. The
 * nested Builder returns instances preset with fixed literal values, with or without an attribute
 * block and reserve entries.
 */
package jp.quatenex.common.android.notice.board.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.commons.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentContent {

	private String id;
	private long revision;
	private long registered;
	private String fmtRegistered;
	private long updated;
	private boolean newBadge;
	private String title;
	private String body;
	private long open;
	private long close;
	/**
	 * Null unless a setter, buildAttri or buildAttriReserve supplies it; toString then prints
	 * "null" for it.
	 */
	private LgAtcAttr lgAtcAttr;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getRevision() {
		return revision;
	}

	public void setRevision(long revision) {
		this.revision = revision;
	}

	public long getRegistered() {
		return registered;
	}

	public void setRegistered(long registered) {
		this.registered = registered;
	}

	public String getFmtRegistered() {
		return fmtRegistered;
	}

	public void setFmtRegistered(String fmtRegistered) {
		this.fmtRegistered = fmtRegistered;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public boolean isNewBadge() {
		return newBadge;
	}

	public void setNewBadge(boolean newBadge) {
		this.newBadge = newBadge;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getOpen() {
		return open;
	}

	public void setOpen(long open) {
		this.open = open;
	}

	public long getClose() {
		return close;
	}

	public void setClose(long close) {
		this.close = close;
	}

	public LgAtcAttr getLgAtcAttr() {
		return lgAtcAttr;
	}

	public void setLgAtcAttr(LgAtcAttr lgAtcAttr) {
		this.lgAtcAttr = lgAtcAttr;
	}

	@Override
	public String toString() {
		// Prints the scalar fields except open and close, then appends the attribute block after
		// the closing bracket using LgAtcAttr.toString.
		return "DocumentContent [id=" + id + ", revision=" + revision + ", registered=" + registered
				+ ", fmtRegistered=" + fmtRegistered + ", updated=" + updated + ", newBadge=" + newBadge + ", title="
				+ title + ", body=" + body + "]" + "lgAtcAttr:" + lgAtcAttr;
	}

	/**
	 * Static factories only; each call creates a new instance and writes the private fields
	 * directly, bypassing the setters.
	 */
	public static final class Builder {

		public static DocumentContent build() {
			DocumentContent document = new DocumentContent();
			document.id = "123456";
			document.revision = 100;
			document.registered = 200;
			document.fmtRegistered = "300";
			document.updated = 400;
			document.newBadge = true;
			document.title = "document title";
			document.body = "document body";
			document.open = 500;
			document.close = 600;
			return document;
		}

		/**
		 * Same values as build, plus an attribute block with all seven fixed fields set and
		 * reserveMap left null.
		 */
		public static DocumentContent buildAttri() {
			DocumentContent document = new DocumentContent();
			document.id = "123456";
			document.revision = 100;
			document.registered = 200;
			document.fmtRegistered = "300";
			document.updated = 400;
			document.newBadge = true;
			document.title = "document title";
			document.body = "document body";
			document.open = 500;
			document.close = 600;
			document.lgAtcAttr = new LgAtcAttr();
			document.lgAtcAttr.noticeCategory = "600";
			document.lgAtcAttr.listDisplayType = "700";
			document.lgAtcAttr.bannerImageUrl1 = "800";
			document.lgAtcAttr.bannerImageUrl2 = "900";
			document.lgAtcAttr.subText = "600";
			document.lgAtcAttr.linkType = "700";
			document.lgAtcAttr.landingUrl = "800";

			return document;
		}

		/**
		 * Same as buildAttri, but reserveMap holds three entries, so getJSON on this attribute
		 * block emits ten keys: the seven fixed ones plus reserve1, reserve2 and reserve3.
		 */
		public static DocumentContent buildAttriReserve() {
			DocumentContent document = new DocumentContent();
			document.id = "123456";
			document.revision = 100;
			document.registered = 200;
			document.fmtRegistered = "300";
			document.updated = 400;
			document.newBadge = true;
			document.title = "document title";
			document.body = "document body";
			document.open = 500;
			document.close = 600;
			document.lgAtcAttr = new LgAtcAttr();
			document.lgAtcAttr.noticeCategory = "600";
			document.lgAtcAttr.listDisplayType = "700";
			document.lgAtcAttr.bannerImageUrl1 = "800";
			document.lgAtcAttr.bannerImageUrl2 = "900";
			document.lgAtcAttr.subText = "600";
			document.lgAtcAttr.linkType = "700";
			document.lgAtcAttr.landingUrl = "800";

			document.lgAtcAttr.reserveMap = new HashMap<String, String>();
			document.lgAtcAttr.reserveMap.put("reserve1", "r100");
			document.lgAtcAttr.reserveMap.put("reserve2", "r200");
			document.lgAtcAttr.reserveMap.put("reserve3", "r300");

			return document;
		}

	}

	/**
	 * Attribute block whose seven named fields map one-to-one to JSON keys of the same name; any
	 * other key is kept in reserveMap.
	 */
	public static final class LgAtcAttr {

		public String noticeCategory;
		public String listDisplayType;
		public String bannerImageUrl1;
		public String bannerImageUrl2;
		public String subText;
		public String linkType;
		public String landingUrl;
		public HashMap<String, String> reserveMap;
		/**
		 * Only the keys matter; the values are never read. generateLgAtcAttr checks each JSON key
		 * against this set to decide whether it is a fixed field or belongs in reserveMap, so
		 * adding a fixed field needs a new put here as well as in both conversion methods.
		 */
		private HashMap<String, Object> basicFileds = new HashMap<String, Object>(7);

		public LgAtcAttr() {
			basicFileds.put("noticeCategory", this);
			basicFileds.put("listDisplayType", this);
			basicFileds.put("bannerImageUrl1", this);
			basicFileds.put("bannerImageUrl2", this);
			basicFileds.put("subText", this);
			basicFileds.put("linkType", this);
			basicFileds.put("landingUrl", this);
		}

		/**
		 * A null argument throws NullPointerException at the first field read, because the fields
		 * are read directly.
		 */
		public static final JSONObject getJSON(LgAtcAttr lgAtcAttr) {
			JSONObject lgAtcAttrJSON = new JSONObject();
			try {
				lgAtcAttrJSON.put("noticeCategory", lgAtcAttr.noticeCategory);
				lgAtcAttrJSON.put("listDisplayType", lgAtcAttr.listDisplayType);
				lgAtcAttrJSON.put("bannerImageUrl1", lgAtcAttr.bannerImageUrl1);
				lgAtcAttrJSON.put("bannerImageUrl2", lgAtcAttr.bannerImageUrl2);
				lgAtcAttrJSON.put("subText", lgAtcAttr.subText);
				lgAtcAttrJSON.put("linkType", lgAtcAttr.linkType);
				lgAtcAttrJSON.put("landingUrl", lgAtcAttr.landingUrl);

				// Reserve entries are added after the fixed fields, so a reserve key equal to a
				// fixed key name replaces that value. Entries with an empty key or value are
				// dropped: for example, {"r1":"a","r2":""} contributes only r1.
				if (lgAtcAttr.reserveMap != null) {
					String value;
					for (String key : lgAtcAttr.reserveMap.keySet()) {
						value = lgAtcAttr.reserveMap.get(key);
						if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
							lgAtcAttrJSON.put(key, value);
						}
					}
				}
			} catch (JSONException e) {
				new StringBuilder("getJSON:").append(e);
			}
			if (LineNoticeConfig.isDebug()) {
				new StringBuilder("LgAtcAttr getJSON:").append(lgAtcAttrJSON.toString());
			}
			return lgAtcAttrJSON;

		}

		/**
		 * Returns null for null input. Missing fixed keys become empty strings rather than null,
		 * because optString yields "" for absent keys.
		 */
		public static final LgAtcAttr generateLgAtcAttr(JSONObject json) {
			LgAtcAttr lgAtcAttr = null;
			if (json != null) {
				lgAtcAttr = new LgAtcAttr();

				lgAtcAttr.noticeCategory = json.optString("noticeCategory");
				lgAtcAttr.listDisplayType = json.optString("listDisplayType");
				lgAtcAttr.bannerImageUrl1 = json.optString("bannerImageUrl1");
				lgAtcAttr.bannerImageUrl2 = json.optString("bannerImageUrl2");
				lgAtcAttr.subText = json.optString("subText");
				lgAtcAttr.linkType = json.optString("linkType");
				lgAtcAttr.landingUrl = json.optString("landingUrl");

				// Walks every key, including the fixed ones, and skips those found in basicFileds.
				// reserveMap is created on the first extra key even when that key's value turns
				// out empty, so it can end up non-null but empty. For example,
				// {"subText":"s","promo":"p"} gives subText "s", the other six fixed fields "",
				// and reserveMap {promo=p}.
				Iterator<String> keys = json.keys();
				String field;
				while (keys.hasNext()) {
					field = keys.next();
					if (StringUtils.isNotEmpty(field) && !lgAtcAttr.basicFileds.containsKey(field)) {
						if (lgAtcAttr.reserveMap == null) {
							lgAtcAttr.reserveMap = new HashMap<String, String>(3);
						}
						String value = json.optString(field);
						if (StringUtils.isNotEmpty(value)) {
							lgAtcAttr.reserveMap.put(field, value);
						}
					}
				}
			}
			return lgAtcAttr;
		}

		@Override
		public final String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("{");
			builder.append("noticeCategory :").append(noticeCategory);
			builder.append("listDisplayType :").append(listDisplayType);
			builder.append("bannerImageUrl1 :").append(bannerImageUrl1);
			builder.append("bannerImageUrl2 :").append(bannerImageUrl2);
			builder.append("subText :").append(subText);
			builder.append("linkType :").append(linkType);
			builder.append("landingUrl :").append(landingUrl);
			builder.append("reserveMap :{");
			if (reserveMap != null) {
				Iterator<String> iter = reserveMap.keySet().iterator();
				List<String> keyList = new ArrayList<String>();
				while (iter.hasNext()) {
					keyList.add(iter.next());
				}

				// Orders reserve keys by ascending String.hashCode instead of using HashMap
				// iteration order.
				Collections.sort(keyList, new Comparator<String>() {

					@Override
					public int compare(String object1, String object2) {
						if (object1.hashCode() > object2.hashCode()) {
							return 1;
						}
						else {
							return -1;
						}
					}

				});
				String key;
				String value;
				// Pairs are appended as key:value with no separator between pairs, just as the
				// labelled fields above have none.
				for (String object : keyList) {
					key = object;
					value = reserveMap.get(key);
					builder.append(key);
					builder.append(":");
					builder.append(value);
				}
			}
			builder.append("}");
			builder.append("}");
			return builder.toString();
		}

	}

}
