package glide

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/** Makes Glide's processor generate GlideApp. */
@GlideModule
class AppGlide : AppGlideModule()
