package com.galdalio.clash.act

/** The main screen under its older name. */
typealias NewMainActivity = UIMainActivity
