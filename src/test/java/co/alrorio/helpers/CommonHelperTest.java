/*
 * The test pins CommonHelper's outputs to fixed values. These cover MD5 hex keys built from a
 * fixed device id, with or without a second string, and two-digit second strings for voice and
 * shout lengths, which round up and stop at a cap of 59 and 39. They also cover arc sweeps in
 * degrees that grow with length up to a full circle at that cap, and the HTTP status read from a
 * Retrofit error. Any change to these formulas changes an expected value below.
 */
package co.alrorio.helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.*;

/** The rules the app rests on: the backend's keys, the length strings and arcs, error codes. */
@RunWith(RobolectricTestRunner.class)
public class CommonHelperTest {

    /**
     * A fixed device id makes every key reproducible from run to run.
     */
    private static final String DEVICE = "0f8fad5b-d9cb-469f-a165-70867728950e";

    @Test
    public void keysAreTheMd5OfTheAgreedSlices() {
        // MD5 of "" holds bytes below 0x10, whose leading zeros must stay.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommonHelper.MD5Sum(""));
        // Each expected key is the hex digest of the device id, alone or combined with the second
        // argument. Any change to the inputs, or to how they are joined, changes the whole value.
        assertEquals("8e7f85140e44109e8a56de4b4ba92474", CommonHelper.getDeviceKey(DEVICE));
        assertEquals("7bb2cda3285941ebecef493f039de84c", CommonHelper.getGoogleKey(DEVICE, "ana@example.com"));
        assertEquals("d60f617448ac19342659dd3bef806646", CommonHelper.getListenKey(DEVICE, "AbCd1234"));
        assertEquals("4c58c39e95f6527257562587275d10f2", CommonHelper.getHarkKey(DEVICE, "XyZ98765"));
    }

    @Test
    public void lengthsRoundUpToWholeSecondsAndStopAtTheCap() {
        // Milliseconds become whole seconds rounded up and padded to two digits. For example, 1 ms
        // gives "01", 9000 ms gives "09" and 9001 ms gives "10".
        assertEquals("00", CommonHelper.getVoiceLengthString(0));
        assertEquals("01", CommonHelper.getVoiceLengthString(1));
        assertEquals("09", CommonHelper.getVoiceLengthString(9000));
        assertEquals("10", CommonHelper.getVoiceLengthString(9001));
        // 59001 ms would round up to 60, but voice lengths stop at 59.
        assertEquals("59", CommonHelper.getVoiceLengthString(59000));
        assertEquals("59", CommonHelper.getVoiceLengthString(59001));
        // Shouts round the same way but stop at 39, so 45000 ms shows "39".
        assertEquals("10", CommonHelper.getShoutLengthString(9001));
        assertEquals("39", CommonHelper.getShoutLengthString(39000));
        assertEquals("39", CommonHelper.getShoutLengthString(45000));
    }

    @Test
    public void sweepsFillTheCircleAtTheCap() {
        // The sweep is length over cap times 360. For example, 14750 / 59000 = 0.25 gives 90, and
        // 19500 / 39000 = 0.5 gives 180. Lengths past the cap stay at 360.
        assertEquals(0f, CommonHelper.getVoiceProgressSweep(0), 0.001f);
        assertEquals(90f, CommonHelper.getVoiceProgressSweep(14750), 0.001f);
        assertEquals(360f, CommonHelper.getVoiceProgressSweep(59000), 0.001f);
        assertEquals(360f, CommonHelper.getVoiceProgressSweep(120000), 0.001f);
        assertEquals(180f, CommonHelper.getShoutProgressSweep(19500), 0.001f);
        assertEquals(360f, CommonHelper.getShoutProgressSweep(39000), 0.001f);
        assertEquals(360f, CommonHelper.getShoutProgressSweep(59000), 0.001f);
    }

    @Test
    public void aFailureWithoutResponseCountsAs503AndAnHttpErrorKeepsItsStatus() {
        // A refused connection to port 1 and an exception thrown inside the call both carry no
        // response, so each counts as 503.
        assertEquals(503, CommonHelper.getErrorStatusCode(
                RetrofitError.networkError("http://127.0.0.1:1/", new IOException("refused"))));
        assertEquals(503, CommonHelper.getErrorStatusCode(
                RetrofitError.unexpectedError("http://127.0.0.1/", new IllegalStateException("thrown in the call"))));
        // The response has status 401, no headers and a null body, and httpError keeps that
        // status.
        Response response = new Response("http://127.0.0.1/", 401, "Unauthorized", Collections.emptyList(), null);
        assertEquals(401, CommonHelper.getErrorStatusCode(
                RetrofitError.httpError("http://127.0.0.1/", response, null, null)));
    }
}
