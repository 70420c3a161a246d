package cloudstub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.workbench.DeviceManager;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: a camera (password "admin", online) in the device list, connected over the IOTC stand-in. */
public final class LocalCameras {

    private LocalCameras() {
    }

    /** Adds the camera to DeviceManager.localDevices and connects it, waiting (up to 5 s) for the session. */
    public static DeviceConnection connectedCamera(String deviceId) throws InterruptedException {
        DeviceModel model = new DeviceModel();
        model.setDeviceId(deviceId);
        model.setDevicePassword("admin");
        model.setStatus(1);
        DeviceConnection camera = new DeviceConnection(new DeviceManager(RuntimeEnvironment.getApplication()), model);
        DeviceManager.localDevices.add(camera);
        camera.connect();
        runMainAndClockUntil(() -> camera.getConnectionState() == 1);
        return camera;
    }

    /** Disconnects the cameras in DeviceManager.localDevices (static) and empties it. */
    public static void disconnectAll() {
        for (DeviceConnection camera : DeviceManager.localDevices) {
            camera.disconnect();
        }
        DeviceManager.localDevices.clear();
    }

    /** Runs the main looper, its clock going on with the wait, until the condition holds or 5 s pass. */
    public static void runMainAndClockUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
