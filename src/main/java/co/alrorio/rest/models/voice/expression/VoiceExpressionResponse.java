/*
 * Reaction answer: success flag with a message or the updated expression counts.
 */
package co.alrorio.rest.models.voice.expression;

import co.alrorio.rest.models.ApiResponse;

public class VoiceExpressionResponse extends ApiResponse<Data> {
}
