/*
 * Feeds synthetic linear-acceleration events through Robolectric's shadow sensor manager to a
 * MotionDetector and checks that the static moving flag follows the spread of the samples. Bursts
 * of 30 events switch between flat and a 0/2 alternation, on one axis and then on another, and the
 * flag is polled before each assertion.
 */
package app.motion;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.common.AppConfig.FilterParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the engine needs no app of its own
public class MotionDetectorTest {
    /**
     * Count of events sent, kept across bursts so the timestamps keep rising in 20 ms steps, which
     * is 50 Hz.
     */
    private int sent;

    @Test
    public void movingFollowsTheSpreadOfSamples() throws Exception {
        FilterParams.walkingStdThreshold = 0.6; // standard deviation threshold
        FilterParams.walkingStdWindowSec = 0.4; // window: 10 samples on each side at 50 Hz
        Context context = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(manager).addSensor(sensor);
        MotionDetector detector = new MotionDetector(context);
        // The flag is forced true so the flat burst must actively clear it, and it is reset in
        // finally so it cannot carry over into other tests.
        MotionDetector.moving.set(true);
        detector.start();
        try {
            send(shadowOf(manager), sensor, 1, 0); // flat: spread 0
            awaitMoving(false);
            send(shadowOf(manager), sensor, 1, 2); // 2, 0, 2, ...: deviation 1 over a full window
            awaitMoving(true);
            send(shadowOf(manager), sensor, 1, 0);
            awaitMoving(false);
            send(shadowOf(manager), sensor, 0, 2); // the same along the first axis
            awaitMoving(true);
        } finally {
            detector.stop();
            MotionDetector.moving.set(false);
        }
    }

    private void send(ShadowSensorManager manager, Sensor sensor, int axis, float peak) {
        for (int i = 0; i < 30; i++, sent++) {
            float[] values = new float[3];
            // Even samples carry peak and odd ones 0, so a peak of 2 gives mean 1 and standard
            // deviation 1, above the 0.6 threshold, while a peak of 0 gives 0.
            values[axis] = i % 2 == 0 ? peak : 0;
            manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(values)
                    .setTimestamp(sent * 20_000_000L).build());
        }
    }

    private static void awaitMoving(boolean expected) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about five seconds, after which the assertion reports the
        // last value seen.
        for (int i = 0; i < 100 && MotionDetector.moving.get() != expected; i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, MotionDetector.moving.get());
    }
}
