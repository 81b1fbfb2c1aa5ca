/*
 * Shows the privacy_text string on TextActivity's padded, scrolling text screen.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity

import com.example.sj.aobo.beginnerappasversion.R
import com.example.sj.aobo.beginnerappasversion.ui.common.TextActivity

class PrivacyActivity : TextActivity(R.string.privacy_text)
