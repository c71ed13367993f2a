// Stand-in for the maker's ide-common library: what is known about this installation's trial.
package org.zeroturnaround.jrebel.ide.common.ui.activation;

public interface TrialInfo {
    boolean hasTrialFootPrint();

    boolean isTrialExpired();

    boolean isTrialRegistrationAPIAvailable();
}
