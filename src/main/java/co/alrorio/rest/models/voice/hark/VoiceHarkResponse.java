/*
 * Hark answer: success flag, with data parsed as an untyped Object.
 */
package co.alrorio.rest.models.voice.hark;

import co.alrorio.rest.models.ApiResponse;

public class VoiceHarkResponse extends ApiResponse<Object> {
}
