package co.alrorio.rest.models;

/**
 * Every answer of the API: {"success": bool, "data": {...}}. A refusal has success false and
 * data.message.
 */
public class ApiResponse<T> {
    private boolean success;
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
