/*
 * Keeps one static list of observers that other code loops over to deliver notices. addObserver
 * removes any observer with an equal id before adding, so registering an id again replaces its old
 * entry.
 */
package com.lorverio.vpn.core.observer;

import java.util.concurrent.CopyOnWriteArrayList;

public class BYODObserverManager {
	public static CopyOnWriteArrayList<BYODObserver> observerList = new CopyOnWriteArrayList<BYODObserver>();
	private static BYODObserverManager manager;

	public static BYODObserverManager getInstance() {
		if (manager == null) {
			manager = new BYODObserverManager();
		}
		return manager;
	}

	public void addObserver(BYODObserver ob) {

		this.removeObserver(ob);
		observerList.add(ob);
	}

	public void removeObserver(BYODObserver ob) {
		observerList.remove(ob);
	}
}
