/*
 * Token refresh answer: success flag with its refresh payload.
 */
package co.alrorio.rest.models.auth.refresh;

import co.alrorio.rest.models.ApiResponse;

public class AuthRefreshResponse extends ApiResponse<Data> {
}
