// Stand-in for the maker's ide-common library: the trial registration form.
package org.zeroturnaround.jrebel.client.licensing;

public class TrialRegistrationFormData {
    public final String firstName;
    public final String lastName;
    public final String email;
    public final String phone;
    public final String company;
    public final String installationGuid;

    public TrialRegistrationFormData(String firstName, String lastName, String email, String phone, String company, String installationGuid) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.company = company;
        this.installationGuid = installationGuid;
    }
}
