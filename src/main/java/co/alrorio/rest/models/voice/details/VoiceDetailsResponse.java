/*
 * Voice details answer: success flag with a message or the full voice.
 */
package co.alrorio.rest.models.voice.details;

import co.alrorio.rest.models.ApiResponse;

public class VoiceDetailsResponse extends ApiResponse<Data> {
}
