// Stand-in for CameraX ImageCapture: saves the picture named by system property camera.picture, else a grey frame.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int ERROR_FILE_IO = 1;

    /**
     * Works with no bound camera in this stub, while CameraX's takePicture reports an error when
     * the use case is not bound. A missing camera.picture file comes back through onError as
     * ERROR_FILE_IO.
     */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        executor.execute(() -> {
            File file = options.file;
            try {
                String picture = System.getProperty("camera.picture");
                if (picture != null) {
                    Files.copy(Paths.get(picture), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Bitmap frame = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
                    frame.eraseColor(Color.rgb(128, 128, 128));
                    try (OutputStream out = new FileOutputStream(file)) {
                        if (!frame.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                            throw new IOException("JPEG encoding failed");
                        }
                    }
                }
            } catch (IOException e) {
                callback.onError(new ImageCaptureException(ERROR_FILE_IO, e.getMessage(), e));
                return;
            }
            callback.onImageSaved(new OutputFileResults(Uri.fromFile(file)));
        });
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class Metadata {
        public Metadata() {}
    }

    public static final class OutputFileOptions {
        final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            /**
             * Drops the metadata in this stub, while CameraX keeps it in the output options.
             */
            public Builder setMetadata(Metadata metadata) {
                return this;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        public OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public static final class Builder {
        /**
         * Capture mode and target aspect ratio are ignored in this stub; CameraX applies both to
         * the capture.
         */
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
