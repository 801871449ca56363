// Stand-in for the uni-app runtime's annotation that exposes a module method to a page.
package io.dcloud.feature.uniapp.annotation

annotation class UniJSMethod(val uiThread: Boolean = true)
