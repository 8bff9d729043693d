/*
 * Device registration answer: success flag, with data left as an untyped Object.
 */
package co.alrorio.rest.models.device.register;

import co.alrorio.rest.models.ApiResponse;

public class DeviceRegisterResponse extends ApiResponse<Object> {
}
