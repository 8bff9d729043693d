/*
 * Lists the four stages a recorder moves through, from initializing to recording.
 */
package co.alrorio.models;

public enum RecorderState {
    INITIALIZING,
    READY,
    STARTED,
    RECORDING
}
