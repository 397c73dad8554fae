/*
 * Holds one route entry as plain fields: the route and mask as strings, a prefix length and a hop
 * count. Nothing here keeps the mask and the prefix length consistent with each other.
 */
package com.lorverio.vpn.core.model;

public class RouteModel {

	private String route;

	public long getHops() {
		return hops;
	}

	public String getMask() {
		return mask;
	}

	public int getPrefixLength() {
		return prefixLength;
	}

	public String getRoute() {
		return route;
	}

	public void setHops(long hops) {
		this.hops = hops;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public void setPrefixLength(int prefixLength) {
		this.prefixLength = prefixLength;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	private long hops;
	private String mask;
	private int prefixLength;
}
