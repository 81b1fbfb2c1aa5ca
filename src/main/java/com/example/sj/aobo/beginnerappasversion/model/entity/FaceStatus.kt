package com.example.sj.aobo.beginnerappasversion.model.entity

/** What a saved face still needs: 0 a submit, 1 a check, 2 nothing. */
data class FaceStatus(val status: Int)
