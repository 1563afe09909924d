package com.valtevio.android

import com.valtevio.stubs.FakeAndroidKeyStore
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric with the device keystore's stand-in installed inside the sandbox before the
 * application is created, so EncryptedSharedPreferences works from the first frame on.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val keyStore = sandbox.bootstrappedClass<Any>(FakeAndroidKeyStore::class.java)
        keyStore.getMethod("install").invoke(keyStore.getField("INSTANCE").get(null))
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
