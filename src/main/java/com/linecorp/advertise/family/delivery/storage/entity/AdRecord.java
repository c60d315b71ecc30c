/*
 * Row shape for tblAds, filled by CursorMapper from the Column annotations. Several annotations
 * name a column that differs from the field name, so renaming a column means changing the
 * annotation string, not the field.
 */
package com.linecorp.advertise.family.delivery.storage.entity;

import com.linecorp.advertise.family.delivery.db.mapping.annotation.DbAnnotations.Column;

public class AdRecord {
	
	@Column(name="ID")
	private Long id;
	
	@Column(name="inventoryKey")
	private String inventoryKey;

	@Column(name="rid")
	public String requestId;
	/**
	 * create time
	 */
	@Column(name="severCreatedTime")
	public Long serverCreatedTime;
	/**
	 * total ad
	 */
	@Column(name="adTotal")
	public int adTotal;
	/**
	 * this ad order
	 */
	@Column(name="adOrder")
	public int adOrder;
	@Column(name="uaid")
	public String userAgentId;
	/**
	 * advertise info
	 */
	@Column(name="ad")
	public String adJson;
	/**
	 * db create time
	 */
	@Column(name="dbCreatedTime")
	public Long createdTimeMillis;
	@Column(name="cf")
	public String config;
	@Column(name="state")
	public String state;

	@Override
	public String toString() {
		// Includes the full ad JSON and config text, so the output can be long.
		return "AdvertiseListDO{" +
				"id=" + id +
				", inventoryKey='" + inventoryKey + '\'' +
				", rid='" + requestId + '\'' +
				", severCreateTime=" + serverCreatedTime +
				", total=" + adTotal +
				", order=" + adOrder +
				", uaid='" + userAgentId + '\'' +
				", ad='" + adJson + '\'' +
				", createdTimeMillis=" + createdTimeMillis +
				", cf='" + config + '\'' +
				", state='" + state + '\'' +
				'}';
	}
}
