package com.welnonex.smarthome.mqtt

class NativeLib {

    /**
     * A native method that is implemented by the 'mqtt' native library.
     */
    external fun stringFromJNI(): String

    companion object {
        // Loads the 'mqtt' native library when the class is initialized.
        init {
            System.loadLibrary("mqtt")
        }
    }
}
