/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.omegat.core.events.IProjectEventListener;

public class CoreEvents {
	private static final List<IProjectEventListener> listeners = new CopyOnWriteArrayList<>();

	public static void registerProjectChangeListener(IProjectEventListener listener) {
		listeners.add(listener);
	}

	static void fireProjectChange(IProjectEventListener.PROJECT_CHANGE_TYPE type) {
		for (IProjectEventListener listener : listeners) {
			listener.onProjectChanged(type);
		}
	}
}
