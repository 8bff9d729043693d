/*
 * Voice create answer: success flag with a message or the new slug.
 */
package co.alrorio.rest.models.voice.create;

import co.alrorio.rest.models.ApiResponse;

public class VoiceCreateResponse extends ApiResponse<Data> {
}
