/*
 * Voice list answer: success flag with a message or the voices.
 */
package co.alrorio.rest.models.voice.list;

import co.alrorio.rest.models.ApiResponse;

public class VoicesListResponse extends ApiResponse<Data> {
}
