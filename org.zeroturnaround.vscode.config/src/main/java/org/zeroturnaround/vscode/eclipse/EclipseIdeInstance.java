/*
 * Provides the workspace-backed IDE instance. Its modules are built from all projects in the
 * workspace, and its key-value storage lives in Eclipse instance-scope preferences under a fixed
 * qualifier and a child node named "node".
 */
package org.zeroturnaround.vscode.eclipse;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.eclipse.util.EclipseUtil;

@SuppressWarnings("restriction")
public class EclipseIdeInstance extends IdeInstance {
  private static final Log log = Log.getInstance(EclipseIdeInstance.class);

  EclipseIdeInstance() {
    super(new Storage());
  }

  @Override
  public List<IdeModule> getModules() {
    // Queries the workspace on each call, so projects that were added or removed show up without
    // any cache to refresh.
    return EclipseUtil.toIdeModules(Arrays.asList(EclipseUtil.getAllProjects()));
  }

  static final class Storage extends IdeStorage {
    private static final String STORAGE_QUALIFIER = "com.talnolio.vscode.jrebel.eclipse.storage";

    @Override
    public String getString(String key) {
      Preferences node = node();
      // A missing key yields null.
      return node.get(key, null);
    }

    @Override
    public void setString(String key, String value) {
      Preferences node = node();

      // A null value deletes the key instead of storing an entry.
      if (value != null) {
        node.put(key, value);
      } else {
        node.remove(key);
      }

      try {
        // Flushing persists each write immediately; a BackingStoreException is only logged and not
        // rethrown, so the caller is not told that the write failed to persist.
        node.flush();
      } catch (BackingStoreException e) {
        log.error(e);
      }
    }

    private Preferences node() {
      return getStorageFromPreferences().node("node");
    }

    private IEclipsePreferences getStorageFromPreferences() {
      return new InstanceScope().getNode(STORAGE_QUALIFIER);
    }
  }

}
