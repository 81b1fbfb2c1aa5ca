/*
 * Runs a timed face capture. On creation it picks one of five spoken prompts at random, shows its
 * text, plays its sound and starts a countdown on a main-thread handler, and it binds the camera
 * once the preview view has been laid out. When the countdown passes zero, takePhoto writes a JPEG
 * into the cache directory on a single background executor and passes it to
 * CameraViewModel.saveCapture with the content id, the prompt's letter and the mask radius. The
 * view model's state LiveData drives the loading dialog. Two seconds after a result arrives, one
 * of three runnables either finishes with a result code or restarts the countdown.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity

import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import logging.Logger
import java.io.File
import java.util.Locale
import java.util.Random
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FaceDetectActivity : BaseActivity() {

    /**
     * Blocking progress dialog. Its tv_words text is rewritten by the state observer on every
     * state change, before any show or dismiss.
     */
    private val loadingDialog by lazy {
        MaterialDialog(this)
            .customView(R.layout.loading)
            .maxWidth(res = R.dimen.loadingDialog)
            .cornerRadius(res = R.dimen.dp16)
            .cancelable(false)
            .cancelOnTouchOutside(false)
            .lifecycleOwner(this)
    }

    private var previewView: PreviewView? = null
    private lateinit var cameraExecutor: ExecutorService
    private var toolbar: MaterialToolbar? = null
    private var descView: TextView? = null
    private var tipView: TextView? = null
    private var takeButton: View? = null
    private var maskView: MaskView? = null

    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null

    private var lensFacing = CameraSelector.LENS_FACING_FRONT
    private var cameraSwitchable = false

    /**
     * startCountdown resets this to 3, and the runnable decrements before it checks. The tip
     * therefore reads 3, 2, 1, 0, and the photo is taken on the fourth tick, about four seconds
     * after the start.
     */
    private var countdown = 3
    /**
     * failureRunnable decrements before testing for a value above zero. Going 3→2 and 2→1 restarts
     * the countdown, and going 1→0 shows the final dialog, so three failed comparisons end the
     * screen.
     */
    private var retryCount = 3
    private val handler = Handler(Looper.getMainLooper())

    private val countdownRunnable = object : Runnable {
        override fun run() {
            // Without the tip view the chain stops here and is not rescheduled.
            tipView ?: return

            countdown -= 1

            if (countdown < 0) {
                takePhoto()
                tipView!!.visibility = View.GONE
                descView!!.visibility = View.GONE
            } else {
                tipView!!.text = String.format(Locale.CHINA, "%d秒内抓拍", countdown)
                tipView!!.visibility = View.VISIBLE
                descView!!.visibility = View.VISIBLE
                handler.postDelayed(this, 1000)
            }
        }

    }


    /**
     * Needs cameraProvider from startCamera. If it is null, checkNotNull throws
     * IllegalStateException outside the try. The method builds new 4:3 preview and low-latency
     * capture use cases for the current lensFacing on every call, so a lens switch gets fresh
     * instances.
     */
    private fun bindUseCases() {

        Logger.debug("Preview aspect ratio: %d", AspectRatio.RATIO_4_3)

        // Get the camera provider.
        val cameraProvider = cameraProvider
        checkNotNull(cameraProvider) { "Camera initialization failed." }
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        // Preview
        preview = Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3).build()

        // ImageCapture
        imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetAspectRatio(AspectRatio.RATIO_4_3).build()

        // Must unbind the use-cases before rebinding them
        cameraProvider.unbindAll()

        // A binding failure only shows a toast and logs it, so the activity stays open.
        try {
            // A variable number of use-cases can be passed here -
            // camera provides access to CameraControl & CameraInfo
            camera = cameraProvider.bindToLifecycle(
                this, cameraSelector, preview, imageCapture
            )

            // Attach the viewfinder's surface provider to a preview use case
            preview?.setSurfaceProvider(previewView!!.surfaceProvider)
        } catch (e: Exception) {
            Toast.makeText(applicationContext, "相机状态异常，请退出后检查拍照权限和摄像头状态后重试", Toast.LENGTH_SHORT).show()
            Logger.error(e, "Use case binding failed")
        }
    }

    private fun hasBackCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    /** Returns true if the device has front camera. */
    private fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }

    /**
     * getInstance resolves asynchronously, and the listener runs on the main executor. The front
     * lens is preferred and the back lens is the fallback. If neither exists, lensFacing keeps its
     * previous value. If the future fails, nothing is bound and imageCapture stays null.
     */
    private fun startCamera() {

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)


        cameraProviderFuture.addListener({
            // CameraProvider
            try {
                cameraProvider = cameraProviderFuture.get()

                if (hasFrontCamera()) {
                    lensFacing = CameraSelector.LENS_FACING_FRONT
                } else if (hasBackCamera()) {
                    lensFacing = CameraSelector.LENS_FACING_BACK
                }
            } catch (e: Exception) {
                Logger.error(e)
                Toast.makeText(applicationContext, "相机状态异常，请退出后检查拍照权限和摄像头状态后重试", Toast.LENGTH_SHORT).show()
                return@addListener
            }

            // Runs after the provider is set, because both hasBackCamera and hasFrontCamera return
            // false while it is null.
            updateSwitchState()
            bindUseCases()
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * The order matters: audioIndex selects the sound and description, and optionLabel turns the
     * same index into a letter.
     */
    private val audios = arrayListOf(
        Audio(R.raw.left30, R.string.left30),
        Audio(R.raw.right30, R.string.right30),
        Audio(R.raw.top10, R.string.top10),
        Audio(R.raw.bottom10, R.string.bottom10),
        Audio(R.raw.open_mouth, R.string.open_mouth),
    )

    private val contentId by lazy {
        intent.getStringExtra("contentId")
    }
    /**
     * 65 is the code of 'A', so index 0 gives "A" and index 4 gives "E".
     */
    private val optionLabel
        get() = (65 + audioIndex).toChar().toString()

    private var audioIndex = 0

    private val soundPool by lazy {
        SoundPool.Builder().build()
    }

    /**
     * Pending ticks are removed first. A button press during a running countdown then restarts it
     * instead of running two chains at once.
     */
    private fun startCountdown() {
        handler.removeCallbacks(countdownRunnable)
        countdown = 3

        tipView!!.text = String.format(Locale.CHINA, "%d秒内抓拍", countdown)
        tipView!!.visibility = View.VISIBLE
        descView!!.visibility = View.VISIBLE

        soundPool.apply {
            // The sample is loaded again on every call. The listener plays only the sample from
            // this load, and only when status 0 reports a successful load. Setting the listener
            // replaces the one from the previous call.
            val loaded = load(this@FaceDetectActivity, audios[audioIndex].audioId, 1)
            this.setOnLoadCompleteListener { _, sample, status ->
                if (loaded == sample) {
                    if (status == 0) {
                        this.play(sample, 1f, 1f, 0, 0, 1f)
                    }
                }
            }
        }


        handler.postDelayed(countdownRunnable, 1000)
    }

    /**
     * Switching needs both lenses. invalidateOptionsMenu makes onCreateOptionsMenu run again and
     * apply the new flag.
     */
    private fun updateSwitchState() {
        cameraSwitchable = hasBackCamera() && hasFrontCamera()


        invalidateOptionsMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_detect)

        toolbar = findViewById(R.id.toolbar)
        tipView = findViewById(R.id.txtTip)
        descView = findViewById(R.id.tv_desc)
        takeButton = findViewById(R.id.take_btn)

        toolbar!!.setNavigationIcon(null)

        previewView = findViewById(R.id.viewFinder)
        maskView = findViewById(R.id.mask)

        // Gives an index from 0 to 4. It stays fixed for the activity's lifetime, including
        // retries.
        audioIndex = Random().nextInt(audios.size)
        descView!!.setText(audios[audioIndex].descId)

        // Dismiss and Error leave the dialog showing for two seconds with the new message. The
        // delayed runnable then dismisses it.
        viewModel.stateLiveData().observe(this) {
            val msg = it.second

            loadingDialog.getCustomView().findViewById<TextView>(R.id.tv_words).apply {
                text = msg.message
            }

            when (it.first) {
                CameraViewModel.DialogState.Show -> loadingDialog.show()

                CameraViewModel.DialogState.Dismiss -> {
                    if (msg.isSuccess()) {
                        handler.postDelayed(successRunnable, 2000)
                    } else {
                        handler.postDelayed(failureRunnable, 2000)
                    }
                }

                CameraViewModel.DialogState.Error -> {
                    handler.postDelayed(errorRunnable, 2000)
                }

                else -> {}
            }
        }

        // Initialize our background executor
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Posting waits for the preview view to be attached. The countdown starts at once, and
        // takePhoto does nothing while imageCapture is still null.
        previewView!!.post {
            bindTakeButton()

            startCamera()
        }
        startCountdown()

    }

    /**
     * Two seconds after a successful result, reports RESULT_OK and closes.
     */
    private val successRunnable = Runnable {
        loadingDialog.dismiss()
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Two seconds after a failed comparison, either starts a new countdown with the same prompt
     * or, once retryCount reaches zero, shows a non-cancelable dialog whose button finishes with
     * RESULT_FIRST_USER.
     */
    private val failureRunnable = Runnable {
        loadingDialog.dismiss()
        retryCount -= 1

        if (retryCount > 0) {
            startCountdown()
        } else {

            MaterialAlertDialogBuilder(this).setTitle("温馨提示")
                .setMessage("人脸比对失败多次，请核对证件照是否清晰").setCancelable(false)
                .setPositiveButton("确定") { _, _ ->
                    setResult(RESULT_FIRST_USER)
                    finish()
                }.show()
        }
    }

    /**
     * Error states get no retry: the screen closes with RESULT_FIRST_USER.
     */
    private val errorRunnable = Runnable {
        loadingDialog.dismiss()
        setResult(RESULT_FIRST_USER)
        finish()
    }

    /**
     * A press restarts the countdown from 3 through startCountdown, which also replays the prompt
     * sound.
     */
    private fun bindTakeButton() {
        takeButton!!.setOnClickListener {
            startCountdown()
        }
    }

    /**
     * The switch item starts disabled until startCamera has checked both lenses and invalidated
     * the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.camera, menu)

        menu.findItem(R.id.switch_camera)?.apply {
            isEnabled = cameraSwitchable
        }

        return true

    }

    /**
     * Removing the four runnables keeps delayed ticks and result handlers from touching views or
     * calling finish after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()

        soundPool.release()
        cameraExecutor.shutdown()

        handler.removeCallbacks(countdownRunnable)
        handler.removeCallbacks(successRunnable)
        handler.removeCallbacks(failureRunnable)
        handler.removeCallbacks(errorRunnable)

    }

    /**
     * Toggles only between front and back, then rebinds through bindUseCases, which unbinds the
     * old use cases first.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.switch_camera -> {
                lensFacing = if (CameraSelector.LENS_FACING_FRONT == lensFacing) {
                    CameraSelector.LENS_FACING_BACK
                } else {
                    CameraSelector.LENS_FACING_FRONT
                }
                bindUseCases()

                return true
            }

            else -> return false
        }
    }

    /**
     * Each call writes a new UUID-named file in cacheDir. Callbacks run on cameraExecutor, so
     * saveCapture is called off the main thread. contentId must be present in the launching
     * intent, otherwise the !! throws there.
     */
    fun takePhoto() {
        imageCapture?.let {
            // Create a uniquely named output file to hold the image
            val photoFile = File(cacheDir, UUID.randomUUID().toString() + ".jpg")
            val metadata = ImageCapture.Metadata()
            val outputFileOptions =
                ImageCapture.OutputFileOptions.Builder(photoFile).setMetadata(metadata).build()

            imageCapture?.takePicture(
                outputFileOptions,
                cameraExecutor,
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {

                        viewModel.saveCapture(
                            contentId!!,
                            photoFile,
                            optionLabel,
                            maskView!!.radius,
                            application
                        )

                    }

                    // runOnUiThread moves the dialog to the main thread. Confirming it finishes
                    // without setting a result.
                    override fun onError(exception: ImageCaptureException) = runOnUiThread {
                        MaterialAlertDialogBuilder(this@FaceDetectActivity).setTitle("温馨提示")
                            .setMessage(
                                String.format(
                                    Locale.CHINA,
                                    "抓拍异常，错误描述：%s，错误码：%d, 请检查拍照权限和摄像头状态后重试，点击'确定'退出",
                                    exception.message,
                                    exception.imageCaptureError
                                )
                            ).setCancelable(false).setPositiveButton("确定") { _, _ ->
                                finish()
                            }.show()

                        Logger.error("Photo capture failed: %s", exception.message)
                    }
                })
        }
    }

    /**
     * Gives BaseActivity the same activity-scoped CameraViewModel that this class observes.
     */
    override fun provideViewModel(): BaseViewModel = viewModel

    private val viewModel by viewModels<CameraViewModel>()

}
