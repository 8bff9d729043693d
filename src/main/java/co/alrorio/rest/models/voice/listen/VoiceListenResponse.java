/*
 * Listen answer: success flag, with data parsed as an untyped Object.
 */
package co.alrorio.rest.models.voice.listen;

import co.alrorio.rest.models.ApiResponse;

public class VoiceListenResponse extends ApiResponse<Object> {
}
