/*
 * Activity that shows the Compose MainScreen for factory testing; the screen's back action closes
 * the activity through finish().
 */
package com.meizu.smarthome.test

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** 出厂测试activity */
class ModelFactoryTest : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent { MainScreen(onBackPressed = { finish() }) }
  }
}
