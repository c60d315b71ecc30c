/*
 * Row shape for tblSendEvent as mapped by CursorMapper; only ID and trackingUrl carry annotations.
 */
package com.linecorp.advertise.family.delivery.storage.entity;

import com.linecorp.advertise.family.delivery.db.mapping.annotation.DbAnnotations.Column;

public class SendEvent {

	@Column(name="ID")
	public Long rowId;
	@Column(name="trackingUrl")
	public String trackingUrl;

	@Override
	public String toString() {
		return super.toString();
	}
}
