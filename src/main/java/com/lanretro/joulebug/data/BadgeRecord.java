/*
 * Wraps an earned badge and when it was redeemed. getBadge prefers the app's current definition
 * with the same id over the stored copy, and redeem stamps a UTC time and then rewrites the whole
 * current profile to profile.json.
 */
package com.lanretro.joulebug.data;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import app.account.AppManager;
import app.account.AppUtils;

public class BadgeRecord extends GameRecord {
	private Badge content;
	private String redeemedAt;
	
	public Badge getBadge() {
		Badge badge = AppManager.findBadgeById(this.content.id);
		return badge == null ? this.content : badge;
	}
	
	public String getRedeemedAt() {
		return this.redeemedAt;
	}
	
	public boolean isRedeemed() {
		boolean redeemed = false;
		if (this.redeemedAt != null) {
			redeemed = true;
		}
		return redeemed;
	}
	
	public void redeem() {
		this.redeemedAt = new DateTime(DateTimeZone.UTC).toString();
		AppUtils.writeToFile(AppManager.currentProfile.toString(), "profile.json");
	}
}
