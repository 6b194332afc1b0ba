// Stand-in for React Native's release levels (react-android); see ../ReactNative.kt.
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
