// Stand-in for the sign-in service, which this module does not rebuild: there are no users here,
// so authenticating as the system and clearing the context do nothing.
package org.talleto.api.security;

public class SecurityService {

    public void authenticateAsSystem() {
        // no users: nothing to authenticate
    }

    public void nullifyContext() {
        // no users: no context to clear
    }
}
