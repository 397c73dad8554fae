/*
 * Base class for listeners identified by an id string. equals and hashCode use only the id, so two
 * observers with the same id count as one. msgFeedback and vpnStateNotice do nothing unless a
 * subclass overrides them.
 */
package com.lorverio.vpn.core.observer;

import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;

public abstract class BYODObserver {
	private final String id;

	public BYODObserver(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof BYODObserver) {
			BYODObserver ob = (BYODObserver) obj;
			if (this.id.equals(ob.getId())) {
				return true;
			}
		}
		return false;
	}

	public String getId() {
		return id;
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	public void msgFeedback(short msgId, String code, String message) {
	}

	public void vpnStateNotice(BYODVPNConnectionConfig cc) {
	}

}
