/*
 * Stands for: the real server's start and sign-in calls (server search and settings, accessible
 * server list, Android update check, login, tokens, user info, language), as the app's
 * core.http.api.LoginWebService and UserWebService call them.
 */
package stubserver;

final class LoginCalls {

    private LoginCalls() {
    }

    static void register(StubServer s) {
    }
}
