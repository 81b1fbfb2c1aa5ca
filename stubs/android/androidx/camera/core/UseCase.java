// Stand-in for CameraX UseCase: base of Preview and ImageCapture.
package androidx.camera.core;

public abstract class UseCase {}
