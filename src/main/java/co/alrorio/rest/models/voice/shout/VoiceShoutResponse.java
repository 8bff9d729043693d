/*
 * Shout answer: success flag with the shout package's Data payload.
 */
package co.alrorio.rest.models.voice.shout;

import co.alrorio.rest.models.ApiResponse;

public class VoiceShoutResponse extends ApiResponse<Data> {
}
