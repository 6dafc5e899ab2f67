/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.events;

public interface IProjectEventListener {
	enum PROJECT_CHANGE_TYPE {
		CLOSE, CREATE, LOAD
	}

	void onProjectChanged(PROJECT_CHANGE_TYPE eventType);
}
