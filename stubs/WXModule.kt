// Stand-in for the uni-app runtime, which no registry serves: the module base class and the
// instance it hands to each module, with only the members this plug-in calls.
package com.taobao.weex.common

import android.content.Context

open class WXModule {
    lateinit var mUniSDKInstance: UniSDKInstance
}

class UniSDKInstance(val context: Context?)
