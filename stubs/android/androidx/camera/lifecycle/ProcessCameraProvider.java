// Stand-in for CameraX ProcessCameraProvider: a device with a front and a back camera, or, with
// system property camera.unavailable set, one whose cameras can't be opened.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        if (System.getProperty("camera.unavailable") != null) {
            future.setException(new IllegalStateException("Camera unavailable"));
        } else {
            future.set(new ProcessCameraProvider());
        }
        return future;
    }

    public boolean hasCamera(CameraSelector selector) {
        return true;
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        return new Camera() {};
    }

    public void unbindAll() {}
}
