package com.example.sj.aobo.beginnerappasversion.model.entity

/** A spoken prompt: its sound and its text. */
data class Audio(val audioId: Int, val descId: Int)
