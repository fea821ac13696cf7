/*
 * Stand-in for the JPush SDK's cn.jpush.android.data.JPushCollectControl (not served by any Maven
 * repository): which device data the SDK may collect. The stand-in JPushInterface stores the flags.
 */
package cn.jpush.android.data

class JPushCollectControl private constructor(val flags: Map<String, Boolean>) {

    class Builder {
        private val flags = linkedMapOf<String, Boolean>()

        fun imei(enabled: Boolean) = apply { flags["imei"] = enabled }
        fun mac(enabled: Boolean) = apply { flags["mac"] = enabled }
        fun imsi(enabled: Boolean) = apply { flags["imsi"] = enabled }
        fun ssid(enabled: Boolean) = apply { flags["ssid"] = enabled }
        fun bssid(enabled: Boolean) = apply { flags["bssid"] = enabled }
        fun wifi(enabled: Boolean) = apply { flags["wifi"] = enabled }
        fun cell(enabled: Boolean) = apply { flags["cell"] = enabled }
        fun build() = JPushCollectControl(flags.toMap())
    }
}
