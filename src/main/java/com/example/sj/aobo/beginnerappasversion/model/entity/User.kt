package com.example.sj.aobo.beginnerappasversion.model.entity

/** A signed-in learner; [sfzmhm] is the id number. */
data class User(val userId: String, val sfzmhm: String)
