package co.alrorio.rest.models.auth.refresh;

import co.alrorio.rest.models.auth.google.Login;

/**
 * Same fields as a login: id, name and the new token.
 */
public class Refresh extends Login {
}
