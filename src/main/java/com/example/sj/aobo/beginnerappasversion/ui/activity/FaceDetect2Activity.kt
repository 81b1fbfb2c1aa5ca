/*
 * Runs a timed face check. Once the view finder is laid out, it binds a CameraX preview and an
 * image-capture use case, while a three-second countdown on mainHandler triggers a photo. The
 * saved photo is cropped to the mask circle, Base64-encoded and compared on cameraExecutor against
 * the face stored under "faceBase64" in SpCache; the result goes to CameraViewModel through
 * saveFace or reportFailure. The view model's three LiveData streams then drive the loading
 * dialog, the submitFace and checkFace calls, and delayed runnables. Those runnables finish with
 * RESULT_OK, retry the countdown, or finish with RESULT_FIRST_USER; onDestroy removes all of them.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity

import android.app.Activity
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.example.sj.aobo.beginnerappasversion.R
import com.example.sj.aobo.beginnerappasversion.model.entity.Audio
import com.example.sj.aobo.beginnerappasversion.ui.common.BaseActivity
import com.example.sj.aobo.beginnerappasversion.ui.widget.MaskView
import com.example.sj.aobo.beginnerappasversion.viewmodel.BaseViewModel
import com.example.sj.aobo.beginnerappasversion.viewmodel.CameraViewModel
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import facesdk.FaceComparator
import java.io.File
import java.util.Locale
import java.util.Random
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import logging.Logger
import util.DisplayUtil
import util.FacePhoto
import util.SpCache

class FaceDetect2Activity : BaseActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var previewView: PreviewView
    private lateinit var maskView: MaskView
    private lateinit var tipView: TextView
    private lateinit var descView: TextView
    private lateinit var takeButton: View

    /**
     * Starts on the front lens; startCamera switches it to the back lens only when no front camera
     * is reported.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_FRONT
    /**
     * Read by onCreateOptionsMenu; updateMenuState sets it before invalidating the menu, so the
     * switch item stays disabled until the provider is known.
     */
    private var hasBothCameras: Boolean = false
    private var preview: Preview? = null
    /**
     * Null until bindCameraUseCases runs, and takePhoto does nothing while it is null.
     */
    private var imageCapture: ImageCapture? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * A single thread that runs the takePicture callbacks, so cropping, encoding and
     * FaceComparator.compare happen off the main thread; onDestroy shuts it down.
     */
    private lateinit var cameraExecutor: ExecutorService

    /**
     * Set once in onCreate to 0..4 and kept across retries, so every request in one session uses
     * the same letter.
     */
    private var letterIndex = 0
    /**
     * Adds 65 to the index to get a character code, for example index 2 gives 67, which is "C";
     * the range is "A" to "E".
     */
    private val currentLetter: String
        get() = (letterIndex + 65).toChar().toString()

    /**
     * Counts down from 3 on each countdownRunnable tick; a capture is taken once it drops below
     * zero.
     */
    private var countdown = 3
    /**
     * Decremented only by onCaptureFailed: starting at 3, the first two failures restart the
     * countdown and the third shows the final dialog.
     */
    private var retryCount = 3
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Created on first use and not cancelable by the user; the state observer rewrites its
     * tv_words text before each show or hide.
     */
    private val loadingDialog: MaterialDialog by lazy {
        MaterialDialog(this)
                        .customView(R.layout.loading)
                        .maxWidth(R.dimen.loadingDialog)
                        .cornerRadius(res = R.dimen.dp16)
                        .cancelable(false)
                        .cancelOnTouchOutside(false)
                        .lifecycleOwner(this)
    }

    private val viewModel: CameraViewModel by viewModels()
    /**
     * Read from the intent extra and used with !!, so a missing "contentId" throws a
     * NullPointerException at the first view-model call.
     */
    private val contentId by lazy {
        intent.getStringExtra("contentId")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_detect)
        toolbar = findViewById(R.id.toolbar)
        tipView = findViewById(R.id.txtTip)
        descView = findViewById(R.id.tv_desc)
        takeButton = findViewById(R.id.take_btn)
        previewView = findViewById(R.id.viewFinder)
        maskView = findViewById(R.id.mask)

        toolbar.navigationIcon = null
        // nextInt(5) yields 0 to 4 inclusive, which keeps currentLetter within "A" to "E".
        letterIndex = Random().nextInt(5)
        descView.visibility = View.GONE

        // Writes the response message into the dialog on every emission, even for states the when
        // does not handle. Dismiss posts successRunnable or failureRunnable after 2000 ms,
        // depending on success, and Error posts cancelRunnable after 2000 ms.
        viewModel.stateLiveData().observe(this) { pair ->
            val respond = pair.second
            loadingDialog.getCustomView().findViewById<TextView>(R.id.tv_words).text = respond.message
            when (pair.first) {
                CameraViewModel.DialogState.Show -> loadingDialog.show()
                CameraViewModel.DialogState.Hide -> loadingDialog.hide()
                CameraViewModel.DialogState.Dismiss ->
                    if (respond.isSuccess()) mainHandler.postDelayed(successRunnable, 2000)
                    else mainHandler.postDelayed(failureRunnable, 2000)
                CameraViewModel.DialogState.Error -> mainHandler.postDelayed(cancelRunnable, 2000)
                else -> {
                }
            }
        }

        // A null payload or a failed response only stops the loading dialog. Status 0 submits the
        // face, status 1 checks it with the current letter, status 2 stops loading, and any other
        // status is ignored.
        viewModel.faceLiveData().observe(this) { respond ->
            val data = respond.data
            if (data == null || !respond.isSuccess()) {
                viewModel.stopLoading()
                return@observe
            }

            when (data.status) {
                0 -> {
                    viewModel.startLoading()
                    viewModel.submitFace(contentId!!)
                }
                1 -> {
                    viewModel.startLoading()
                    viewModel.checkFace(contentId!!, currentLetter)
                }
                2 -> viewModel.stopLoading()
            }
        }

        // On failure the loading dialog is dismissed and a blocking dialog opens. Its exit button
        // finishes without setting a result, which leaves the default RESULT_CANCELED, and its
        // retry button repeats checkFace with the same letter.
        viewModel.respondLiveData().observe(this) { respond ->
            if (respond.isSuccess()) {
                viewModel.onRespondSuccess()
            } else {
                loadingDialog.dismiss()
                val dialog = MaterialAlertDialogBuilder(this)
                        .setTitle("温馨提示")
                        .setMessage(respond.message)
                        .setCancelable(false)
                        .setNegativeButton("退出") { _, _ ->
                            finish()
                        }
                        .setPositiveButton("重试") { _, _ ->
                            viewModel.checkFace(contentId!!, currentLetter)
                        }
                        .create()
                // Skips showing the dialog when the activity is already finishing, because the
                // window would be gone.
                if (!this@FaceDetect2Activity.isFinishing) {
                    dialog.show()
                }
            }
        }

        cameraExecutor = Executors.newSingleThreadExecutor()

        // Deferred until the view finder has been laid out, so the shutter binding and camera
        // start see a sized PreviewView.
        previewView.post {
            onPreviewReady()
        }
        // Runs alongside the asynchronous camera setup; if imageCapture is still null when the
        // countdown ends, takePhoto does nothing.
        startCountdown()
    }

    private fun startCountdown() {
        // Drop a countdown that is still running so only one capture is triggered
        mainHandler.removeCallbacks(countdownRunnable)
        countdown = 3
        tipView.text = String.format(Locale.CHINA, "%d秒内抓拍", countdown)
        tipView.visibility = View.VISIBLE
        // The first tick comes one second after the initial "3" is shown.
        mainHandler.postDelayed(countdownRunnable, 1000)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.camera, menu)
        // Enabled only when both lenses exist, so onOptionsItemSelected never toggles to a lens
        // that is missing.
        menu.findItem(R.id.switch_camera)?.isEnabled = hasBothCameras
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.switch_camera -> {
            // Flips between front and back, then rebinds; bindCameraUseCases throws
            // IllegalStateException if the provider has not been obtained yet.
            lensFacing = if (CameraSelector.LENS_FACING_FRONT == lensFacing) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }
            bindCameraUseCases()
            true
        }
        else -> false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Because soundPool is lazy, this release creates the pool first if nothing used it
        // earlier.
        soundPool.release()
        cameraExecutor.shutdown()
        mainHandler.removeCallbacks(countdownRunnable)
        mainHandler.removeCallbacks(successRunnable)
        mainHandler.removeCallbacks(failureRunnable)
        mainHandler.removeCallbacks(cancelRunnable)
    }

    /**
     * Timeline after startCountdown: the tip shows 3, then at 1 s, 2 s and 3 s the count becomes
     * 2, 1 and 0 and is shown, and at 4 s it reaches -1 and takePhoto runs. The tip is then hidden
     * and no further tick is posted.
     */
    private val countdownRunnable = object : Runnable {
        override fun run() {
            if (tipView == null) {
                return
            }
            countdown--
            if (countdown < 0) {
                takePhoto()
                tipView.visibility = View.GONE
            } else {
                tipView.text = String.format(Locale.CHINA, "%d秒内抓拍", countdown)
                tipView.visibility = View.VISIBLE
                mainHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Writes each capture to a new UUID-named JPEG in cacheDir, so successive attempts never
     * overwrite one another.
     */
    fun takePhoto() {
        imageCapture?.let { imageCapture ->

            // Create output file to hold the image
            val photoFile = File(
                    cacheDir,
                    "${UUID.randomUUID()}.jpg"
            )

            // Create output options object which contains file + metadata
            val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile)
                    .setMetadata(ImageCapture.Metadata())
                    .build()

            // Setup image capture listener which is triggered after photo has
            // been taken
            imageCapture.takePicture(
                    outputOptions, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
                // Runs on cameraExecutor. The photo is cropped to a circle sized from the screen
                // width and the mask radius, encoded without line breaks, and compared with the
                // stored reference.
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    val photo = FacePhoto(photoFile, false)

                    try {
                        val base64 = Base64.encodeToString(photo.cropCircle(DisplayUtil.getScreenWidth(application), maskView.getRadius()), Base64.NO_WRAP)
                        // A null result is reported as a plain failure with no message or detail
                        // appended.
                        val result = FaceComparator.compare(SpCache.getInstance().getString("faceBase64"), base64)
                        if (result != null) {
                            // Only "1" stores and saves the image. For any other code, result.message and
                            // result.detail are appended, giving "识别不通过" + "X,Y" when result.message is "X"
                            // and result.detail is "Y".
                            if ("1" == result.code) { //识别
                                // The encoded face is cached locally before saveFace sends it.
                                SpCache.getInstance().put("curDetectBase64", base64)
                                viewModel.saveFace(contentId!!, currentLetter, base64)
                            } else {
                                val message = if (result.detail != null) {
                                    result.message + ',' + result.detail
                                } else result.message
                                viewModel.reportFailure(contentId!!, currentLetter, base64, "识别不通过" + message)
                            }
                        } else {
                            viewModel.reportFailure(contentId!!, currentLetter, base64, "识别不通过")
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(applicationContext, String.format(Locale.CHINA, "图片处理异常，请重试"), Toast.LENGTH_SHORT).show()
                            startCountdown()
                        }
                    }

                }

                // Only shows a toast and logs the error; no new countdown is started, so the user
                // must press the shutter button to try again.
                override fun onError(exception: ImageCaptureException) {
                    runOnUiThread {
                        Toast.makeText(applicationContext, String.format(Locale.CHINA, "抓拍异常，错误描述：%s，错误码：%d, 请检查拍照权限和摄像头状态后重试", exception.message, exception.imageCaptureError), Toast.LENGTH_SHORT).show()
                    }
                    Logger.error("Photo capture failed: %s", exception.message)
                }
            })
        }
    }

    /**
     * The runnables are kept as fields so that onDestroy can remove the exact instances that were
     * posted.
     */
    private val successRunnable = Runnable {
        exitSuccess()
    }

    private val failureRunnable = Runnable {
        onCaptureFailed()
    }

    private val cancelRunnable = Runnable {
        exitCancelled()
    }

    private val audioList = listOf(
            Audio(R.raw.left30, R.string.left30),
            Audio(R.raw.right30, R.string.right30),
            Audio(R.raw.top10, R.string.top10),
            Audio(R.raw.bottom10, R.string.bottom10),
            Audio(R.raw.open_mouth, R.string.open_mouth))

    private val soundPool: SoundPool by lazy {
        SoundPool.Builder()
                .setAudioAttributes(
                        AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                .setMaxStreams(20).build()
    }

    /**
     * Returns the same CameraViewModel instance that the observers in onCreate use.
     */
    override fun provideViewModel(): BaseViewModel = viewModel

    private fun exitCancelled() {
        loadingDialog.dismiss()
        // RESULT_FIRST_USER differs from both RESULT_OK and RESULT_CANCELED, so the caller can tell
        // this exit apart from a back press.
        setResult(Activity.RESULT_FIRST_USER)
        finish()
    }

    /**
     * Dismisses the dialog before finishing so it is not left attached to a window that is going
     * away.
     */
    private fun exitSuccess() {
        loadingDialog.dismiss()
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Called 2000 ms after an unsuccessful Dismiss state, and decrements the retry budget before
     * choosing whether to retry.
     */
    private fun onCaptureFailed() {
        loadingDialog.dismiss()
        retryCount--
        if (retryCount > 0) {
            startCountdown()
        } else {
            val dialog = MaterialAlertDialogBuilder(this)
                    .setTitle("温馨提示")
                    .setMessage("人脸比对失败多次，请核对证件照是否清晰")
                    .setCancelable(false)
                    .setPositiveButton("确定") { _, _ ->
                        setResult(Activity.RESULT_FIRST_USER)
                        finish()
                    }
                    .create()
            // The final dialog's only button finishes with RESULT_FIRST_USER, the same code
            // exitCancelled uses.
            if (!this@FaceDetect2Activity.isFinishing) {
                dialog.show()
            }
        }
    }

    /**
     * The "== true" comparison turns a null provider into false.
     */
    private fun isBackCameraAvailable() = cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) == true

    private fun isFrontCameraAvailable() = cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) == true

    /** Binds the shutter button and starts the camera once the view finder is laid out. */
    private fun onPreviewReady() {
        bindShutterButton()
        startCamera()
    }

    /**
     * The listener runs on the main executor, so it may touch views and the menu. On an exception
     * it shows a toast and returns without binding, which leaves imageCapture null.
     */
    private fun startCamera() {

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(Runnable {
            try {
                cameraProvider = cameraProviderFuture.get()

                // The front lens is preferred; if neither lens is reported, the current lensFacing
                // is kept.
                if (isFrontCameraAvailable()) {
                    lensFacing = CameraSelector.LENS_FACING_FRONT
                } else if (isBackCameraAvailable()) {
                    lensFacing = CameraSelector.LENS_FACING_BACK
                }
            } catch (e: Exception) {
                Logger.error(e)
                Toast.makeText(applicationContext, "相机状态异常，请退出后检查拍照权限和摄像头状态后重试", Toast.LENGTH_SHORT).show()
                return@Runnable
            }

            updateMenuState()
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(this))
    }

    private fun updateMenuState() {
        hasBothCameras = isBackCameraAvailable() && isFrontCameraAvailable()
        invalidateOptionsMenu()
    }

    /** Initialize CameraX, and prepare to bind the camera use cases  */
    private fun bindCameraUseCases() {
        Logger.debug("Preview aspect ratio: %d", AspectRatio.RATIO_4_3)

        // Requires that startCamera has already stored the provider.
        val cameraProvider = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")

        // Both use cases are rebuilt on every call, so switching lenses replaces the previous
        // imageCapture instance that takePhoto reads.
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        // Preview
        preview = Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .build()
        // ImageCapture
        imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .build()

        // Must unbind the use-cases before rebinding them
        cameraProvider.unbindAll()

        try {
            // A variable number of use-cases can be passed here -
            // camera provides access to CameraControl & CameraInfo
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
            preview?.setSurfaceProvider(previewView.surfaceProvider)
        } catch (exc: Exception) {
            // A binding failure shows a toast and logs the exception, and the activity stays open.
            Toast.makeText(applicationContext, "相机状态异常，请退出后检查拍照权限和摄像头状态后重试", Toast.LENGTH_SHORT).show()
            Logger.error(exc, "Use case binding failed")
        }

    }

    /**
     * The shutter restarts the countdown rather than capturing at once, so pressing it during a
     * countdown resets it to 3.
     */
    private fun bindShutterButton() {
        takeButton.setOnClickListener {
            startCountdown()
        }
    }

}
