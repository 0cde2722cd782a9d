// Stand-in for the MyHttpUtils library's callback (no registry serves it): what MainActivity overrides.
package com.hdl.myhttputils.bean

abstract class StringCallBack {
    abstract fun onSucceed(t: String?)

    abstract fun onFailed(throwable: Throwable?)
}
