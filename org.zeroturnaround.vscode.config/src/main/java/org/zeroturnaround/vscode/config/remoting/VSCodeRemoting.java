/*
 * Static entry points that the VS Code client calls to manage JRebel remote servers, global
 * sync-on-build and per-project remoting settings. Server edits build a
 * RemoteServerConfigurationData from the client's field map, validate it with
 * RemoteServerSettingsHelper, apply it to the shared IdeRemoting configurations and return the
 * refreshed server list. A failure returns a message string instead, so callers of the
 * Object-returning methods must tell a list, a string and a boolean apart. Project methods read
 * and write each project's ServerSelection (OFF, INSTANCE or EXPLICIT_INSTANCE) and may show a
 * redeploy notification when remoting becomes active.
 */
package org.zeroturnaround.vscode.config.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations.ServerSelection;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;
import com.talnolio.jrebel.remoting.util.InfoRequestUtil;
import com.talnolio.jrebel.remoting.util.RemoteServersDialogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.notifications.RedeployProjectNotification;
import org.zeroturnaround.vscode.config.JRebelAgentResolver;
import org.zeroturnaround.vscode.config.dto.RebelProjectConfDto;
import org.zeroturnaround.vscode.config.dto.RebelProjectRemotingDto;
import org.zeroturnaround.vscode.config.dto.RemoteServerConfigurationData;
import org.zeroturnaround.vscode.config.utils.RebelProjectUtils;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.builder.SynchronizationUtil;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;

public class VSCodeRemoting {
	
	private static final Log log = Log.getInstance(VSCodeRemoting.class);
	
	/**
	 * A command link that opens the Remote Servers section of the client configuration UI; %22
	 * encodes the quotes around the argument.
	 */
	private static final String REMOTE_SERVERS_UI_LINK = "<a href='command:jrebel-vscode.showConfigSection?%22remoteserver%22'>Remote Servers</a>";
	
	// API for Remote Servers configuration UI
	
	public static List<RemoteServerConfigurationData> getInstanceServers() {
		// Each configuration is wrapped in a data object for the client, and the configurations
		// themselves are not exposed.
		List<RemoteServerConfiguration> instanceServers = IdeRemoting.getInstance().getConfigurations().getInstanceServers();
		return instanceServers.stream().map(RemoteServerConfigurationData::new).collect(Collectors.toList());
	}
	
	public static List<RemoteServerConfigurationData> getSyncEnabledInstanceServers() {
		List<RemoteServerConfiguration> enabledInstanceServers = IdeRemoting.getInstance().getConfigurations().getSyncEnabledInstanceServers();
		return enabledInstanceServers.stream().map(RemoteServerConfigurationData::new).collect(Collectors.toList());
	}
	
	public static Object addRemoteServerConfiguration(Map<String, Object> fieldValues) {
		RemoteServerConfigurationData data = new RemoteServerConfigurationData(fieldValues);
		RemoteServerSettingsHelper helper = new RemoteServerSettingsHelper(null, data);
		// A null server means getResult always builds a new instance and runs the localhost and
		// uniqueness checks.
		RemoteServerConfiguration remoteServerConfiguration = helper.getResult();
		if (remoteServerConfiguration == null) {
			return helper.getErrorMessage();
		}
        // New servers start with sync enabled before they are registered with the shared
        // configurations.
        remoteServerConfiguration.setSyncEnabled(true);
        IdeRemoting.getInstance().getConfigurations().added(remoteServerConfiguration);
		return getInstanceServers();
	}
	
	public static Object editRemoteServerConfiguration(Map<String, Object> fieldValues) {
		RemoteServerConfigurationData dataFromUI = new RemoteServerConfigurationData(fieldValues);
		RemoteServerConfiguration remoteServerConfiguration = findRemoteServerById(dataFromUI.id);
		// An id that matches no stored server means the client view is stale, and no
		// helper-specific message applies.
		if (remoteServerConfiguration == null) {
			return "Unexpected error";
		}
		RemoteServerSettingsHelper helper = new RemoteServerSettingsHelper(remoteServerConfiguration, dataFromUI);
		// The helper updates the found server in place, so the value returned here is the same
		// object passed to edited.
		remoteServerConfiguration = helper.getResult();
		if (remoteServerConfiguration == null) {
			return helper.getErrorMessage();
		}
        IdeRemoting.getInstance().getConfigurations().edited(remoteServerConfiguration);
        return getInstanceServers();
	}
	
	private static RemoteServerConfiguration findRemoteServerById(int serverId) {
		List<RemoteServerConfiguration> instanceServers = IdeRemoting.getInstance().getConfigurations().getInstanceServers();
		// Servers whose id is null are skipped, and an unknown id yields null.
		return instanceServers.stream().filter(srv -> (srv.getId() != null && srv.getId() == serverId)).findAny().orElse(null);
	}


	public static Object deleteRemoteServerConfiguration(int remoteServerId) {
		RemoteServerConfiguration remoteServerConfiguration = findRemoteServerById(remoteServerId);
		// Adapts the library's confirmation callback to a client command that shows the dialog and
		// returns the user's answer.
		RemoteServersDialogUtil.DeletionConfirmationDisplayer displayer = (title, message) -> {
			return (boolean) JavaLanguageServerPlugin.getInstance().getClientConnection()
					.executeClientCommand("jrebel-vscode.confirmDeleteRemoteServer", title, message);
		};
		// Returns false when the user declines, which leaves the configurations unchanged.
		boolean confirm = RemoteServersDialogUtil.confirmDeletingServer(IdeRemoting.getInstance(), remoteServerConfiguration, true, displayer);
		if (confirm) {
			IdeRemoting.getInstance().getConfigurations().deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(remoteServerConfiguration);
			return getInstanceServers();
		}
		// False means the user declined, as opposed to a string, which means an error.
		return false;
	}
	
	public static RemoteServerConfigurationData setRemoteServerSyncEnabled(int remoteServerId, boolean enabled) {
		RemoteServerConfiguration remoteServerConfiguration = findRemoteServerById(remoteServerId);
		if (remoteServerConfiguration == null) {
			return null;
		}
		remoteServerConfiguration.setSyncEnabled(enabled);
		// syncEnabledChanged is what lets the shared configurations react to the flag set on the
		// server object.
		IdeRemoting.getInstance().getConfigurations().syncEnabledChanged();
		return new RemoteServerConfigurationData(remoteServerConfiguration);
	}
	
	/**
	 * Ids arrive as Number so that any numeric type from the client works, and intValue truncates,
	 * so 3.0 becomes 3. Unknown ids are skipped, and the change is signalled once after the loop,
	 * even if no id matched.
	 */
	public static List<RemoteServerConfigurationData> setRemoteServerSyncEnabledForAll(List<Number> remoteServerIds, boolean enabled) {
		List<RemoteServerConfiguration> remoteServerConfigurations = new ArrayList<>();
		for (Number remoteServerId : remoteServerIds) {
			RemoteServerConfiguration remoteServer = findRemoteServerById(remoteServerId.intValue());
			if (remoteServer != null) {
				remoteServer.setSyncEnabled(enabled);
				remoteServerConfigurations.add(remoteServer);
			}
		}
		IdeRemoting.getInstance().getConfigurations().syncEnabledChanged();
		return remoteServerConfigurations.stream().map(RemoteServerConfigurationData::new).collect(Collectors.toList());
	}
	
	private static class TestConnectionListener implements InfoRequestUtil.Listener {
		
		@Override
		public void onResponse(String message, boolean isSuccess, boolean finished) {
			// Each response is forwarded to the client as a notification carrying the message, the
			// success flag and the finished flag.
			JavaLanguageServerPlugin.getInstance().getClientConnection().sendNotification("jrebel-vscode.testRemoteServerConnectionResponse",
					message, isSuccess, finished);
		}
	}

	public static Object testRemoteServerConnection(Map<String, Object> fieldValues) {		
		RemoteServerConfigurationData data = new RemoteServerConfigurationData(fieldValues);
		RemoteServerSettingsHelper helper = new RemoteServerSettingsHelper(null, data);
		// A working copy avoids the localhost prompt and the uniqueness check, so a connection can
		// be tested before a server is saved.
		RemoteServerConfiguration remoteServerConfiguration = helper.getWorkingServerCopy();
		if (remoteServerConfiguration == null) {
			return helper.getErrorMessage();
		}
        InfoRequestUtil.checkConnection(remoteServerConfiguration, new TestConnectionListener(), JRebelAgentResolver.getBundledJRebelJarVersion());
        // True only means the check was started; its outcome reaches the client through
        // TestConnectionListener.
        return true;
	}
	
	// API for global Remoting configuration UI
	
	public static boolean getSynchronizeOnBuildGlobal() {
		return RemoteIdeStorageHelper.isSyncOnBuild();
	}
	
	public static boolean setSynchronizeOnBuildGlobal(boolean enabled) {
		RemoteIdeStorageHelper.setSyncOnBuild(enabled);
		// Returns the value read back from storage rather than the argument.
		return getSynchronizeOnBuildGlobal();
	}
	
	// API for Remoting configuration UI
	
	public static boolean isRemotingAvailableForProjects() {
		// Requires at least one defined server and at least one JRebel-enabled workspace project.
		if (!IdeRemoting.getInstance().getConfigurations().getInstanceServers().isEmpty()) {
			IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			for (IProject project : projects) {
			    if (ProjectHelper.isJRebelProject(project)) {
			    	return true;
			    }
			}
		}
		return false;
	}	
	
	public static RebelProjectConfDto updateRemotingEnablementForProject(String projectName, boolean enabled) {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// Remoting cannot be enabled without JRebel, so the current configuration is returned with
		// an explanatory message.
		if (!ProjectHelper.isJRebelProject(project)) {
			RebelProjectConfDto projectConf = RebelProjectUtils.getJRebelProjectConfiguration(projectName);
			projectConf.message = "Cannot enable remote server support for " + RebelProjectUtils.getProjectDisplayName(project)
					+ " because JRebel is disabled. Please enable JRebel for this project.";
			return projectConf;
		}
		boolean wasEnabled = ProjectHelper.isJRebelRemotingProject(project);
		new RebelRemotingProvider().updateRemotingEnablement(project, enabled);
		RebelProjectConfDto projectConf = RebelProjectUtils.getJRebelProjectConfiguration(projectName);
		// The redeploy prompt appears only on a transition from disabled to enabled.
		if (!wasEnabled && projectConf.isJRebelRemotingProject) {
			RedeployProjectNotification.show(true);
		}
		return projectConf;
	}	
	
	public static RebelProjectRemotingDto getRemotingConf(IProject project) {
		IdeModule ideModule = new EclipseIdeProject(project);
		RebelProjectRemotingDto projectRemotingDto = new RebelProjectRemotingDto();
		ServerSelection serverSelection = IdeRemoting.getInstance().getConfigurations().getServerSelection(ideModule);
		projectRemotingDto.serverSelection = serverSelection.name();
		if (serverSelection == ServerSelection.EXPLICIT_INSTANCE) {
			// In explicit mode the ids are the servers assigned to the module. In other modes the
			// UI list's entries with a true value are used.
			projectRemotingDto.selectedServerIds = IdeRemoting.getInstance().getConfigurations().getRemoteServersForModule(ideModule).stream().map(s -> s.getId()).collect(Collectors.toList());
		} else {
			projectRemotingDto.selectedServerIds = IdeRemoting.getInstance().getConfigurations().getExplicitServersListForUI(ideModule).stream().filter(tuple -> tuple.getValue()).map(tuple -> tuple.getKey().getId()).collect(Collectors.toList());
		}
		// OFF gives 0, INSTANCE counts every sync-enabled instance server, and EXPLICIT_INSTANCE
		// counts the selected ids. For example, INSTANCE with 3 servers of which 2 are
		// sync-enabled gives 2.
		projectRemotingDto.numServers = serverSelection == ServerSelection.OFF ? 0 : serverSelection == ServerSelection.INSTANCE ? IdeRemoting.getInstance().getConfigurations().getSyncEnabledInstanceServers().size() : projectRemotingDto.selectedServerIds.size();
		projectRemotingDto.deleteFilesOnSync = new RebelRemotingProvider().getRemotingClientProject(project).getDeleteFilesOnSync();
		return projectRemotingDto;
	}
	
	public static boolean isAnyProjectReadyForRemoteSync() {
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (IProject project : projects) {
		    if (ProjectHelper.isJRebelRemotingProject(project)) {
		    	IdeModule ideModule = new EclipseIdeProject(project);
		    	RemoteServerConfigurations remoteConfs = IdeRemoting.getInstance().getConfigurations();
		    	ServerSelection serverSelection = remoteConfs.getServerSelection(ideModule);
		    	// A project is ready when remoting is on for it and its selection mode resolves to
		    	// at least one server. OFF never qualifies.
		    	if ((serverSelection == ServerSelection.INSTANCE && !remoteConfs.getSyncEnabledInstanceServers().isEmpty()) ||
		    			serverSelection == ServerSelection.EXPLICIT_INSTANCE && !remoteConfs.getRemoteServersForModule(ideModule).isEmpty()) {
		    		return true;
		    	}
		    }
		}
		return false;
	}
	
	public static String updateRemotingConfForProject(IProject project, RebelProjectRemotingDto projectRemotingConf) {
		boolean wasEnabled = ProjectHelper.isJRebelRemotingProject(project);
		
		// valueOf throws IllegalArgumentException for a name that is not a ServerSelection
		// constant.
		ServerSelection serverSelection = ServerSelection.valueOf(projectRemotingConf.serverSelection);
		if (serverSelection == ServerSelection.EXPLICIT_INSTANCE) {
			if (IdeRemoting.getInstance().getConfigurations().getInstanceServers().isEmpty()) {
				return "You have no JRebel remote servers. Add servers via " + REMOTE_SERVERS_UI_LINK + ".";
			} else if (projectRemotingConf.selectedServerIds.isEmpty()) {
				return "At least one server has to be selected.";
			}
			EclipseIdeProject ideModule = new EclipseIdeProject(project);
			// Selected ids that match no instance server are dropped silently.
			List<RemoteServerConfiguration> selectedServers = IdeRemoting.getInstance().getConfigurations().getInstanceServers().stream().filter(s -> projectRemotingConf.selectedServerIds.contains(s.getId())).collect(Collectors.toList());
			IdeRemoting.getInstance().getConfigurations().setExplicitInstanceServers(ideModule, selectedServers);
		} else if (serverSelection == ServerSelection.INSTANCE) {
			ServerSelection currentServerSelection = IdeRemoting.getInstance().getConfigurations().getServerSelection(new EclipseIdeProject(project));
			// The empty-server error fires only when switching into INSTANCE mode, so a project
			// already in INSTANCE can still be saved, for example to change deleteFilesOnSync.
			if (currentServerSelection != serverSelection 
					&& IdeRemoting.getInstance().getConfigurations().getSyncEnabledInstanceServers().isEmpty()) {
				return "You have no active JRebel remote servers. Configure and activate servers via " + REMOTE_SERVERS_UI_LINK + ".";
			}
		}
		
		// This flag is stored before the enablement update and stays set even if that update
		// fails.
		new RebelRemotingProvider().getRemotingClientProject(project).setDeleteFilesOnSync(projectRemotingConf.deleteFilesOnSync);		
		try {
			new RebelRemotingProvider().updateRemotingEnablement(project, serverSelection, new NullProgressMonitor());
		} catch (CoreException e) {
			log.error("Failed to update remoting settings for project " + project.getName(), e);
			return "Unexpected error";
		}
		
		if (!wasEnabled && (serverSelection != ServerSelection.OFF)) {
			RedeployProjectNotification.show(true);
		}
		// Null signals success, and any returned string is an error for the client to show.
		return null;
	}
	
	public static boolean remoteSyncAll() {
		try {
			SynchronizationUtil.synchronizeAll();
			return true;
		} catch (Exception e) {
			log.error("JRebel synchronization failed", e);
			// The full exception is logged, and the client receives only its message.
			throw new RuntimeException("JRebel synchronization failed: " + e.getMessage());
		}
	}	
	
	public static Object remoteSyncProject(String projectName) {
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			// The project is looked up by name, and a project without remoting gets a message
			// instead of a sync.
			if (!ProjectHelper.isJRebelRemotingProject(project)) {
				return "Cannot synchronize " + RebelProjectUtils.getProjectDisplayName(project) + " because remote server support is disabled. Please enable remote server support for this project.";
			}
			SynchronizationUtil.synchronizeProject(project);
			return true;
		} catch (Exception e) {
			log.error("JRebel synchronization failed", e);
			throw new RuntimeException("JRebel synchronization failed: " + e.getMessage());
		}
	}
	
	public static boolean isAnyRemoteServerDefined() {
		 return !IdeRemoting.getInstance().getConfigurations().getInstanceServers().isEmpty();
	}
	
}
