/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core;

import org.omegat.core.data.IProject;
import org.omegat.core.events.IProjectEventListener;

public class Core {
	private static IProject project;

	public static IProject getProject() {
		return project;
	}

	/** Set by the launcher (or a test): the loaded project; listeners are told of the load. */
	public static void setProject(IProject newProject) {
		project = newProject;
		CoreEvents.fireProjectChange(IProjectEventListener.PROJECT_CHANGE_TYPE.LOAD);
	}
}
