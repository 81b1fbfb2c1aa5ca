// Stand-in for CameraX Camera: what bindToLifecycle returns.
package androidx.camera.core;

/**
 * Declares no members in this stub, unlike CameraX's Camera, which offers getCameraControl and
 * getCameraInfo.
 */
public interface Camera {}
