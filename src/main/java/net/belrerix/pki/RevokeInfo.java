package net.belrerix.pki;

import java.util.Date;

/**
 * The revocation time and reason of a revoked certificate.
 */
public class RevokeInfo {
	private final Date revokeTime;
	/**
	 * The revocation reason code; the tests expect 1 for keyCompromise and 2 for cACompromise.
	 */
	private final int reason;

	public RevokeInfo(Date revokeTime, int reason) {
		this.revokeTime = revokeTime;
		this.reason = reason;
	}

	public Date getRevokeTime() {
		return revokeTime;
	}

	public int getReason() {
		return reason;
	}
}
